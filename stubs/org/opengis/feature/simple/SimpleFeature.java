/*
 * Stand-in for GeoTools' org.opengis.feature.simple.SimpleFeature, which cannot be had here:
 * the values of one feature, in the order of its type's attributes.
 */
package org.opengis.feature.simple;

import com.vividsolutions.jts.geom.Geometry;

public class SimpleFeature {
    private final SimpleFeatureType type;
    private final Object[] values;

    public SimpleFeature(SimpleFeatureType type, Object[] values) {
        this.type = type;
        this.values = values;
    }

    public SimpleFeatureType getFeatureType() {
        return type;
    }

    public Object getAttribute(int index) {
        return values[index];
    }

    /** The first attribute value that is a geometry, or null. */
    public Geometry getDefaultGeometry() {
        for (Object value : values)
            if (value instanceof Geometry)
                return (Geometry) value;
        return null;
    }
}
