/*
 * Fills spreadsheet cells through Apache POI while tracking a current row and column. Entry,
 * number and date writes append cells to the current row, creating it on first use, while
 * writeLine and multi-line text start a new row. Nothing reaches the file until close writes the
 * whole workbook to the stream opened in create.
 */
package writer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelDataWriter implements DataWriter {

	FileOutputStream fileOut;
	Workbook workbook;
	Sheet excelSheet;

	int currentCol = 0;
	int currentRow = 0;
	Row row = null;

	public void create(File file, String name, boolean append) throws IOException {

		// Appending reloads the existing workbook, then reopens the same file for output, which
		// truncates it. The old content lives only in memory until close; a new file gets an
		// HSSFWorkbook, the .xls format.
		if (append && file.exists()) {
			InputStream inp = new FileInputStream(file);
			try {
				workbook = WorkbookFactory.create(inp);
				inp.close();
				fileOut = new FileOutputStream(file);
			} catch (InvalidFormatException ife) {
				System.out.println(ife);
				ife.printStackTrace();		
				throw new IOException(ife);
			} finally {
				inp.close();
			}
			
		} else {
			fileOut = new FileOutputStream(file);
			workbook = new HSSFWorkbook();
		}
		
		// Every call adds a fresh sheet, including to a reloaded workbook.
		excelSheet = workbook.createSheet(name);
	}

	public void writeEntry(String text) throws IOException {
		if (row == null) {
			row = excelSheet.createRow(currentRow++);
			currentCol = 0;
		}
		Cell cell = row.createCell(currentCol++);
		cell.setCellValue(text);
	}
	
	public void write(double value) throws IOException {
		if (row == null) {
			row = excelSheet.createRow(currentRow++);
			currentCol = 0;
		}
		Cell cell = row.createCell(currentCol++);
		cell.setCellValue(value);
	}
	
	/**
	 * Creates the next row at once, so later writes land there and a row that got no cells stays
	 * blank.
	 */
	public void writeLine() {
		row = excelSheet.createRow(currentRow++);
		currentCol = 0;
	}

	/**
	 * Writes the date cell, then year, month (January is 1) and day.
	 */
	public void write(Calendar calendar) throws IOException {
		if (row == null) {
			row = excelSheet.createRow(currentRow++);
			currentCol = 0;
		}
		Cell cell = row.createCell(currentCol++);
		cell.setCellValue(calendar);
		Cell cell1 = row.createCell(currentCol++);
		cell1.setCellValue(calendar.get(Calendar.YEAR));
		Cell cell2 = row.createCell(currentCol++);
		cell2.setCellValue(calendar.get(Calendar.MONTH) + 1);
		Cell cell3 = row.createCell(currentCol++);
		cell3.setCellValue(calendar.get(Calendar.DAY_OF_MONTH));
	}
	
	@Override
	public void write(String text) throws IOException {
		// Text splits on newlines into rows and on tabs into cells. With more than one line a new
		// row follows each line, including the last: "a\tb\nc" gives a,b, then c, then an empty
		// current row. split drops trailing empties, so "a\n" is one line and starts no new row.
		String[] rows = null;
		if (text.contains("\n")) {
			rows = text.split("\n");
		} else {
			rows = new String[]{text};			
		}
		for(String rowString : rows) {
			String[] cols = rowString.split("\t");
			for(String col : cols) {
				if (row == null) {
					row = excelSheet.createRow(currentRow++);
					currentCol = 0;
				}
				Cell cell = row.createCell(currentCol++);
				cell.setCellValue(col);
			}
			if(rows.length>1) {
				row = excelSheet.createRow(currentRow++);
				currentCol = 0;
			}
		}
	}

	public void close() throws IOException {
		// The workbook is serialized only here, so any failure before close loses everything
		// written.
		workbook.write(fileOut);
		fileOut.flush();
		fileOut.close();
	}

}
