/*
 * Stand-in for GeoTools' org.geotools.data.shapefile.ShapefileDataStore, which cannot be had here.
 * It reads and writes ESRI shapefiles of polygons: the .shp geometries, the .shx index, a dBase
 * .dbf with the type's non-geometry attributes as text, and the .prj as WKT 1.
 */
package org.geotools.data.shapefile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.sis.io.wkt.Convention;
import org.apache.sis.io.wkt.WKTFormat;
import org.geotools.data.FeatureStore;
import org.geotools.data.Transaction;
import org.geotools.feature.FeatureCollection;
import org.geotools.referencing.CRS;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

public class ShapefileDataStore {
    private static final int POLYGON = 5;

    private final String basePath;
    private SimpleFeatureType schema;
    private FeatureCollection features;

    public ShapefileDataStore(URL url) {
        try {
            String path = new File(url.toURI()).getPath();
            basePath = path.toLowerCase().endsWith(".shp") ? path.substring(0, path.length() - 4) : path;
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private File file(String extension) {
        return new File(basePath + extension);
    }

    /**
     * Only keeps the type, so no file exists until addFeatures, unlike GeoTools, whose
     * createSchema creates the shapefile's files at once.
     */
    public void createSchema(SimpleFeatureType type) {
        schema = type;
    }

    /** Writes the .prj. */
    public void forceSchemaCRS(CoordinateReferenceSystem crs) throws IOException {
        WKTFormat format = new WKTFormat(Locale.ROOT, ZoneOffset.UTC);
        format.setConvention(Convention.WKT1_COMMON_UNITS);
        format.setIndentation(WKTFormat.SINGLE_LINE);
        Files.write(file(".prj").toPath(), format.format(crs).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A file to be read must begin with the shape file code, as the real store checks at once. */
    public FeatureStore getFeatureSource() throws IOException {
        if (schema == null)
            try (DataInputStream in = new DataInputStream(new FileInputStream(file(".shp")))) {
                if (in.readInt() != 9994)
                    throw new IOException(file(".shp") + " is not a shape file");
            }
        return new FeatureStore() {
            public SimpleFeatureType getSchema() {
                return schema != null ? schema : readSchema();
            }

            public FeatureCollection getFeatures() throws IOException {
                if (features == null)
                    features = read(getSchema());
                return features;
            }

            // A new Transaction on each call, unlike GeoTools, where a store keeps the one set on
            // it, auto-commit by default.
            public Transaction getTransaction() {
                return new Transaction();
            }

            // Replaces the .shp, .shx and .dbf with only the given features, unlike GeoTools,
            // which appends them to the features already stored.
            public void addFeatures(FeatureCollection collection) throws IOException {
                write(collection);
            }
        };
    }

    /** The polygon type of the file, with the system of its .prj, or none without one. */
    private SimpleFeatureType readSchema() {
        CoordinateReferenceSystem crs = null;
        if (file(".prj").exists()) {
            try {
                String wkt = new String(Files.readAllBytes(file(".prj").toPath()), StandardCharsets.ISO_8859_1);
                crs = CRS.longitudeFirst((CoordinateReferenceSystem) org.apache.sis.referencing.CRS.fromWKT(wkt));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only the geometry attribute: the .dbf columns are not read, unlike GeoTools, whose
        // schema also holds each .dbf column as an attribute.
        return new SimpleFeatureType(new File(basePath).getName(), new String[] { "the_geom" },
                new Class<?>[] { Geometry.class }, crs);
    }

    /** Reads the polygon records; clockwise rings are shells, the others holes in the shell around them. */
    private FeatureCollection read(SimpleFeatureType type) throws IOException {
        GeometryFactory factory = new GeometryFactory();
        ByteBuffer shp = ByteBuffer.wrap(Files.readAllBytes(file(".shp").toPath()));
        FeatureCollection result = new FeatureCollection();
        for (int pos = 100; pos + 8 <= shp.limit(); pos += 8 + 2 * shp.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4)) {
            shp.order(ByteOrder.LITTLE_ENDIAN);
            // Polygon, PolygonZ (15) and PolygonM (25) share the layout up to the points.
            if (shp.getInt(pos + 8) % 10 != POLYGON)
                continue;
            int parts = shp.getInt(pos + 44), points = shp.getInt(pos + 48), first = pos + 52 + 4 * parts;
            List<LinearRing> shells = new ArrayList<LinearRing>(), holes = new ArrayList<LinearRing>();
            for (int k = 0; k < parts; k++) {
                int start = shp.getInt(pos + 52 + 4 * k), end = k + 1 < parts ? shp.getInt(pos + 56 + 4 * k) : points;
                Coordinate[] ring = new Coordinate[end - start];
                for (int m = start; m < end; m++)
                    ring[m - start] = new Coordinate(shp.getDouble(first + 16 * m), shp.getDouble(first + 16 * m + 8));
                (CGAlgorithms.isCCW(ring) ? holes : shells).add(factory.createLinearRing(ring));
            }
            if (shells.isEmpty()) {
                shells = holes;
                holes = new ArrayList<LinearRing>();
            }
            Polygon[] polygons = new Polygon[shells.size()];
            for (int s = 0; s < polygons.length; s++) {
                Polygon shell = factory.createPolygon(shells.get(s), null);
                List<LinearRing> inside = new ArrayList<LinearRing>();
                for (LinearRing hole : holes)
                    if (shell.contains(hole.getStartPoint()))
                        inside.add(hole);
                polygons[s] = factory.createPolygon(shells.get(s), inside.toArray(new LinearRing[0]));
            }
            Geometry geometry = polygons.length == 1 ? polygons[0] : factory.createMultiPolygon(polygons);
            result.add(new SimpleFeature(type, new Object[] { geometry }));
        }
        return result;
    }

    /** The rings of the polygons, shells clockwise and holes counter-clockwise, as shapefiles keep them. */
    private static List<Coordinate[]> rings(Geometry geometry) {
        List<Coordinate[]> rings = new ArrayList<Coordinate[]>();
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Polygon polygon = (Polygon) geometry.getGeometryN(i);
            rings.add(oriented(polygon.getExteriorRing().getCoordinates(), false));
            for (int h = 0; h < polygon.getNumInteriorRing(); h++)
                rings.add(oriented(polygon.getInteriorRingN(h).getCoordinates(), true));
        }
        return rings;
    }

    private static Coordinate[] oriented(Coordinate[] ring, boolean counterClockwise) {
        if (CGAlgorithms.isCCW(ring) == counterClockwise)
            return ring;
        Coordinate[] reversed = new Coordinate[ring.length];
        for (int i = 0; i < ring.length; i++)
            reversed[i] = ring[ring.length - 1 - i];
        return reversed;
    }

    private static void putHeader(ByteBuffer buffer, int lengthInBytes, Envelope bounds) {
        buffer.order(ByteOrder.BIG_ENDIAN).putInt(9994).position(24);
        buffer.putInt(lengthInBytes / 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(POLYGON);
        buffer.putDouble(bounds.getMinX()).putDouble(bounds.getMinY()).putDouble(bounds.getMaxX()).putDouble(bounds.getMaxY());
        buffer.position(100);
    }

    private void write(FeatureCollection collection) throws IOException {
        List<List<Coordinate[]>> shapes = new ArrayList<List<Coordinate[]>>();
        int[] points = new int[collection.size()];
        int shpLength = 100;
        for (int n = 0; n < points.length; n++) {
            List<Coordinate[]> rings = rings(collection.get(n).getDefaultGeometry());
            shapes.add(rings);
            for (Coordinate[] ring : rings)
                points[n] += ring.length;
            shpLength += 8 + 44 + 4 * rings.size() + 16 * points[n];
        }
        ByteBuffer shp = ByteBuffer.allocate(shpLength), shx = ByteBuffer.allocate(100 + 8 * shapes.size());
        Envelope bounds = collection.getBounds();
        putHeader(shp, shpLength, bounds);
        putHeader(shx, shx.capacity(), bounds);
        for (int n = 0; n < shapes.size(); n++) {
            List<Coordinate[]> rings = shapes.get(n);
            int contentLength = 44 + 4 * rings.size() + 16 * points[n];
            shx.order(ByteOrder.BIG_ENDIAN).putInt(shp.position() / 2).putInt(contentLength / 2);
            shp.order(ByteOrder.BIG_ENDIAN).putInt(n + 1).putInt(contentLength / 2);
            Envelope box = collection.get(n).getDefaultGeometry().getEnvelopeInternal();
            shp.order(ByteOrder.LITTLE_ENDIAN).putInt(POLYGON);
            shp.putDouble(box.getMinX()).putDouble(box.getMinY()).putDouble(box.getMaxX()).putDouble(box.getMaxY());
            shp.putInt(rings.size()).putInt(points[n]);
            int start = 0;
            for (Coordinate[] ring : rings) {
                shp.putInt(start);
                start += ring.length;
            }
            for (Coordinate[] ring : rings)
                for (Coordinate c : ring)
                    shp.putDouble(c.x).putDouble(c.y);
        }
        Files.write(file(".shp").toPath(), shp.array());
        Files.write(file(".shx").toPath(), shx.array());
        writeDbf(schema != null ? schema : collection.getSchema(), collection);
    }

    /** dBase III table: one character column for each non-geometry attribute. */
    private void writeDbf(SimpleFeatureType type, FeatureCollection collection) throws IOException {
        List<Integer> columns = new ArrayList<Integer>();
        for (int i = 0; type != null && i < type.getAttributeCount(); i++)
            if (!Geometry.class.isAssignableFrom(type.getBinding(i)))
                columns.add(i);
        int[] widths = new int[columns.size()];
        int recordLength = 1;
        for (int c = 0; c < widths.length; c++) {
            widths[c] = 1;
            for (SimpleFeature feature : collection)
                widths[c] = Math.min(254, Math.max(widths[c], String.valueOf(feature.getAttribute(columns.get(c))).length()));
            recordLength += widths[c];
        }
        int headerLength = 32 + 32 * columns.size() + 1;
        ByteBuffer dbf = ByteBuffer.allocate(headerLength + recordLength * collection.size() + 1).order(ByteOrder.LITTLE_ENDIAN);
        Calendar today = Calendar.getInstance();
        dbf.put((byte) 3).put((byte) (today.get(Calendar.YEAR) - 1900)).put((byte) (today.get(Calendar.MONTH) + 1))
                .put((byte) today.get(Calendar.DAY_OF_MONTH));
        dbf.putInt(collection.size()).putShort((short) headerLength).putShort((short) recordLength).position(32);
        for (int c = 0; c < widths.length; c++) {
            byte[] name = type.getAttributeName(columns.get(c)).getBytes(StandardCharsets.ISO_8859_1);
            dbf.put(name, 0, Math.min(10, name.length)).position(32 + 32 * c + 11);
            // Every column is character typed, with each value as its String.valueOf text, unlike
            // GeoTools, which writes numbers, dates and booleans as N, D and L columns.
            dbf.put((byte) 'C').position(dbf.position() + 4);
            dbf.put((byte) widths[c]).position(32 + 32 * (c + 1));
        }
        dbf.put((byte) 0x0D);
        for (SimpleFeature feature : collection) {
            dbf.put((byte) ' ');
            for (int c = 0; c < widths.length; c++)
                dbf.put(String.format("%-" + widths[c] + "." + widths[c] + "s", feature.getAttribute(columns.get(c)))
                        .getBytes(StandardCharsets.ISO_8859_1));
        }
        dbf.put((byte) 0x1A);
        Files.write(file(".dbf").toPath(), dbf.array());
    }
}
