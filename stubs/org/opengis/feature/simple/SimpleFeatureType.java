/*
 * Stand-in for GeoTools' org.opengis.feature.simple.SimpleFeatureType, which cannot be had here:
 * a named list of attributes, each with a name and a Java type, and a coordinate reference system.
 */
package org.opengis.feature.simple;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class SimpleFeatureType {
    private final String typeName;
    private final String[] names;
    private final Class<?>[] bindings;
    private final CoordinateReferenceSystem crs;

    public SimpleFeatureType(String typeName, String[] names, Class<?>[] bindings, CoordinateReferenceSystem crs) {
        this.typeName = typeName;
        this.names = names;
        this.bindings = bindings;
        this.crs = crs;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getAttributeCount() {
        return names.length;
    }

    public String getAttributeName(int index) {
        return names[index];
    }

    public Class<?> getBinding(int index) {
        return bindings[index];
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }
}
