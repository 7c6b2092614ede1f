/*
 * Stand-in for GeoTools' org.geotools.renderer.shape.ShapefileRenderer, which cannot be had here:
 * a plain renderer that fills and outlines each layer's polygons with the layer's style, in layer
 * order, through the given world-to-screen transform.
 */
package org.geotools.renderer.shape;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import org.geotools.map.DefaultMapLayer;
import org.geotools.map.MapContext;
import org.opengis.feature.simple.SimpleFeature;

import com.vividsolutions.jts.awt.ShapeWriter;

public class ShapefileRenderer {
    private MapContext context;

    public ShapefileRenderer(MapContext context) {
        this.context = context;
    }

    /** The transform given to paint is always drawn on top of the Graphics2D's own. */
    public void setConcatTransforms(boolean concatTransforms) {
    }

    public void setContext(MapContext context) {
        this.context = context;
    }

    public void paint(Graphics2D graphics, Rectangle paintArea, AffineTransform worldToScreen) {
        if (context == null)
            return;
        ShapeWriter shapeWriter = new ShapeWriter();
        for (DefaultMapLayer layer : context.getLayers()) {
            try {
                for (SimpleFeature feature : layer.getFeatureSource().getFeatures()) {
                    if (feature.getDefaultGeometry() == null)
                        continue;
                    Shape shape = worldToScreen.createTransformedShape(shapeWriter.toShape(feature.getDefaultGeometry()));
                    graphics.setColor(layer.getStyle().getFill());
                    graphics.fill(shape);
                    graphics.setColor(layer.getStyle().getStroke());
                    graphics.setStroke(new BasicStroke(layer.getStyle().getStrokeWidth()));
                    graphics.draw(shape);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
