/*
 * Stand-in for GeoTools' org.geotools.styling.Style, which cannot be had here: how polygons are
 * filled and outlined.
 */
package org.geotools.styling;

import java.awt.Color;

public class Style {
    Color fill = Color.GRAY;
    double fillOpacity = 1.0;
    Color stroke = Color.BLACK;
    float strokeWidth = 1;

    /** The fill colour with the fill opacity as its alpha. */
    public Color getFill() {
        return new Color(fill.getRed(), fill.getGreen(), fill.getBlue(), (int) Math.round(255 * fillOpacity));
    }

    public Color getStroke() {
        return stroke;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
