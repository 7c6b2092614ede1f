package solvaDex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandLineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** tas(time, lat, lon) = 100 * time index + 10 * lat index + lon index, daily from 2001-01-01. */
    File grid(String name) throws Exception {
        double[] values = new double[4 * 3 * 4];
        for (int t = 0; t < 4; t++)
            for (int y = 0; y < 3; y++)
                for (int x = 0; x < 4; x++)
                    values[t * 12 + y * 4 + x] = 100 * t + 10 * y + x;
        return new NcFile(tmp.getRoot().toPath().resolve(name).toFile()).dim("time", 4).dim("lat", 3).dim("lon", 4)
                .var("time", "time", "days since 2001-01-01", 0, 1, 2, 3)
                .var("lat", "lat", "degrees_north", 47, 48, 49)
                .var("lon", "lon", "degrees_east", 13, 14, 15, 16)
                .var("tas", "time lat lon", "K", values).write();
    }

    File cells(String... lines) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), String.join("\n", lines).getBytes());
        return file;
    }

    List<String> run(String... args) throws Exception {
        DatasetViewer.main(args);
        return Files.readAllLines(new File(args[args.length - 1]).toPath());
    }

    @Test
    public void convertsOneVariableAtTheListedCells() throws Exception {
        String out = new File(tmp.getRoot(), "out.dat").getPath();
        List<String> lines = run("netcdf", grid("a.nc").getPath(), "tas", "lat", "lon", "time",
                cells("1;2", "3;0").getPath(), out);
        assertEquals("#Input file(s): a.nc", lines.get(1));
        assertEquals("tas\t0.0\t0.0\tK ", lines.get(3));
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
}
