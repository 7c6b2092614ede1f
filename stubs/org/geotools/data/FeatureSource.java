/*
 * Stand-in for GeoTools' org.geotools.data.FeatureSource, which cannot be had here.
 */
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;
import org.opengis.feature.simple.SimpleFeatureType;

public interface FeatureSource {
    SimpleFeatureType getSchema();

    FeatureCollection getFeatures() throws IOException;
}
