/*
 * Stand-in for GeoTools' org.geotools.data.FeatureStore, which cannot be had here.
 */
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;

public interface FeatureStore extends FeatureSource {
    Transaction getTransaction();

    void addFeatures(FeatureCollection collection) throws IOException;
}
