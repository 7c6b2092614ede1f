/*
 * Stand-in for GeoTools' org.geotools.feature.FeatureCollection, which cannot be had here:
 * a list of features.
 */
package org.geotools.feature;

import java.util.ArrayList;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

import com.vividsolutions.jts.geom.Envelope;

public class FeatureCollection extends ArrayList<SimpleFeature> {
    /** The type of the features, taken from the first one; null while the collection is empty. */
    public SimpleFeatureType getSchema() {
        return isEmpty() ? null : get(0).getFeatureType();
    }

    /** The envelope of all the features' geometries. */
    public Envelope getBounds() {
        Envelope bounds = new Envelope();
        for (SimpleFeature feature : this)
            if (feature.getDefaultGeometry() != null)
                bounds.expandToInclude(feature.getDefaultGeometry().getEnvelopeInternal());
        return bounds;
    }
}
