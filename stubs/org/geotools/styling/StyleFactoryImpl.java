/*
 * Stand-in for GeoTools' org.geotools.styling.StyleFactoryImpl, which cannot be had here.
 */
package org.geotools.styling;

public class StyleFactoryImpl {
    public Style createStyle() {
        return new Style();
    }
}
