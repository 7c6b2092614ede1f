/*
 * Stand-in for GeoTools' org.geotools.feature.FeatureCollections, which cannot be had here.
 */
package org.geotools.feature;

public final class FeatureCollections {
    private FeatureCollections() {
    }

    public static FeatureCollection newCollection() {
        return new FeatureCollection();
    }
}
