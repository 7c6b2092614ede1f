/*
 * Stand-in for GeoTools' org.geotools.map.DefaultMapLayer, which cannot be had here: features and
 * the style they are drawn with.
 */
package org.geotools.map;

import org.geotools.data.FeatureSource;
import org.geotools.feature.FeatureCollection;
import org.geotools.styling.Style;
import org.opengis.feature.simple.SimpleFeatureType;

public class DefaultMapLayer {
    private final FeatureSource featureSource;
    private final Style style;

    public DefaultMapLayer(FeatureSource featureSource, Style style) {
        this.featureSource = featureSource;
        this.style = style;
    }

    /**
     * The title is ignored here, unlike GeoTools, whose layer keeps it and returns it from
     * getTitle.
     */
    public DefaultMapLayer(final FeatureCollection collection, Style style, String title) {
        this(new FeatureSource() {
            public SimpleFeatureType getSchema() {
                return collection.getSchema();
            }

            public FeatureCollection getFeatures() {
                return collection;
            }
        }, style);
    }

    public FeatureSource getFeatureSource() {
        return featureSource;
    }

    public Style getStyle() {
        return style;
    }
}
