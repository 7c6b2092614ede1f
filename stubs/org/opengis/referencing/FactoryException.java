/*
 * Stand-in for GeoTools' org.opengis.referencing.FactoryException, which cannot be had here
 * (GeoAPI 3.0.2 has this class only as org.opengis.util.FactoryException).
 */
package org.opengis.referencing;

public class FactoryException extends org.opengis.util.FactoryException {
    public FactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
