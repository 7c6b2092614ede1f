/*
 * Runs DatasetViewer.main in its command-line "netcdf" mode on small NetCDF files written into a
 * temporary folder, then reads back the text or workbook it writes and checks the header lines and
 * the dated value rows. NcFile supplies the inputs: the 4-day grid and one-cell series. The cells
 * helper writes the raster cell file and run takes the output path from the last argument. Options
 * come before the source path, the four variable names, the cell file and the output, the order of
 * the usage text the program prints.
 */
package solvaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class CommandLineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** A test caught on a modal dialog fails instead of waiting. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Writes the grid of NcFile.grid under the given name, where a cell's value is 100 * time
     * index + 10 * lat index + lon index, so cell "1;2" on the first day reads 21.
     */
    File grid(String name) throws Exception {
        return NcFile.grid(file(name));
    }

    /** A one-cell series pr(time, lat, lon) at the given times. */
    File series(String name, String timeUnits, double[] times, double... values) throws Exception {
        // The single cell sits at lat 47, lon 13, so cell "0;0" selects it; values needs one entry
        // per time, because pr is shaped time by 1 by 1.
        return new NcFile(file(name)).dim("time", times.length).dim("lat", 1).dim("lon", 1)
                .var("time", "time", timeUnits, times).var("lat", "lat", "degrees_north", 47)
                .var("lon", "lon", "degrees_east", 13).var("pr", "time lat lon", "mm", values).write();
    }

    File file(String name) {
        return new File(tmp.getRoot(), name);
    }

    /**
     * Joins the lines with newlines into a fresh temporary file and returns its path as the raster
     * cell argument; each line is "lon index;lat index", so on the grid "1;2" gives x 14 and y 49.
     */
    String cells(String... lines) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), String.join("\n", lines).getBytes());
        return file.getPath();
    }

    /**
     * The output is read as soon as main returns, so the conversion must be complete within main;
     * a run that writes nothing makes readAllLines throw.
     */
    List<String> run(String... args) throws Exception {
        DatasetViewer.main(args);
        return Files.readAllLines(new File(args[args.length - 1]).toPath());
    }

    /** The rows after the header of a text output. */
    List<String> rows(String... args) throws Exception {
        // If the "@dataVal" line is missing, indexOf yields -1 and the whole file is returned.
        List<String> lines = run(args);
        return lines.subList(lines.indexOf("@dataVal\t") + 1, lines.size());
    }

    String out(String name) {
        return file(name).getPath();
    }

    @Test
    public void convertsOneVariableAtTheListedCells() throws Exception {
        // Cell "1;2" is lon 14, lat 49 with 21, 121, 221 and 321 over the four days, and "3;0" is
        // lon 16, lat 47 with 3 up to 303; each cell becomes one tab-separated station column.
        List<String> lines = run("netcdf", grid("a.nc").getPath(), "tas", "lat", "lon", "time",
                cells("1;2", "3;0"), out("out.dat"));
        assertEquals("#Input file(s): a.nc", lines.get(1));
        assertEquals("tas\t0.0\t0.0\tK ", lines.get(3));
        // Daily steps are stamped at 12:00, so day 0 of "days since 2001-01-01" prints as
        // 2001-01-01 12:00.
        assertEquals("dataStart\t2001-01-01 12:00", lines.get(6));
        assertEquals("dataEnd\t2001-01-04 12:00", lines.get(7));
        assertEquals("tres\td", lines.get(8));
        assertEquals("name\t\tstation_1\tstation_2", lines.get(10));
        assertEquals("x\t\t14.0\t16.0", lines.get(13));
        assertEquals("y\t\t49.0\t47.0", lines.get(14));
        assertEquals("2001-01-01\t12:00\t21.0\t3.0\t", lines.get(17));
        assertEquals("2001-01-04\t12:00\t321.0\t303.0\t", lines.get(20));
        assertEquals(21, lines.size());
    }

    @Test
    public void aggregatesEachModeAndRepeatsTheLastPeriodWhereASampleIsMissing() throws Exception {
        // January 1 and 2, then March 1 and 2: February has no sample.
        File nc = series("m.nc", "days since 2001-01-01", new double[] { 0, 1, 59, 60 }, 1, 3, 5, 7);
        // January holds the samples 1 and 3 and March 5 and 7, giving sum 4 and 12, average 2 and
        // 6, minimum 1 and 5, maximum 3 and 7.
        String[][] expected = { { "sum", "4.0", "12.0" }, { "avg", "2.0", "6.0" }, { "min", "1.0", "5.0" },
                { "max", "3.0", "7.0" } };
        for (String[] mode : expected) {
            List<String> rows = rows("netcdf", "-t", "monthly", "-a", mode[0], nc.getPath(), "pr", "lat", "lon",
                    "time", cells("0;0"), out(mode[0] + ".dat"));
            // Monthly rows are stamped on the month's last day at 12:00.
            assertEquals("2001-01-31\t12:00\t" + mode[1] + "\t", rows.get(0));
            // February has no sample, so its row carries January's result again.
            assertEquals("2001-02-28\t12:00\t" + mode[1] + "\t", rows.get(1));
            assertEquals("2001-03-31\t12:00\t" + mode[2] + "\t", rows.get(2));
        }
        // 3-hourly data summed by the hour: the hours between samples repeat the last value.
        File hourly = series("h.nc", "hours since 2001-01-01 00:00", new double[] { 0, 3 }, 2, 4);
        List<String> rows = rows("netcdf", "-t", "hourly", "-a", "sum", hourly.getPath(), "pr", "lat", "lon", "time",
                cells("0;0"), out("h.dat"));
        // Hourly rows are stamped at minute 59 of their hour; hour 0 holds 2 and hour 3 holds 4,
        // and hours 1 and 2 repeat the 2.
        assertEquals("2001-01-01\t00:59\t2.0\t", rows.get(0));
        assertEquals("2001-01-01\t02:59\t2.0\t", rows.get(2));
        assertEquals("2001-01-01\t03:59\t4.0\t", rows.get(3));
        // A single time step is summed once, and its step is not detected.
        assertEquals("[2001-01-01\t00:00\t5.0\t]", rows("netcdf", "-a", "sum", series("one.nc", "days since 2001-01-01",
                new double[] { 0 }, 5).getPath(), "pr", "lat", "lon", "time", cells("0;0"), out("one.dat")).toString());
    }

    @Test
    public void convertsUnits() throws Exception {
        // 300.15 K less 273.15 is 27 °C and 7200 seconds are 2 hours; the sec2TU row expects 7200
        // times 86400, the seconds of the daily step, which is 622080000.
        File nc = series("u.nc", "days since 2001-01-01", new double[] { 0, 1 }, 300.15, 7200);
        assertEquals("2001-01-01\t12:00\t27.0\t", rows("netcdf", "-u", "k2deg", nc.getPath(), "pr", "lat", "lon",
                "time", cells("0;0"), out("k.dat")).get(0));
        assertEquals("2001-01-02\t12:00\t2.0\t", rows("netcdf", "-u", "sec2hrs", nc.getPath(), "pr", "lat", "lon",
                "time", cells("0;0"), out("s.dat")).get(1));
        assertEquals("2001-01-02\t12:00\t622080000.0\t", rows("netcdf", "-u", "sec2TU", nc.getPath(), "pr", "lat",
                "lon", "time", cells("0;0"), out("t.dat")).get(1));
        // Both values are 1, so the weekly sec2TU row expects 604800, the seconds of a week.
        File week = series("w.nc", "days since 2001-01-01", new double[] { 0, 1 }, 1, 1);
        assertTrue(rows("netcdf", "-t", "weekly", "-u", "sec2TU", week.getPath(), "pr", "lat", "lon", "time",
                cells("0;0"), out("w.dat")).get(0).endsWith("\t604800.0\t"));
    }

    @Test
    public void givesTheStationsInTheTargetCoordinateSystem() throws Exception {
        // -psrc names the grid's system and -pdst the output's; the station at lon 14, lat 49
        // lands near easting 426858 m and northing 5427938 m, read from the x and y lines.
        List<String> lines = run("netcdf", "-pdst", "EPSG:32633", "-psrc", "EPSG:4326", grid("a.nc").getPath(), "tas",
                "lat", "lon", "time", cells("1;2"), out("utm.dat"));
        assertTrue(lines.get(0).endsWith("WGS 84 / UTM zone 33N"));
        assertEquals(426857.99, Double.parseDouble(lines.get(13).split("\t")[2]), 0.01);
        assertEquals(5427937.52, Double.parseDouble(lines.get(14).split("\t")[2]), 0.01);

        // The unknown code EPSG:99999 makes the program show message dialogs; Dialogs closes each
        // as it shows so the run does not stay on a modal dialog, and the second message carries
        // the transformation error.
        try (WindowTest.Dialogs dialogs = new WindowTest.Dialogs()) {
            DatasetViewer.main(new String[] { "netcdf", "-pdst", "EPSG:99999", grid("a.nc").getPath(), "tas", "lat",
                    "lon", "time", cells("1;2"), out("none.dat") });
            assertTrue(dialogs.await(2).get(1).endsWith("cannot find a valid coordinate transformation from "
                    + "EPSG:4326 to EPSG:99999"));
        }
        // No output is left behind when the transformation cannot be built.
        assertFalse(file("none.dat").exists());
    }

    @Test
    public void readsTwoDimensionalCoordinatesOnOtherDimensions() throws Exception {
        // lat(y, x) and lon(y, x) on a 2 x 3 curvilinear grid; tas(time, y, x) = 10 * y + x.
        File nc = new NcFile(file("c.nc")).dim("time", 2).dim("y", 2).dim("x", 3)
                .var("time", "time", "days since 2001-01-01", 0, 1)
                .var("lat", "y x", "degrees_north", 47, 47.1, 47.2, 48, 48.1, 48.2)
                .var("lon", "y x", "degrees_east", 13, 14, 15, 13.5, 14.5, 15.5)
                .var("tas", "time y x", "K", 0, 1, 2, 10, 11, 12, 100, 101, 102, 110, 111, 112).write();
        // -rCoordinates names y and x as the dimensions lat and lon lie on; cell "2;1" is x 2, y
        // 1, where lon is 15.5, lat 48.2 and the second step holds 112.
        List<String> lines = run("netcdf", "-rCoordinates", "y", "x", nc.getPath(), "tas", "lat", "lon", "time",
                cells("2;1"), out("c.dat"));
        assertEquals("x\t\t15.5", lines.get(13));
        assertEquals("y\t\t48.2", lines.get(14));
        assertEquals("2001-01-02\t12:00\t112.0\t", lines.get(18));
    }

    @Test
    public void readsTheTimeAxisFormats() throws Exception {
        // The fraction .5 in "day as %Y%m%d.%f" is half a day, so 20010315.5 reads as March 15,
        // 12:00.
        assertEquals("2001-03-15\t12:00\t1.0\t", rows("netcdf", series("d.nc", "day as %Y%m%d.%f",
                new double[] { 20010315.5, 20010316.5 }, 1, 2).getPath(), "pr", "lat", "lon", "time", cells("0;0"),
                out("d.dat")).get(0));
        // "yyyymmddhh" values step by the hour, and the second, hour 07, prints at 07:59 like the
        // other hourly rows.
        assertEquals("2001-03-15\t07:59\t2.0\t", rows("netcdf", series("y.nc", "yyyymmddhh",
                new double[] { 2001031506, 2001031507 }, 1, 2).getPath(), "pr", "lat", "lon", "time", cells("0;0"),
                out("y.dat")).get(1));
        // Character times: the time dimension must be the longer one.
        String[] times = new String[20];
        double[] values = new double[20];
        for (int i = 0; i < 20; i++) {
            times[i] = String.format("2001-03-%02d_06:00", i + 1);
            values[i] = i;
        }
        // Each time string is 16 characters long, held on the len dimension, while the 20 steps
        // make time the longer one; the strings' 06:00 still prints as a daily 12:00 row.
        File chars = new NcFile(file("s.nc")).dim("time", 20).dim("len", 16).dim("lat", 1).dim("lon", 1)
                .chars("time", "time len", "", times).var("lat", "lat", "degrees_north", 47)
                .var("lon", "lon", "degrees_east", 13).var("pr", "time lat lon", "mm", values).write();
        List<String> rows = rows("netcdf", chars.getPath(), "pr", "lat", "lon", "time", cells("0;0"), out("s.dat"));
        assertEquals("2001-03-20\t12:00\t19.0\t", rows.get(19));
    }

    @Test
    public void countsInThe365And360DayCalendars() throws Exception {
        // Hours in a "365_day" calendar: 720 hours is January 31, 1440 hours March 2.
        File hours = new NcFile(file("h.nc")).dim("time", 3).dim("lat", 1).dim("lon", 1)
                .var("time", "time", "hours since 2001-01-01 00:00", 0, 720, 1440).attr("time", "calendar", "365_day")
                .var("lat", "lat", "degrees_north", 47).var("lon", "lon", "degrees_east", 13)
                .var("pr", "time lat lon", "mm", 1, 2, 3).write();
        List<String> lines = run("netcdf", "-t", "daily", hours.getPath(), "pr", "lat", "lon", "time", cells("0;0"),
                out("h.dat"));
        // 1440 hours are 60 days, which in the 365-day calendar ends on March 2, the last daily
        // row.
        assertEquals("dataEnd\t2001-03-02 12:00", lines.get(7));
        assertTrue(lines.contains("2001-01-31\t12:00\t2.0\t"));
        assertEquals("2001-03-02\t12:00\t3.0\t", lines.get(lines.size() - 1));

        // Days 30 to 32 of a 365-day year: a step on a month's first day belongs to that month.
        List<String> rows = rows("netcdf", "-365days", series("d.nc", "days since 2001-01-01",
                new double[] { 30, 31, 32 }, 1, 2, 3).getPath(), "pr", "lat", "lon", "time", cells("0;0"), out("d.dat"));
        // In the 365-day calendar day 31 is February 1, so only the first step lands in January.
        assertEquals("[2001-01-31\t12:00\t1.0\t, 2001-02-01\t12:00\t2.0\t, 2001-02-02\t12:00\t3.0\t]", rows.toString());

        // Days 0, 30 and 60 of 30-day months, by the month; the 360-day run writes one closing line more.
        lines = run("netcdf", "-360days", series("t.nc", "days since 2001-01-01", new double[] { 0, 30, 60 }, 1, 2,
                3).getPath(), "pr", "lat", "lon", "time", cells("0;0"), out("t.dat"));
        // In 30-day months day 60 is March 1, so the header ends at March 31, and the row after
        // March repeats its value for April 30.
        assertEquals("dataEnd\t2001-03-31 12:00", lines.get(7));
        assertEquals("2001-03-31\t12:00\t3.0\t", lines.get(19));
        assertEquals("2001-04-30\t12:00\t3.0\t", lines.get(20));
    }

    @Test
    public void writesAndAppendsToAWorkbook() throws Exception {
        // The first run creates the workbook with a sheet named "dataset"; the second, with
        // -append and -name, adds a sheet "second" to the same file.
        String xls = out("out.xls");
        DatasetViewer.main(new String[] { "netcdf", grid("a.nc").getPath(), "tas", "lat", "lon", "time",
                cells("1;2"), xls });
        DatasetViewer.main(new String[] { "netcdf", "-append", "-name", "second", grid("b.nc").getPath(), "tas",
                "lat", "lon", "time", cells("0;0"), xls });
        try (Workbook workbook = WorkbookFactory.create(new FileInputStream(xls))) {
            assertEquals("dataset", workbook.getSheetName(0));
            assertEquals("second", workbook.getSheetName(1));
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("#Input file(s): a.nc", sheet.getRow(1).getCell(0).getStringCellValue());
            // Cells 1 to 3 of a data row hold the numeric year, month and day, while the value is
            // stored as text, here 21.0 for cell "1;2" on day 0.
            Row first = sheet.getRow(18);
            assertEquals(2001, first.getCell(1).getNumericCellValue(), 0);
            assertEquals(1, first.getCell(2).getNumericCellValue(), 0);
            assertEquals(1, first.getCell(3).getNumericCellValue(), 0);
            assertEquals("21.0", first.getCell(4).getStringCellValue());
            // b.nc is the same grid, so cell "0;0" on the fourth day reads 100 * 3 = 300.
            assertEquals("300.0", workbook.getSheetAt(1).getRow(21).getCell(4).getStringCellValue());
        }
    }

    @Test
    public void convertsAFolderAPrefixAndAppends() throws Exception {
        // p2 is written first, yet the input list names p1.nc before p2.nc.
        File folder = tmp.newFolder("in");
        series("in/p2.nc", "days since 2001-01-03", new double[] { 0, 1 }, 5, 6);
        series("in/p1.nc", "days since 2001-01-01", new double[] { 0, 1 }, 1, 2);
        String out = out("f.dat");
        // The two files form one series from January 1 to 4 under a single #Input header line.
        List<String> lines = run("netcdf", folder.getPath(), "pr", "lat", "lon", "time", cells("0;0"), out);
        assertEquals("#Input file(s): p1.nc;p2.nc", lines.get(1));
        assertEquals("2001-01-04\t12:00\t6.0\t", lines.get(lines.size() - 1));
        assertEquals(1, lines.stream().filter(line -> line.startsWith("#Input")).count());

        // The p1* pattern matches p1.nc alone; with -append its rows follow the existing ones
        // without a second #Input line, so the file ends with p1's January 2 value.
        lines = run("netcdf", "-append", new File(folder, "p1*").getPath(), "pr", "lat", "lon", "time", cells("0;0"),
                out);
        assertEquals(1, lines.stream().filter(line -> line.startsWith("#Input")).count());
        assertEquals("2001-01-02\t12:00\t2.0\t", lines.get(lines.size() - 1));
    }

    @Test
    public void writesOneFilePerIndexOfAnExtraDimension() throws Exception {
        // Values run time-major, then level: time 0 gives 1 and 2, time 1 gives 3 and 4 for levels
        // 0 and 1.
        File nc = new NcFile(file("l.nc")).dim("time", 2).dim("level", 2).dim("lat", 1).dim("lon", 1)
                .var("time", "time", "days since 2001-01-01", 0, 1).var("level", "level", "m", 10, 20)
                .var("lat", "lat", "degrees_north", 47).var("lon", "lon", "degrees_east", 13)
                .var("ta", "time level lat lon", "K", 1, 2, 3, 4).write();
        // A variable with a dimension beside time, lat and lon is written to one output per index,
        // named by putting "_level=i_" before the extension.
        DatasetViewer.main(new String[] { "netcdf", nc.getPath(), "ta", "lat", "lon", "time", cells("0;0"),
                out("out.dat") });
        assertTrue(Files.readAllLines(file("out_level=0_.dat").toPath()).contains("2001-01-02\t12:00\t3.0\t"));
        assertTrue(Files.readAllLines(file("out_level=1_.dat").toPath()).contains("2001-01-02\t12:00\t4.0\t"));
    }

    @Test
    public void reportsMistakes() throws Exception {
        // Errors and usage go to System.out, so it is swapped for a buffer and restored in finally
        // even when a run throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        List<String> lines;
        try {
            // Three arguments are too few, which prints the error and the usage text.
            DatasetViewer.main(new String[] { "netcdf", "a.nc", "tas" });
            DatasetViewer.main(new String[] { "netcdf", out("missing.nc"), "tas", "lat", "lon", "time",
                    cells("0;0"), out("none.dat") });
            DatasetViewer.main(new String[] { "netcdf", "-x", grid("a.nc").getPath(), "tas", "lat", "lon", "time",
                    cells("0;0"), out("none.dat") });
            // The cell file has a valid line, an empty one, an unparsable "x;1" and "0;0"; the
            // parse error is reported, yet an output is still written with only the first cell's
            // station.
            lines = run("netcdf", grid("a.nc").getPath(), "tas", "lat", "lon", "time",
                    cells("1;2", "", "x;1", "0;0"), out("bad.dat"));
        } finally {
            System.setOut(stdout);
        }
        String text = printed.toString();
        assertTrue(text.contains("error, not enough arguments"));
        assertTrue(text.contains("NetCDFConverter netcdf [-pdst projection"));
        assertTrue(text.contains("error, source path does not exist"));
        // Neither the missing source nor the unknown option leaves none.dat behind.
        assertFalse(file("none.dat").exists());
        assertTrue(text.contains("error, unknown option -x"));
        assertTrue(text.contains("error, could not parse raster cell file"));
        assertEquals("name\t\tstation_1", lines.get(10));
    }
}
