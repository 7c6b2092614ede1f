/*
 * Calls library classes directly instead of going through main: the tab-separated and Excel
 * writers, the raster transformers, grid building and the export and import of selected cells.
 * Each test writes into the temporary folder and reads the result back.
 */
package solvaDex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import solvaDex.gis.ArbitraryRasterTransformer;
import solvaDex.gis.RasterTransformer;
import solvaDex.gis.ShapeFileViewer;
import writer.DataWriter;
import writer.ExcelDataWriter;
import writer.StandardDataWriter;

public class LibraryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** A test caught on a modal dialog fails instead of waiting. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @Test
    public void textWriterSeparatesByTabsAndAppends() throws Exception {
        File file = tmp.newFile();
        DataWriter writer = new StandardDataWriter();
        // The sheet name has no effect on the text writer; create with false starts the file, and
        // the later create with true adds to it.
        writer.create(file, "ignored", false);
        writer.write("a");
        writer.write(1.5);
        writer.writeEntry("b");
        writer.writeLine();
        writer.close();
        writer.create(file, "ignored", true);
        writer.write("c");
        writer.close();
        // write and writeEntry each end their item with a tab and writeLine adds a newline, giving
        // "a\t1.5\tb\t\n", then "c\t" appended.
        assertEquals("a\t1.5\tb\t\nc\t", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void excelWriterFillsRowsAndAddsSheets() throws Exception {
        File file = new File(tmp.getRoot(), "w.xls");
        ExcelDataWriter writer = new ExcelDataWriter();
        writer.create(file, "first", false);
        // Tabs in a written string split it into cells and newlines into rows, so h1 and h2 fill
        // row 0 and h3 starts row 1.
        writer.write("h1\th2\nh3");
        writer.writeLine();
        // A calendar becomes numeric year, month and day cells, with GregorianCalendar's
        // zero-based January stored as month 1.
        writer.write(new GregorianCalendar(2001, 0, 31, 12, 0));
        writer.write(2.5);
        writer.writeEntry("e");
        writer.close();
        DataWriter second = new ExcelDataWriter();
        // A second writer opened with append true adds sheet "second" to the workbook and keeps
        // "first".
        second.create(file, "second", true);
        second.write("x");
        second.close();
        try (Workbook workbook = WorkbookFactory.create(new FileInputStream(file))) {
            assertEquals(2, workbook.getNumberOfSheets());
            assertEquals("h2", workbook.getSheet("first").getRow(0).getCell(1).getStringCellValue());
            assertEquals("h3", workbook.getSheet("first").getRow(1).getCell(0).getStringCellValue());
            Row row = workbook.getSheet("first").getRow(3);
            assertEquals(2001, row.getCell(1).getNumericCellValue(), 0);
            assertEquals(1, row.getCell(2).getNumericCellValue(), 0);
            assertEquals(31, row.getCell(3).getNumericCellValue(), 0);
            assertEquals(2.5, row.getCell(4).getNumericCellValue(), 0);
            assertEquals("e", row.getCell(5).getStringCellValue());
            assertEquals("x", workbook.getSheet("second").getRow(0).getCell(0).getStringCellValue());
        }
    }

    @Test
    public void transformersKeepFlipOrMapBetweenGrids() throws Exception {
        double[] point = { 47, 13 };
        // Without the flip flag the transformer returns the very array it was given, as assertSame
        // checks; with it the two coordinates swap.
        assertSame(point, new ArbitraryRasterTransformer(0, 1).transform(point));
        assertArrayEquals(new double[] { 13, 47 }, new ArbitraryRasterTransformer(0, 1, true).transform(point), 0);

        // Four nodes of a rotated grid (0..1) and the geographic coordinates of the same nodes.
        File file = tmp.newFile();
        // The file lists each node's position on the rotated grid and its geographic position in
        // the same order; the centre of the four nodes maps to the centre of their geographic
        // positions, 47.5 and 13.5.
        Files.write(file.toPath(), ("identifier=test grid\nlat_transformed=0,0,1,1\nlon_transformed=0,1,0,1\n"
                + "lat_original=47,47,48,48\nlon_original=13,14,13,14\n").getBytes());
        RasterTransformer loaded = ArbitraryRasterTransformer.load(file);
        assertEquals("test grid", loaded.toString());
        assertArrayEquals(new double[] { 47, 14 }, loaded.transform(new double[] { 0, 1 }), 1e-9);
        assertArrayEquals(new double[] { 47.5, 13.5 }, loaded.transform(new double[] { 0.5, 0.5 }), 1e-9);

        // With only one key given, load yields null instead of a transformer.
        Files.write(file.toPath(), "identifier=broken\nlat_original=1\n".getBytes());
        assertNull(ArbitraryRasterTransformer.load(file));
    }

    @Test
    public void makesAGridAndExportsTheSelectedCells() throws Exception {
        // The grid is indexed by latitude, then longitude, and holds each transformed pair, so
        // with the flip transformer grid[1][2] is lon 15, lat 48.
        double[][][] grid = new NetCDFConverterTask(null).makeGrid(new double[] { 47, 48 },
                new double[] { 13, 14, 15 }, new ArbitraryRasterTransformer(0, 1, true));
        assertEquals(2, grid.length);
        assertArrayEquals(new double[] { 15, 48 }, grid[1][2], 0);

        ShapeFileViewer cells = new ShapeFileViewer();
        // Points are (x, y); the export writes "x;y" lines ordered by y, then x, so (1,1) and
        // (2,1) come before (0,3).
        cells.setSelectedCells(new Point[] { new Point(2, 1), new Point(0, 3), new Point(1, 1) });
        File file = tmp.newFile();
        new DatasetController(new DatasetViewer()).exportSelectedCells(cells, file);
        assertEquals(Arrays.asList("1;1", "2;1", "0;3"), Files.readAllLines(file.toPath()));
        // readRasterCellFile reads the exported file back as three cells.
        assertEquals(3, DatasetController.readRasterCellFile(file).length);
    }
}
