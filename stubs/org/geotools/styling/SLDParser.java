/*
 * Stand-in for GeoTools' org.geotools.styling.SLDParser, which cannot be had here. It reads the
 * fill, fill-opacity, stroke and stroke-width CssParameter elements of a styled layer descriptor
 * into one Style.
 */
package org.geotools.styling;

import java.awt.Color;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SLDParser {
    private final StyleFactoryImpl factory;
    private Reader input;

    public SLDParser(StyleFactoryImpl factory) {
        this.factory = factory;
    }

    public void setInput(Reader input) {
        this.input = input;
    }

    public Style[] readXML() {
        Style style = factory.createStyle();
        NodeList parameters;
        try {
            parameters = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(input))
                    .getElementsByTagName("CssParameter");
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable style", e);
        }
        // Unlike GeoTools, which builds rules and symbolizers per UserStyle, this stub folds every
        // matching CssParameter anywhere in the document into one Style, with later values
        // overwriting earlier ones.
        for (int i = 0; i < parameters.getLength(); i++) {
            Element parameter = (Element) parameters.item(i);
            String value = parameter.getTextContent().trim();
            switch (parameter.getAttribute("name")) {
            case "fill": style.fill = Color.decode(value); break;
            case "fill-opacity": style.fillOpacity = Double.parseDouble(value); break;
            case "stroke": style.stroke = Color.decode(value); break;
            case "stroke-width": style.strokeWidth = Float.parseFloat(value); break;
            }
        }
        return new Style[] { style };
    }
}
