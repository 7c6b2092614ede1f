/*
 * Drives the Swing window of DatasetViewer inside the test: each test builds the window on the
 * event thread, opens a grid and a shape file through the real buttons and file choosers, and
 * sends mouse events to the map panel. Private fields are read by reflection to check the state.
 * Waiting is done by flushing the event queue with settle, by polling for chooser or message
 * windows, and by the 60-second timeout as a last resort. files.lst in the working folder is saved
 * before the class runs and put back after it, and every window is disposed after each test.
 */
package solvaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.geotools.data.DataUtilities;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import solvaDex.gis.ShapeFileViewer;

/** Drives the window the way the program builds it, under the display that .ci/run provides. */
public class WindowTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** A test caught on a modal dialog fails instead of waiting. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * viewer, workspace and map are set anew by openWindow before each test; map is the viewer's
     * gisPanel.
     */
    DatasetViewer viewer;
    File workspace;
    ShapeFileViewer map;

    /**
     * The contents of files.lst before the tests, or null when it did not exist, so
     * restoreRecentFiles either rewrites or deletes it.
     */
    static byte[] recentFiles;

    /** The window saves the recent shape files to files.lst in the working folder; the one there before stays. */
    @BeforeClass
    public static void keepRecentFiles() throws Exception {
        File list = new File("files.lst");
        recentFiles = list.exists() ? Files.readAllBytes(list.toPath()) : null;
    }

    @AfterClass
    public static void restoreRecentFiles() throws Exception {
        File list = new File("files.lst");
        if (recentFiles == null)
            list.delete();
        else
            Files.write(list.toPath(), recentFiles);
    }

    @After
    public void closeWindows() {
        // Disposing every window, choosers and dialogs too, keeps a test from finding the windows
        // of the one before.
        for (Window window : Window.getWindows())
            window.dispose();
    }

    /**
     * Walks from the object's class up through its superclasses and returns the first declared
     * field of that name, so a subclass field hides one of the same name above it; setAccessible
     * lets private fields be read.
     */
    static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f.get(owner);
                }
        throw new NoSuchFieldException(name);
    }

    /** Lets the event queue run the work queued on it, and the work that queues. */
    static void settle() throws Exception {
        // Each invokeAndWait returns after everything queued before it has run; work those events
        // queue in turn runs in a later round, so 20 rounds flush up to 20 levels of follow-up
        // work.
        for (int i = 0; i < 20; i++)
            SwingUtilities.invokeAndWait(() -> {
            });
    }

    /**
     * Runs the action on the event thread, waits for it and then flushes the queue; an exception
     * from the action reaches the caller wrapped by invokeAndWait.
     */
    static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
        settle();
    }

    /** Clicks a button that opens a file chooser and chooses the file in it. */
    void choose(String button, File file) throws Exception {
        AbstractButton b = (AbstractButton) field(viewer, button);
        assertTrue(button, b.isEnabled());
        // invokeLater is used because the click opens a modal chooser, and invokeAndWait would
        // block until it closed.
        SwingUtilities.invokeLater(b::doClick);
        JFileChooser chooser = null;
        // Polls every 50 ms until a showing window holds a JFileChooser; there is no limit here,
        // so the timeout rule ends a test whose chooser never appears.
        while (chooser == null) {
            Thread.sleep(50);
            for (Window window : Window.getWindows())
                if (window.isShowing() && !find(window, JFileChooser.class).isEmpty())
                    chooser = find(window, JFileChooser.class).get(0);
        }
        JFileChooser open = chooser;
        // Selecting and approving on the event thread closes the chooser as a user's choice would,
        // and onEdt waits for the work the button does afterwards.
        onEdt(() -> {
            open.setSelectedFile(file);
            open.approveSelection();
        });
    }

    /** Closes each message dialog as it shows, and keeps its message. */
    static class Dialogs extends Thread implements AutoCloseable {
        /**
         * The polling thread writes the list while the test thread reads it, hence a copy-on-write
         * list.
         */
        final List<String> messages = new CopyOnWriteArrayList<String>();

        Dialogs() {
            // As a daemon the thread cannot keep the JVM alive when close is never called.
            setDaemon(true);
            start();
        }

        public void run() {
            try {
                while (!isInterrupted()) {
                    Thread.sleep(20);
                    // Every 20 ms each showing window's option panes are recorded and the window
                    // disposed on the event thread; a window holding two panes records both.
                    for (Window window : Window.getWindows())
                        for (JOptionPane pane : find(window, JOptionPane.class))
                            if (window.isShowing()) {
                                messages.add(String.valueOf(pane.getMessage()));
                                SwingUtilities.invokeAndWait(window::dispose);
                            }
                }
            } catch (Exception e) {
                // interrupted: closed
            }
        }

        List<String> await(int count) throws InterruptedException {
            // Blocks until at least count messages arrived and returns the live list, which may
            // still grow; a wait that never fills is ended by the timeout.
            while (messages.size() < count)
                Thread.sleep(20);
            return messages;
        }

        public void close() {
            // The interrupt stops the loop at its isInterrupted check or breaks a sleep, whose
            // InterruptedException ends run.
            interrupt();
        }
    }

    /**
     * Searches depth-first, the root included, so results come parent before children in component
     * order.
     */
    static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof Container)
            for (Component child : ((Container) root).getComponents())
                found.addAll(find(child, type));
        return found;
    }

    /** The window as DatasetViewer.main builds it, with a workspace that has input/local/gis. */
    @Before
    public void openWindow() throws Exception {
        // input/local/gis is created because the extraction writes grids.shp there.
        workspace = tmp.newFolder("workspace");
        new File(workspace, "input/local/gis").mkdirs();
        // The window is built on the event thread with no start arguments and empty properties,
        // then shown on the workspace.
        onEdt(() -> {
            viewer = new DatasetViewer();
            viewer.initGUI(null, new Properties());
            viewer.show(workspace, null, -1);
        });
        // gisPanel is the map; its grid, polygons and panel are reached through reflection.
        map = (ShapeFileViewer) field(viewer, "gisPanel");
    }

    /** Opens the grid of NcFile.grid through the input file's Choose button. */
    File openGrid() throws Exception {
        File nc = NcFile.grid(tmp.newFile("a.nc"));
        choose("inputFileChooseBn", nc);
        return nc;
    }

    /** A one-polygon shape file around the grid, written by the program's own writeSelectedPolys. */
    File loadShape() throws Exception {
        // The polygon spans lon 12 to 17 and lat 46 to 50, covering every cell centre of the grid
        // at lon 13 to 16 and lat 47 to 49.
        GeometryFactory factory = new GeometryFactory();
        Coordinate[] ring = { new Coordinate(12, 46), new Coordinate(17, 46), new Coordinate(17, 50),
                new Coordinate(12, 50), new Coordinate(12, 46) };
        FeatureCollection features = FeatureCollections.newCollection();
        features.add(SimpleFeatureBuilder.build(DataUtilities.createType("location", "geom:Polygon,ID:String"),
                new Object[] { factory.createPolygon(factory.createLinearRing(ring), null), "basin" }, null));
        ConverterTask.ConvertingOptions options = new ConverterTask.ConvertingOptions();
        options.shapeFileName = new File(tmp.getRoot(), "basin.shp").getPath();
        options.selectedFeatures = features;
        // The shape file is written by the program's own code, then loaded back through the button
        // so the map shows it.
        new NetCDFConverterTask(null).writeSelectedPolys(options);
        choose("loadShapeFileButton", new File(options.shapeFileName));
        return new File(options.shapeFileName);
    }

    /** Where the centre of a grid cell is on the map panel. */
    Point screen(int x, int y) throws Exception {
        // The map's grid is indexed [x][y] over lon and lat; the cell's coordinates pass through
        // the panel's affineTransform into pixels and are rounded to the nearest one.
        double[] cell = ((double[][][]) field(map, "grid"))[x][y], on = new double[2];
        ((AffineTransform) field(map.getComponent(0), "affineTransform")).transform(cell, 0, on, 0, 1);
        return new Point((int) Math.round(on[0]), (int) Math.round(on[1]));
    }

    void mouse(int id, Point at, int modifiers, int clicks) throws Exception {
        Component panel = map.getComponent(0);
        // dispatchEvent runs the panel's listeners at once on the event thread, and onEdt then
        // settles any follow-up work.
        onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, id, 0, modifiers, at.x, at.y, clicks, false)));
    }

    void click(Point at, int modifiers) throws Exception {
        // No release event is sent between the press and the click.
        mouse(MouseEvent.MOUSE_PRESSED, at, modifiers, 1);
        mouse(MouseEvent.MOUSE_CLICKED, at, modifiers, 1);
    }

    @Test
    public void startsWithTheTransformersFromResources() throws Exception {
        // The window from openWindow is closed first so the search finds only the one main builds.
        closeWindows();
        // With no arguments, main opens the window instead of converting.
        DatasetViewer.main(new String[0]);
        settle();
        Frame window = null;
        // If several frames match the title, the last one found is kept.
        for (Frame frame : Frame.getFrames())
            if (frame.isShowing() && frame.getTitle().equals("CDITool: Data Extraction"))
                window = frame;
        List<String> shown = new ArrayList<String>();
        for (JComboBox<?> box : find(window, JComboBox.class))
            for (int i = 0; i < box.getItemCount(); i++)
                shown.add(String.valueOf(box.getItemAt(i)));
        for (AbstractButton button : find(window, AbstractButton.class))
            shown.add(button.getText());
        // the transformers, the aggregation and coordinate choices, the output file's button
        assertTrue(shown.containsAll(Arrays.asList("identity", "flip dimensions", "rotated pole 39.25/-162",
                "monthly", "sum", "K->°C", "365 days per year", "UTM - Zone 33N (Danube)", "Switch rows & columns")));
        // Exactly two buttons read "Choose", and the window has a single JList.
        assertEquals(2, shown.stream().filter("Choose"::equals).count());
        assertEquals(1, find(window, JList.class).size());
    }

    @Test
    public void opensAFileAndShowsItsGridOnTheShapeFile() throws Exception {
        openGrid();
        JTable table = (JTable) field(viewer, "netcdfVarTable");
        // The table lists the grid's four variables, with tas in the last row.
        assertEquals(4, table.getRowCount());
        assertEquals("name", table.getColumnName(3));
        assertEquals("tas", table.getValueAt(3, 3));
        // Opening the file fills each variable box with the matching name: tas for the conversion
        // and lat, lon and time for the axes.
        for (String[] choice : new String[][] { { "convVariable", "tas" }, { "latVariable", "lat" },
                { "lonVariable", "lon" }, { "timeVariable", "time" }, { "reLatVariable", "lat" },
                { "reLonVariable", "lon" } })
            assertEquals(choice[0], choice[1], ((JComboBox<?>) field(viewer, choice[0])).getSelectedItem().toString());
        // The map's grid has the 4 longitudes as its first dimension.
        assertEquals(4, ((double[][][]) field(map, "grid")).length);

        File shape = loadShape();
        Polygon[][] cells = (Polygon[][]) field(map, "rasterPolygon");
        // rasterPolygon is indexed the same way, 4 by 3, and cell [1][2] is the one around lon 14,
        // lat 49.
        assertEquals(4, cells.length);
        assertEquals(3, cells[0].length);
        assertTrue(cells[1][2].contains(new GeometryFactory().createPoint(new Coordinate(14, 49))));

        JList<?> recent = (JList<?>) field(viewer, "recentFileList");
        // A loaded shape file goes to the top of the recent list and into files.lst under key "0".
        assertEquals(shape.getAbsolutePath(), recent.getModel().getElementAt(0));
        Properties saved = new Properties();
        try (FileReader reader = new FileReader("files.lst")) {
            saved.load(reader);
        }
        assertEquals(shape.getAbsolutePath(), saved.getProperty("0"));
        Object shown = field(map, "mapContext");
        // A double click just inside the first entry reloads that shape file, which builds a new
        // mapContext object.
        Point row = recent.indexToLocation(0);
        onEdt(() -> recent.dispatchEvent(new MouseEvent(recent, MouseEvent.MOUSE_CLICKED, 0, 0, row.x + 2, row.y + 2,
                2, false)));
        assertNotSame(shown, field(map, "mapContext"));

        // A file that is no shape file leaves no map behind to scroll.
        try (Dialogs dialogs = new Dialogs()) {
            // An empty .shp file cannot be loaded, and Dialogs closes the dialog that says so.
            choose("loadShapeFileButton", tmp.newFile("bad.shp"));
            assertTrue(dialogs.await(1).get(0).startsWith("unable to load shape file"));
        }
        Component panel = map.getComponent(0);
        onEdt(() -> panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));

        // A file that does not open says so at once, and the grid opened before stays ready.
        DatasetController controller = (DatasetController) field(viewer, "controller");
        onEdt(() -> {
            assertFalse(controller.setInputFile(new File(tmp.getRoot(), "missing.nc")));
            assertTrue(controller.readyToConvert());
        });
    }

    @Test
    public void selectsCellsByClickDragAndPansAndZooms() throws Exception {
        openGrid();
        loadShape();
        // A plain click selects one cell and a Ctrl click adds another; getSelectedCells lists
        // them ordered by y, then x.
        click(screen(1, 2), InputEvent.BUTTON1_MASK);
        click(screen(3, 0), InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK);
        assertEquals("[(3,0), (1,2)]", cells());

        // A left-button drag from cell (0,0) to (1,1) selects the rectangle between them and
        // replaces the earlier selection.
        mouse(MouseEvent.MOUSE_PRESSED, screen(0, 0), InputEvent.BUTTON1_MASK, 1);
        mouse(MouseEvent.MOUSE_DRAGGED, screen(1, 1), InputEvent.BUTTON1_MASK, 0);
        mouse(MouseEvent.MOUSE_CLICKED, screen(1, 1), InputEvent.BUTTON1_MASK, 1);
        assertEquals("[(0,0), (1,0), (0,1), (1,1)]", cells());

        mouse(MouseEvent.MOUSE_MOVED, screen(1, 2), 0, 0);
        // Split on colons and spaces, the label gives the word lat, its value, and at index 3 the
        // second coordinate's value.
        String[] label = find(map, JLabel.class).get(0).getText().split("[: ]+");
        assertEquals("lat", label[0]);
        assertEquals(49, Double.parseDouble(label[1]), 0.05);
        assertEquals(14, Double.parseDouble(label[3]), 0.05);

        Component panel = map.getComponent(0);
        Point before = screen(1, 2);
        // One wheel unit at the cell zooms the panel to factor 0.9.
        onEdt(() -> panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, before.x, before.y, 0,
                false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
        assertEquals(0.9, (Double) field(panel, "zoomFactor"), 1e-12);
        Point zoomed = screen(1, 2);
        // A right-button drag pans the map: after 30 pixels to the right the cell's centre follows
        // within one pixel.
        mouse(MouseEvent.MOUSE_PRESSED, zoomed, InputEvent.BUTTON3_MASK, 1);
        mouse(MouseEvent.MOUSE_DRAGGED, new Point(zoomed.x + 30, zoomed.y), InputEvent.BUTTON3_MASK, 0);
        assertEquals(zoomed.x + 30, screen(1, 2).x, 1);

        // A smaller grid opened next keeps only the selected cells it has, and its cells are clicked.
        click(screen(3, 0), InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK);
        // b.nc has only 3 longitudes, so the Ctrl-clicked (3,0) has no cell there and is dropped,
        // while the four dragged cells stay.
        choose("inputFileChooseBn", new NcFile(tmp.newFile("b.nc")).dim("time", 1).dim("lat", 3).dim("lon", 3)
                .var("time", "time", "days since 2001-01-01", 0).var("lat", "lat", "degrees_north", 47, 48, 49)
                .var("lon", "lon", "degrees_east", 13, 14, 15).var("tas", "time lat lon", "K", new double[9]).write());
        assertEquals("[(0,0), (1,0), (0,1), (1,1)]", cells());
        // A plain click on the new grid replaces the selection.
        click(screen(1, 0), InputEvent.BUTTON1_MASK);
        assertEquals("[(1,0)]", cells());
    }

    String cells() {
        StringBuilder text = new StringBuilder();
        // Formats the viewer's selected cells as "[(x,y), ...]" in the order returned, the form
        // the tests compare.
        for (Point p : viewer.getSelectedCells())
            text.append(text.length() == 0 ? "" : ", ").append("(" + p.x + "," + p.y + ")");
        return "[" + text + "]";
    }

    @Test
    public void exportsAndImportsTheSelectedCells() throws Exception {
        openGrid();
        loadShape();
        // The export writes "x;y" lines ordered by y, so (3,0) precedes (1,2).
        onEdt(() -> map.setSelectedCells(new Point[] { new Point(1, 2), new Point(3, 0) }));
        File file = new File(tmp.getRoot(), "cells.txt");
        choose("exportSelectedCellsButton", file);
        assertEquals(Arrays.asList("3;0", "1;2"), Files.readAllLines(file.toPath()));
        // Clicking another cell changes the selection, so the import is seen to restore it.
        click(screen(0, 1), InputEvent.BUTTON1_MASK);
        choose("importSelectedCellsButton", file);
        assertEquals("[(3,0), (1,2)]", cells());
        Polygon[][] polygons = (Polygon[][]) field(map, "rasterPolygon");
        // The imported cells also become selected features, one per cell, each carrying that
        // cell's polygon in the same order.
        FeatureCollection shown = map.getSelectedFeatures();
        assertEquals(2, shown.size());
        assertEquals(polygons[3][0], shown.get(0).getDefaultGeometry());
        assertEquals(polygons[1][2], shown.get(1).getDefaultGeometry());

        // An empty file imports no cells and clears the features.
        choose("importSelectedCellsButton", tmp.newFile("none.txt"));
        assertEquals("[]", cells());
        assertEquals(0, map.getSelectedFeatures().size());
    }

    @Test
    public void extractsWithTheChosenOptions() throws Exception {
        openGrid();
        loadShape();
        // One cell, lon 14 at lat 49, is selected for the extraction.
        click(screen(1, 2), InputEvent.BUTTON1_MASK);
        File out = new File(tmp.getRoot(), "out.dat");
        choose("outputFileChooseBn", out);
        // Index 4 of the period box gives monthly output, as the "tres m" line shows, and index 2
        // of dstCRS the UTM system, as the easting shows; the sum and c_sunh buttons are set too.
        onEdt(() -> {
            try {
                ((JComboBox<?>) field(viewer, "aggregationTimePeriod")).setSelectedIndex(4);
                ((AbstractButton) field(viewer, "rb_sum")).setSelected(true);
                ((AbstractButton) field(viewer, "c_sunh")).setSelected(true);
                ((JComboBox<?>) field(viewer, "dstCRS")).setSelectedIndex(2);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The click runs the extraction, and the output is read right after onEdt returns, so the
        // work must be done by then.
        onEdt(((AbstractButton) field(viewer, "startButton"))::doClick);
        List<String> lines = Files.readAllLines(out.toPath());
        assertEquals("#Input file(s): a.nc", lines.get(1));
        assertEquals("tres\tm", lines.get(8));
        assertEquals(426857.99, Double.parseDouble(lines.get(13).split("\t")[2]), 0.01);
        assertEquals("2001-01-31\t12:00\t0.2\t", lines.get(17));
        JProgressBar bar = (JProgressBar) field(viewer, "bar");
        // The progress bar ends at 1000 with the text "finished!".
        assertEquals(1000, bar.getValue());
        assertEquals("finished!", bar.getString());
        // The extraction also writes the selected cell as one polygon into grids.shp in the
        // workspace, covering lon 14, lat 49.
        FeatureCollection grids = new ShapefileDataStore(new File(workspace, "input/local/gis/grids.shp").toURI()
                .toURL()).getFeatureSource().getFeatures();
        assertEquals(1, grids.size());
        assertTrue(grids.get(0).getDefaultGeometry().contains(new GeometryFactory().createPoint(new Coordinate(14, 49))));

        // The flip transformer turns the grid to {lat, lon}; switched rows and columns read lat 1, lon 2.
        onEdt(() -> {
            try {
                ((JComboBox<?>) field(viewer, "aggregationTimePeriod")).setSelectedIndex(0);
                ((JComboBox<?>) field(viewer, "dstCRS")).setSelectedIndex(0);
                ((AbstractButton) field(viewer, "c_none")).setSelected(true);
                ((JComboBox<?>) field(viewer, "transformers")).setSelectedIndex(1);
                ((AbstractButton) field(viewer, "xySwitchBox")).setSelected(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The second run writes out.dat again, and its header and rows replace those of the first
        // run.
        onEdt(((AbstractButton) field(viewer, "startButton"))::doClick);
        lines = Files.readAllLines(out.toPath());
        assertEquals("x\t\t49.0", lines.get(13));
        assertEquals("y\t\t14.0", lines.get(14));
        assertEquals("2001-01-01\t12:00\t12.0\t", lines.get(17));
    }
}
