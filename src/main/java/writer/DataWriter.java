/*
 * Contract for writing tabular output; the implementations shown need create before any write, and
 * close to finish the file.
 */
package writer;

import java.io.File;
import java.io.IOException;

public interface DataWriter {
	void create(File file, String name, boolean append) throws IOException;
	void write(String text) throws IOException;
	void write(double value) throws IOException;
	void writeEntry(String text) throws IOException;
	void writeLine() throws IOException;
	void close() throws IOException;
}
