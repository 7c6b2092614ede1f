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
    private final List<Variable> variables = new ArrayList<Variable>();
    private final List<Object> data = new ArrayList<Object>();

    NcFile(File file) throws IOException {
        writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.getPath());
    }

    NcFile dim(String name, int length) {
        writer.addDimension(null, name, length);
        return this;
    }

    /** A double variable on the dimensions, given by name separated by blanks. */
    NcFile var(String name, String dims, String units, double... values) {
        Variable v = writer.addVariable(null, name, DataType.DOUBLE, dims);
        writer.addVariableAttribute(v, new Attribute("units", units));
        variables.add(v);
        data.add(values);
        return this;
    }

    /** A character variable on (dims, length of each string), one string per index of dims. */
    NcFile chars(String name, String dims, String units, String... values) {
        Variable v = writer.addVariable(null, name, DataType.CHAR, dims);
        writer.addVariableAttribute(v, new Attribute("units", units));
        variables.add(v);
        data.add(values);
        return this;
    }

    NcFile attr(String variable, String name, String value) {
        writer.addVariableAttribute(writer.findVariable(variable), new Attribute(name, value));
        return this;
    }

    File write() throws Exception {
        writer.create();
        for (int i = 0; i < variables.size(); i++) {
            Variable v = variables.get(i);
            if (data.get(i) instanceof String[]) {
                String[] strings = (String[]) data.get(i);
                ArrayChar.D2 array = new ArrayChar.D2(strings.length, v.getShape()[1]);
                for (int k = 0; k < strings.length; k++)
                    array.setString(k, strings[k]);
                writer.write(v, array);
            } else {
                writer.write(v, Array.factory(DataType.DOUBLE, v.getShape(), data.get(i)));
            }
        }
        writer.close();
        return new File(writer.getNetcdfFile().getLocation());
    }
}
