/*
 * Stand-in for GeoTools' org.geotools.map.DefaultMapContext, which cannot be had here.
 */
package org.geotools.map;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class DefaultMapContext extends MapContext {
    public DefaultMapContext(CoordinateReferenceSystem crs) {
        super(crs);
    }
}
