/*
 * Stand-in for GeoTools' org.geotools.data.DataUtilities, which cannot be had here.
 */
package org.geotools.data;

import org.opengis.feature.simple.SimpleFeatureType;

public final class DataUtilities {
    private DataUtilities() {
    }

    /**
     * Builds a type from a spec such as "geom:Polygon,ID:String": each attribute as name:Type, the
     * type a JTS geometry class or a java.lang class.
     */
    public static SimpleFeatureType createType(String typeName, String spec) throws ClassNotFoundException {
        String[] attributes = spec.split(",");
        String[] names = new String[attributes.length];
        Class<?>[] bindings = new Class<?>[attributes.length];
        for (int i = 0; i < attributes.length; i++) {
            String[] nameAndType = attributes[i].split(":");
            names[i] = nameAndType[0];
            try {
                bindings[i] = Class.forName("com.vividsolutions.jts.geom." + nameAndType[1]);
            } catch (ClassNotFoundException e) {
                bindings[i] = Class.forName("java.lang." + nameAndType[1]);
            }
        }
        return new SimpleFeatureType(typeName, names, bindings, null);
    }
}
