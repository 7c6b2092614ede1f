/*
 * Stand-in for GeoTools' org.geotools.feature.simple.SimpleFeatureBuilder, which cannot be had here.
 */
package org.geotools.feature.simple;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public final class SimpleFeatureBuilder {
    private SimpleFeatureBuilder() {
    }

    /** The values in the order of the type's attributes; feature ids are not kept. */
    public static SimpleFeature build(SimpleFeatureType type, Object[] values, String id) {
        return new SimpleFeature(type, values);
    }
}
