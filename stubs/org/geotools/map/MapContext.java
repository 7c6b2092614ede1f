/*
 * Stand-in for GeoTools' org.geotools.map.MapContext, which cannot be had here: the layers of a
 * map, drawn in order, in one coordinate reference system.
 */
package org.geotools.map;

import java.util.ArrayList;
import java.util.List;

import org.geotools.data.FeatureSource;
import org.geotools.styling.Style;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

import com.vividsolutions.jts.geom.Envelope;

public class MapContext {
    private final List<DefaultMapLayer> layers = new ArrayList<DefaultMapLayer>();

    /** The layers are drawn in the system their features come in, which the caller sees to. */
    protected MapContext(CoordinateReferenceSystem crs) {
    }

    public void addLayer(FeatureSource featureSource, Style style) {
        addLayer(new DefaultMapLayer(featureSource, style));
    }

    public void addLayer(DefaultMapLayer layer) {
        layers.add(layer);
    }

    public void removeLayer(int index) {
        layers.remove(index);
    }

    public DefaultMapLayer[] getLayers() {
        return layers.toArray(new DefaultMapLayer[0]);
    }

    public int getLayerCount() {
        return layers.size();
    }

    public DefaultMapLayer getLayer(int index) {
        return layers.get(index);
    }

    /** The renderer is handed the view's transform, so the area is not kept. */
    public void setAreaOfInterest(Envelope areaOfInterest) {
    }
}
