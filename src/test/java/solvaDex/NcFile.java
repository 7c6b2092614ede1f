/*
 * Builds small NetCDF-3 files for the tests by chained calls: dim declares dimensions, var, chars
 * and attr add variables and attributes, and write creates the file and fills in the data. Values
 * wait in lists until write, so every declaration must come before it. One builder makes one file,
 * since write closes the writer.
 */
package solvaDex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/** Writes small NetCDF-3 files for the tests. */
class NcFile {
    private final NetcdfFileWriter writer;
    /**
     * variables and data are parallel lists: entry i of data holds the values for variable i, a
     * double array or a String array.
     */
    private final List<Variable> variables = new ArrayList<Variable>();
    private final List<Object> data = new ArrayList<Object>();

    NcFile(File file) throws IOException {
        writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.getPath());
    }

    NcFile dim(String name, int length) {
        writer.addDimension(null, name, length);
        return this;
    }

    /** tas(time, lat, lon) = 100 * time index + 10 * lat index + lon index, daily from 2001-01-01. */
    static File grid(File file) throws Exception {
        // Values are laid out time-major, then lat, then lon, matching the "time lat lon" order,
        // so t 1, y 2, x 1 sits at index 12 + 8 + 1 = 21 and holds 121.
        double[] values = new double[4 * 3 * 4];
        for (int t = 0; t < 4; t++)
            for (int y = 0; y < 3; y++)
                for (int x = 0; x < 4; x++)
                    values[t * 12 + y * 4 + x] = 100 * t + 10 * y + x;
        return new NcFile(file).dim("time", 4).dim("lat", 3).dim("lon", 4)
                .var("time", "time", "days since 2001-01-01", 0, 1, 2, 3)
                .var("lat", "lat", "degrees_north", 47, 48, 49)
                .var("lon", "lon", "degrees_east", 13, 14, 15, 16)
                .var("tas", "time lat lon", "K", values).write();
    }

    /** A double variable on the dimensions, given by name separated by blanks. */
    NcFile var(String name, String dims, String units, double... values) {
        return add(name, DataType.DOUBLE, dims, units, values);
    }

    /** A character variable on (dims, length of each string), one string per index of dims. */
    NcFile chars(String name, String dims, String units, String... values) {
        return add(name, DataType.CHAR, dims, units, values);
    }

    private NcFile add(String name, DataType type, String dims, String units, Object values) {
        // The names in dims refer to dimensions already declared by dim.
        Variable v = writer.addVariable(null, name, type, dims);
        writer.addVariableAttribute(v, new Attribute("units", units));
        variables.add(v);
        data.add(values);
        return this;
    }

    NcFile attr(String variable, String name, String value) {
        // findVariable sees only variables already added, so attr must follow the var or chars
        // call it refers to.
        writer.addVariableAttribute(writer.findVariable(variable), new Attribute(name, value));
        return this;
    }

    File write() throws Exception {
        // create ends the define phase and writes the header; data can be written only after it.
        writer.create();
        for (int i = 0; i < variables.size(); i++) {
            Variable v = variables.get(i);
            if (data.get(i) instanceof String[]) {
                String[] strings = (String[]) data.get(i);
                // The string length comes from the variable's second dimension, such as 16 for the
                // time strings; each string fills one row.
                ArrayChar.D2 array = new ArrayChar.D2(strings.length, v.getShape()[1]);
                for (int k = 0; k < strings.length; k++)
                    array.setString(k, strings[k]);
                writer.write(v, array);
            } else {
                // The values must number the product of the variable's shape, such as 4 * 3 * 4 =
                // 48 for the grid's tas.
                writer.write(v, Array.factory(DataType.DOUBLE, v.getShape(), data.get(i)));
            }
        }
        writer.close();
        return new File(writer.getNetcdfFile().getLocation());
    }
}
