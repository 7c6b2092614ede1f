/*
 * Writes tab-separated plain text, buffered until close: every value is followed by a tab and
 * writeLine adds a newline, so each line ends with a tab. Strings are written as given, without
 * splitting on tabs or newlines.
 */
package writer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class StandardDataWriter implements DataWriter {

	BufferedWriter writer;
	
	
	public void create(File file, String name, boolean append) throws IOException {
		writer = new BufferedWriter(new FileWriter(file, append));
	}
	
	public void write(String text) throws IOException {
		writer.write(text+"\t");
	}
	
	public void write(double value) throws IOException {
		writer.write(Double.toString(value) + "\t");
	}
	
	public void writeEntry(String text) throws IOException {
		writer.write(text+"\t");
	}
	
	public void writeLine() throws IOException {
		writer.write("\n");
	}
	
	
	public void close() throws IOException {
		writer.close();
	}
}
