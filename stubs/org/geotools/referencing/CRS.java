/*
 * Stand-in for GeoTools' org.geotools.referencing.CRS, which cannot be had here. It hands the work
 * on to Apache SIS. Every coordinate reference system it gives has its axes in longitude (easting)
 * first order, because every caller hands it {longitude, latitude} points.
 */
package org.geotools.referencing;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.sis.referencing.crs.AbstractCRS;
import org.apache.sis.referencing.cs.AxesConvention;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

public final class CRS {
    private CRS() {
    }

    /** Decodes a code such as "EPSG:4326". */
    public static CoordinateReferenceSystem decode(String code) throws FactoryException {
        try {
            return longitudeFirst(org.apache.sis.referencing.CRS.forCode(code));
        } catch (org.opengis.util.FactoryException e) {
            throw new FactoryException(e.getMessage(), e);
        }
    }

    /** The same system with its axes in right-handed order: longitude or easting first. */
    public static CoordinateReferenceSystem longitudeFirst(CoordinateReferenceSystem crs) {
        return AbstractCRS.castOrCopy(crs).forConvention(AxesConvention.RIGHT_HANDED);
    }

    public static MathTransform findMathTransform(CoordinateReferenceSystem source, CoordinateReferenceSystem target)
            throws FactoryException {
        try {
            return org.apache.sis.referencing.CRS.findOperation(source, target, null).getMathTransform();
        } catch (org.opengis.util.FactoryException e) {
            throw new FactoryException(e.getMessage(), e);
        }
    }

    /** The codes of the authority's coordinate reference systems, each as "AUTHORITY:code". */
    public static Set<String> getSupportedCodes(String authority) {
        Set<String> result = new LinkedHashSet<String>();
        try {
            for (String code : org.apache.sis.referencing.CRS.getAuthorityFactory(authority)
                    .getAuthorityCodes(CoordinateReferenceSystem.class))
                result.add(authority + ":" + code);
        } catch (org.opengis.util.FactoryException e) {
            e.printStackTrace();
        }
        return result;
    }
}
