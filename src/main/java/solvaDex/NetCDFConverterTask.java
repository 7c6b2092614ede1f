/*
 * Converts one variable of an open NetCDF dataset into time series tables for a chosen set of grid
 * cells. The caller sets the main, latitude, longitude and time variables (plus optional other
 * names for the lat/lon dimensions) and the options, then calls execute. execute runs
 * readCoordinateSystem, which maps each dimension of the main variable to the lat, lon or time
 * slot or to a further slot through a Permutation, decodes the time axis into dates and builds the
 * coordinate raster. readMainDataSet then loads the whole variable, and saveSubsets splits off the
 * extra dimensions recursively, writing one file per index combination with values aggregated per
 * period and converted by unit. The working flag makes readyToConvert return false while execute
 * runs.
 */
package solvaDex;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JOptionPane;

import solvaDex.gis.ArbitraryRasterTransformer;
import solvaDex.gis.RasterTransformer;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

import writer.DataWriter;
import writer.ExcelDataWriter;
import writer.StandardDataWriter;

/**
 * Task state is filled in stages: setters first, then readCoordinateSystem (p, coordSystemDesc,
 * timeArray, raster), then readMainDataSet (data), and saveSubsets reads all of them.
 */
public class NetCDFConverterTask extends ConverterTask {

	// indices
	final int latIndex = 0;
	/**
	 * Together with latIndex (slot 0), these are the target slots a Permutation maps the main
	 * variable's dimensions onto. Any other dimension gets slot 3 or higher, in order of
	 * appearance.
	 */
	final int lonIndex = 1;
	final int timeIndex = 2;

	/**
	 * Entry i is the slot of the main variable's i-th dimension. It is rebuilt on each
	 * readCoordinateSystem call.
	 */
	Permutation p = null;

	/**
	 * Indexed [lon][lat], each cell holding the transformed {x, y} pair that readGrid produced
	 * most recently.
	 */
	double[][][] raster = null;

	// time array
	Date[] timeArray;

	// coordinates system
	Dimension[] coordSystemDesc = null;

	// the conversion dataset
	Variable varMain = null;

	Variable varLat = null;

	Variable varLon = null;

	Variable varTime = null;

	int varLatIndex;

	int varLongIndex;

	int varTimeIndex;

	/**
	 * A dimension name treated as latitude even when it differs from varLat's short name. varReLon
	 * plays the same role for longitude.
	 */
	String varReLat = null;

	String varReLon = null;

	/**
	 * Holds the whole main variable in memory between readMainDataSet and the end of execute.
	 */
	Array data = null;

	ArrayList<Variable> additionalDimensions;

	ArrayList<Variable> additionalIndicies;

	/**
	 * Counts the output files created so far, and scales the progress value in saveSubsets.
	 */
	int fileCounter = 0;

	NetcdfFile ds;

	boolean is360dayyear = false;

	/**
	 * Set for the duration of execute and reset in its finally block.
	 */
	boolean working = false;

	public NetCDFConverterTask(NetcdfFile ds) {
		this.ds = ds;
	}

	public void setConversionDataset(Variable vMain) {
		this.varMain = vMain;

	}

	public void setTimeDataset(Variable varTime) {
		this.varTime = varTime;
	}

	public void setLatDataset(Variable varLat) {
		this.varLat = varLat;
	}

	public void setLonDataset(Variable varLon) {
		this.varLon = varLon;
	}

	public void setReLatDataset(String varReLat) {
		this.varReLat = varReLat;
	}

	public void setReLonDataset(String varReLon) {
		this.varReLon = varReLon;
	}

	/**
	 * Not a cheap check: readCoordinateSystem reads the time axis and the coordinate grid again
	 * and reports failures through setFailed.
	 */
	public boolean readyToConvert() {
		if (working)
			return false;
		if (!readCoordinateSystem())
			return false;
		if (varTime == null)
			return false;
		if (varMain == null)
			return false;
		return true;
	}

	/**
	 * The units string picks one of four decodings: "day as %Y%m%d.%f", "<unit> since <date>",
	 * "yyyymmddhh", or otherwise plain offsets from the epoch.
	 */
	private Date[] read1DTimeArray(Array timeData, int[] shape)
			throws IOException {
		Date[] result = new Date[shape[0]];
		GregorianCalendar startCalendar;
		Date startDate = new Date();
		startDate.setTime(0);
		// A "365_day" calendar attribute switches options to 365-day arithmetic, so the "since"
		// branch below uses from365DayYear. Without options the attribute is ignored.
		if (options != null) {
			if (varTime.findAttribute("calendar") != null
					&& "365_day".equals(varTime.findAttribute("calendar")
							.getStringValue())) {
				options.is365DayYear = true;
			}

		}
		// The integer part encodes YYYYMMDD and the fraction a part of the day. For example,
		// 20010315.5 gives day 15, month 3, year 2001, and 0.5 * 86400 = 43200 seconds, so the
		// time is 12:00:00 GMT.
		if (varTime.getUnitsString().contains("day as %Y%m%d.%f")) {
			for (int i = 0; i < shape[0]; i++) {

				long number = (long) timeData.getDouble(i);
				double dnumber = timeData.getDouble(i);
				int day = (int) (number % 100);
				number /= 100; // cut off the last 2 decimal digits
				int month = (int) (number % 100);
				number /= 100;
				int year = (int) (number % 10000);

				int secondsOfDay = (int) (86400.0 * (dnumber - Math
						.floor(dnumber)));
				int hour = secondsOfDay / 3600;
				secondsOfDay %= 3600;
				int minute = secondsOfDay / 60;
				secondsOfDay %= 60;
				int second = secondsOfDay;
				startCalendar = new GregorianCalendar();
				startCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
				// Calendar months are zero-based, hence month - 1.
				startCalendar.set(year, month - 1, day, hour, minute, second);
				startCalendar.set(Calendar.MILLISECOND, 0);
				result[i] = startCalendar.getTime();
			}
		} else if (varTime.getUnitsString().contains("since")) {
			// The text after "since" is the reference date, tried first with dateTimeFormat and
			// then with dateFormat. If both fail, the stack trace is printed, the unit is not
			// chosen and startDate stays at the epoch.
			String dateString = (varTime.getUnitsString().split("since"))[1];
			try {
				try {
					startDate = dateTimeFormat.parse(dateString);
				} catch (ParseException e) {
					startDate = dateFormat.parse(dateString);
				}
				// The first keyword found wins, checked from seconds up to years. If none matches,
				// timeUnit keeps whatever value it already had.
				if (varTime.getUnitsString().contains("seconds")) {
					timeUnit = Calendar.SECOND;
				} else if (varTime.getUnitsString().contains("minutes")) {
					timeUnit = Calendar.MINUTE;
				} else if (varTime.getUnitsString().contains("hours")) {
					timeUnit = Calendar.HOUR;
				} else if (varTime.getUnitsString().contains("days")) {
					timeUnit = Calendar.DAY_OF_YEAR;
				} else if (varTime.getUnitsString().contains("weeks")) {
					timeUnit = Calendar.WEEK_OF_YEAR;
				} else if (varTime.getUnitsString().contains("months")) {
					timeUnit = Calendar.MONTH;
				} else if (varTime.getUnitsString().contains("years")) {
					timeUnit = Calendar.YEAR;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Offsets are truncated to long before they are added, so a value of 1.5 days advances
			// only one day.
			for (int i = 0; i < shape[0]; i++) {
				if ((options != null) && (options.is360DayYear)) {
					result[i] = from360DayYear((long) timeData.getDouble(i),
							startDate).getTime();
				} else if ((options != null) && (options.is365DayYear)) {
					result[i] = from365DayYear((long) timeData.getDouble(i),
							startDate).getTime();
				} else {
					startCalendar = new GregorianCalendar();
					startCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
					startCalendar.setTime(startDate);
					largeValueCalendarAdd(startCalendar, timeUnit,
							(long) timeData.getDouble(i));
					result[i] = startCalendar.getTime();
				}
			}
		} else if (varTime.getUnitsString().contains("yyyymmddhh")) {
			for (int i = 0; i < shape[0]; i++) {
				try {
					// Values are read as int and parsed with dateHourFormat. A value that does not
					// parse leaves a null entry.
					result[i] = dateHourFormat.parse(Integer.toString(timeData.getInt(i)));
				} catch (ParseException pe) {
					pe.printStackTrace();
				}
			}
		}else {
			// With no recognised keyword, offsets are added to the epoch (startDate was set to 0
			// above) in the current timeUnit.
			for (int i = 0; i < shape[0]; i++) {
				startCalendar = new GregorianCalendar();
				startCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
				startCalendar.setTime(startDate);
				largeValueCalendarAdd(startCalendar, timeUnit, (long) timeData
						.getDouble(i));
				result[i] = startCalendar.getTime();
			}
		}
		return result;
	}

	/**
	 * Handles a two-dimensional character array of date strings. The longer dimension is taken as
	 * the time axis, and on equal lengths the second one.
	 */
	private Date[] read2DTimeArray(Array timeData, int[] shape)
			throws IOException {
		int timeIndex;
		// determine automaticly the time Index
		// the time index is the one which is longer
		if (shape[0] > shape[1])
			timeIndex = 0;
		else
			timeIndex = 1;

		Date[] result = new Date[shape[timeIndex]];

		// the timeData Array must be converted into a date array now

		for (int i = 0; i < shape[timeIndex]; i++) {
			try {
				// Each slice along the time dimension is converted to a string and tried with
				// underscoreDateTimeFormat, then dateTimeFormat, then dateFormat. If all three
				// fail, the task is marked failed and the method returns null.
				result[i] = underscoreDateTimeFormat.parse((timeData.slice(timeIndex, i))
						.toString());
			} catch (ParseException pe) {
				try {
					result[i] = dateTimeFormat.parse((timeData.slice(timeIndex, i))
							.toString());
				} catch (ParseException pe2) {
					try {
						result[i] = dateFormat.parse((timeData.slice(timeIndex, i))
								.toString());
					} catch (ParseException pe3) {
						setFailed("Could not parse date (YYYY-MM-dd_HH:mm:ss :"
								+ (timeData.slice(timeIndex, i)).toString());
						return null;
					}
				}
			}
		}
		return result;
	}

	/**
	 * The four shared date formats are set to GMT here before any parsing, so every decoded date
	 * is in GMT. A time variable of rank 0 or above 2 yields null.
	 */
	public Date[] readTimeArray() throws IOException {
		if (varTime == null)
			return null; // if there is no time dataset available

		Array timeData = varTime.read();
		int[] shape = timeData.getShape();
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		underscoreDateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		dateHourFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		if (shape.length == 1)
			return read1DTimeArray(timeData, shape);
		else if (shape.length == 2)
			return read2DTimeArray(timeData, shape);
		else
			return null;
	}

	/**
	 * Returns null without marking failure when lat or lon is unset. Both branches pass {lon, lat}
	 * to the transformer and store its result, and the finished raster is also kept in the raster
	 * field.
	 */
	public double[][][] readGrid(RasterTransformer transformer)
			throws IOException {

		if ((varLon == null) || (varLat == null))
			return null;

		int[] lonShape = varLon.getShape();

		int[] latShape = varLat.getShape();

		if (latShape.length != lonShape.length) {
			setFailed("Lat/Lon Dataset is not compatible with each other");
			return null;
		}

		// Each cell holds {longitude, latitude} before the transformer replaces it. The raster is
		// indexed [lon][lat].
		if (latShape.length == 1) { // this is the simple case. we don't need to
									// check
			raster = new double[lonShape[0]][latShape[0]][2];
			Array latData = varLat.read();
			Array lonData = varLon.read();
			Index latIndex = latData.getIndex();
			Index lonIndex = lonData.getIndex();
			for (int j = 0; j < latShape[0]; j++) {
				for (int k = 0; k < lonShape[0]; k++) {
					latIndex.set(j);
					lonIndex.set(k);
					raster[k][j][0] = lonData.getDouble(lonIndex);
					raster[k][j][1] = latData.getDouble(latIndex);
					raster[k][j] = transformer.transform(raster[k][j]);
				}
			}

		} else if (latShape.length == 2) { // this is hard, we need to check if
											// they match

			if (!((latShape[0] == lonShape[0]) && (latShape[1] == lonShape[1]))) {
				setFailed("Lat/Lon Dataset is not compatible with each other");
				return null;
			}
			// In the two-dimensional case, lat and lon share the shape [rows][cols], and the
			// raster is built as [cols][rows] to keep the [lon][lat] order.
			int[] shape = lonShape;
			raster = new double[shape[1]][shape[0]][2];
			Array latData = varLat.read();
			Array lonData = varLon.read();
			Index latIndex = latData.getIndex();
			Index lonIndex = lonData.getIndex();
			for (int j = 0; j < shape[0]; j++) {
				for (int k = 0; k < shape[1]; k++) {
					latIndex.set(j, k);
					lonIndex.set(j, k);
					raster[k][j][0] = lonData.getDouble(lonIndex);
					raster[k][j][1] = latData.getDouble(latIndex);
					raster[k][j] = transformer.transform(raster[k][j]);
				}
			}
		} else if (latShape.length > 2) {
			// Only one- or two-dimensional coordinate axes are supported.
			setFailed("I have found a coordinate axis, with more than two dimension, what should I do now?");
			return null;

		}
		return raster;
	}

	/**
	 * Saves all the subsets of a dataset. Dimensions beyond lat, lon and time
	 * are split off recursively, one output file per index of such a
	 * dimension. "subset" is the data array, "p" is the permutation that
	 * specifies which dimension is the x-coordinate, the y-coordinate and the
	 * time, "fileName" is the original output filename, "expectedFileCount"
	 * is just for the progress meter
	 */
	private void saveSubsets(Array subset, Permutation p, String fileName,
			int expectedFileCount) {
		// inv_p maps a slot back to the position of the dimension in the current subset.
		Permutation inv_p = p.invert();
		int[] shape = subset.getShape();
		if (shape.length > 3) { // scanning down to 3 dimensions...

			// The highest slot belongs to the extra dimension added last. For dimensions (time,
			// level, lat, lon), p = [2,3,0,1] and inv_p = [2,3,0,1], so slot 3 gives position 1.
			// removeIndex(1) then gives [2,0,1] for the sliced array.
			int lastDimension = inv_p.permute(shape.length - 1);
			int size = shape[lastDimension];
			for (int i = 0; i < size; i++) {
				// determine the filename
				int splitIndex = fileName.lastIndexOf('.');
				String part1 = fileName.substring(0, splitIndex);
				String part2 = fileName.substring(splitIndex, fileName.length());
				// coordSystemDesc is ordered by slot, so entry shape.length - 1 is the dimension
				// being split. For "out.csv", level and i = 2, the name becomes
				// "out_level=2_.csv".
				part1 = part1
						+ "_"
						+ coordSystemDesc[shape.length - 1].getName()
								.replaceAll("[^a-zA-Z0-9]", "") + "=" + i + "_";
				Permutation p_reduced = p.removeIndex(lastDimension);
				// expectedFileCount grows by the split size at each level, so the progress formula
				// knows the total number of files.
				if (size == 1) { // we don't add a extra part in the name..just
					// keep the name
					saveSubsets(subset.slice(lastDimension, i), p_reduced,
							fileName, expectedFileCount * size);
				} else {
					saveSubsets(subset.slice(lastDimension, i), p_reduced, part1
							+ part2, expectedFileCount * size);
				}

			}
		} else {
			int timeSteps = timeArray.length;
			setProgress(0, "writing data");

			// A transformation file that exists takes precedence over options.transformer. If it
			// fails to load, a dialog is shown and the header uses the untransformed raster.
			RasterTransformer transformer = null;
			if ((options.transformationFile != null)
					&& (options.transformationFile.exists())) {
				transformer = ArbitraryRasterTransformer
						.load(options.transformationFile);
				if (transformer == null) {
					JOptionPane.showMessageDialog(null,
							"Invalid transformation file: "
									+ options.transformationFile);
				}
			} else if (options.transformer != null) {
				transformer = options.transformer;
			}
			// Auto-detection reads timeArray[1], so a single time step stays 0. The
			// thresholds are strict. Daily data differ by exactly 86,400,000 ms, which is not
			// above one day, so they are classed as daily (2). 30-day steps are classed as monthly
			// (4). If the first two times are equal or decreasing, the value stays 0.
			if (options.aggregationTime == AGGREGATE_ORIGINAL && timeSteps > 1) {
				// try to detect the -real- timescale of the dataset
				long tDiff = timeArray[1].getTime() - timeArray[0].getTime();
				// minutes are not detected
				if (tDiff > (31L * 24L * 3600L * 1000L)) {
					options.aggregationTime = AGGREGATE_YEARLY;
				} else if (tDiff > (24L * 3600L * 1000L)) {
					options.aggregationTime = AGGREGATE_MONTHLY;
				} else if (tDiff > (3600L * 1000L)) {
					options.aggregationTime = AGGREGATE_DAILY;
				} else if (tDiff > (0L)) {
					options.aggregationTime = AGGREGATE_HOURLY;
				}
				if (options.aggregationTime == AGGREGATE_HOURLY) {
					System.out.println("Recognized timestep is hourly");
				}
				if (options.aggregationTime == AGGREGATE_DAILY) {
					System.out.println("Recognized timestep is daily");
				}
				if (options.aggregationTime == AGGREGATE_MONTHLY) {
					System.out.println("Recognized timestep is monthly");
				}
				if (options.aggregationTime == AGGREGATE_YEARLY) {
					System.out.println("Recognized timestep is yearly");
				}
			}
			String header;
			// makeGrid re-reads the grid with the chosen transformer and overwrites the raster
			// field as a side effect.
			if (transformer != null) {
				header = buildHeader(makeGrid(transformer),
						timeArray[0],
						timeArray[timeArray.length - 1],
						options.cells,
						options.aggregationTime,
						varMain,
						options.unitConvMode, options.fileNames);
			} else {
				header = buildHeader(raster,
						timeArray[0],
						timeArray[timeArray.length - 1],
						options.cells,
						options.aggregationTime,
						varMain,
						options.unitConvMode, options.fileNames);
			}

			Index iterator = subset.getIndex();
			// Slots are mapped to positions through inv_p, because the subset keeps the original
			// dimension order.
			int indexArray[] = new int[3];
			try {
				DataWriter dataWriter = new StandardDataWriter();

				// The writer is chosen only by the file extension. Anything other than .xls or
				// .xlsx gets the standard writer.
				if (fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) {
					dataWriter = new ExcelDataWriter();
				}
				
				dataWriter.create(new File(fileName), options.datasetName,
						options.appendMode);
				fileCounter++;
				
				// In append mode the text writer skips the header, so appended rows follow the
				// existing one. The Excel writer always gets the header.
				if ((!options.appendMode)
						|| (dataWriter instanceof ExcelDataWriter)) {
					dataWriter.write(header);
				}

				// aggregatedData collects the open period, and lastAggregatedData keeps the last
				// written row so that periods without data can repeat it.
				double[] aggregatedData = new double[options.cells.length];
				double[] lastAggregatedData = new double[options.cells.length];

				GregorianCalendar calendar = new GregorianCalendar();
				GregorianCalendar aggregationCalendar = new GregorianCalendar();
				calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
				aggregationCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
				// aggregationCalendar marks the start of the currently open period and labels each
				// written row.
				aggregationCalendar.setTime(timeArray[0]);
				roundCalendar(aggregationCalendar, options.aggregationTime);
				SimpleDateFormat aggregation_format = getRoundedFormat(options.aggregationTime);
				boolean calcSum = options.aggregationMode == AGGREGATE_SUM;
				boolean calcAvg = options.aggregationMode == AGGREGATE_AVG;
				boolean calcMin = options.aggregationMode == AGGREGATE_MIN;
				boolean calcMax = options.aggregationMode == AGGREGATE_MAX;
				boolean convNone = options.unitConvMode == UNITCONV_NONE;
				boolean convSecTU = options.unitConvMode == UNITCONV_SEC_TU;
				boolean convSecHrs = options.unitConvMode == UNITCONV_SEC_HRS;
				boolean convKDeg = options.unitConvMode == UNITCONV_K_DEG;
				int aggregatedSteps = 0;
				// initialize values
				for (int i = 0; i < options.cells.length; i++) {
					// Min and max start from infinities so that the first value replaces them. Sum
					// and average start from the array's zero default.
					if (calcMin) {
						aggregatedData[i] = Double.POSITIVE_INFINITY;
					}
					if (calcMax) {
						aggregatedData[i] = Double.NEGATIVE_INFINITY;
					}
				}
				// first check if we're a simple grid (no timesteps);
				if (timeSteps == 1) {
					for (int i = 0; i < options.cells.length; i++) {

						// xySwitch swaps which cell coordinate indexes longitude and which indexes
						// latitude.
						if (options.xySwitch) {
							indexArray[inv_p.permute(lonIndex)] = options.cells[i].y;
							indexArray[inv_p.permute(latIndex)] = options.cells[i].x;
						} else {
							indexArray[inv_p.permute(lonIndex)] = options.cells[i].x;
							indexArray[inv_p.permute(latIndex)] = options.cells[i].y;
						}
						indexArray[inv_p.permute(timeIndex)] = 0;
						iterator.set(indexArray);

						double value = subset.getDouble(iterator);
						aggregatedData[i] = value;
					}
					aggregatedSteps = 1;
				}
				boolean additionalStep = false;
				// The extra pass with k == timeSteps reads no data and only flushes the last open
				// period.
				// A single time step was read above, so the loop only writes it.
				for (int k = (timeSteps == 1) ? 1 : 0; k <= timeSteps; k++) {
					if (k < timeSteps) {
						calendar.setTime(timeArray[k]);
					}
					// Rounding the step down to its period start makes the after() comparison
					// below a comparison of periods.
					roundCalendar(calendar, options.aggregationTime);

					// Each time a step falls after the open period, that period is written and
					// advanced, repeatedly across gaps. For monthly data with January open and a
					// March step, January is written with its aggregate, then February with
					// repeated January values (aggregatedSteps is 0), and March becomes the open
					// period.
					while ((calendar.after(aggregationCalendar))
							|| (k == timeSteps)) { // need to add a new line
						dataWriter.writeLine();
						// The text writer gets a date formatted to the period's resolution, and
						// the Excel writer gets the calendar itself.
						if (dataWriter instanceof StandardDataWriter) {
							dataWriter
									.write(aggregation_format
											.format(aggregationCalendar
													.getTime()));
						} else if (dataWriter instanceof ExcelDataWriter) {
							((ExcelDataWriter) dataWriter)
									.write(aggregationCalendar);

						}
						// do the aggregation and write them to the line
						if (aggregatedSteps > 0) {
							for (int i = 0; i < options.cells.length; i++) {
								// Eventually do normalization of some amount,
								// divide by aggregated steps etc...
								if (calcAvg) {
									// Averaging happens before unit conversion, so the conversions
									// apply to the mean.
									aggregatedData[i] = (aggregatedData[i])
											/ aggregatedSteps;
								}
								if (convKDeg) {
									// Kelvin to degrees Celsius.
									aggregatedData[i] = aggregatedData[i] - 273.15;
								}
								if (convSecHrs) {
									aggregatedData[i] = aggregatedData[i] / 3600;
								}
								// Turns a per-second rate into a total for the period. A 31-day
								// month gives 3600 * 24 * 31 = 2,678,400 seconds, and a 366-day
								// year gives 31,622,400, and a week 604,800. Original time steps keep
								// the factor 1.
								if (convSecTU) {
									// here we have to multiply the number of
									// seconds in the aggregation time unit
									long secondsInTimeunit = 1;
									switch (options.aggregationTime) {

									case AGGREGATE_HOURLY: {
										secondsInTimeunit = 3600;
										break;
									}
									case AGGREGATE_DAILY: {
										secondsInTimeunit = 3600 * 24;
										break;
									}
									case AGGREGATE_WEEKLY: {
										secondsInTimeunit = 3600 * 24 * 7;
										break;
									}
									case AGGREGATE_MONTHLY: {
										secondsInTimeunit = 3600
												* 24
												* aggregationCalendar
														.getActualMaximum(Calendar.DAY_OF_MONTH);
										break;

									}
									case AGGREGATE_YEARLY: {
										secondsInTimeunit = 3600
												* 24
												* aggregationCalendar
														.getActualMaximum(Calendar.DAY_OF_YEAR);
										break;
									}

									}
									aggregatedData[i] = aggregatedData[i]
											* secondsInTimeunit;

								}
								// Each value is written with one decimal place, in the default
								// locale's format.
								dataWriter.write(String.format("%.1f",
										aggregatedData[i]));
								// After a row is written, the accumulator is reset to its starting
								// value for the next period.
								lastAggregatedData[i] = aggregatedData[i];
								aggregatedData[i] = 0;
								if (calcMin)
									aggregatedData[i] = Double.POSITIVE_INFINITY;
								if (calcMax)
									aggregatedData[i] = Double.NEGATIVE_INFINITY;
							}
						} else {
							// just repeat last step
							for (int i = 0; i < options.cells.length; i++) {
								dataWriter.write(String.format("%.1f",
										lastAggregatedData[i]));
							}
						}
						aggregatedSteps = 0;
						// increase a little bit, we don't want to repeat that,
						// do we?
						if (options.aggregationTime == AGGREGATE_DAILY) {
							// Hourly periods advance with Calendar.HOUR. An unrecognised
							// aggregation time does not advance here at all.
							aggregationCalendar.add(Calendar.DAY_OF_YEAR, 1);
						} else if (options.aggregationTime == AGGREGATE_MONTHLY) {
							aggregationCalendar.add(Calendar.MONTH, 1);
						} else if (options.aggregationTime == AGGREGATE_WEEKLY) {
							aggregationCalendar.add(Calendar.WEEK_OF_YEAR, 1);
						} else if (options.aggregationTime == AGGREGATE_YEARLY) {
							aggregationCalendar.add(Calendar.YEAR, 1);
						} else if (options.aggregationTime == AGGREGATE_HOURLY) {
							aggregationCalendar.add(Calendar.HOUR, 1);
						}
						roundCalendar(aggregationCalendar,
								options.aggregationTime);
						// For real steps, control returns to the while check. In the final pass
						// the loop ends, except that a 360-day year allows one extra row repeating
						// the last values.
						if (k != timeSteps) {
							continue;
						}
						if ((!options.is360DayYear) || (additionalStep))
							break;
						additionalStep = true;

					}
					// Progress runs on a 0–1000 scale. For example, fileCounter 1, k 50, timeSteps
					// 100 and expectedFileCount 2 give 1000 * 50 / 200 = 250.
					setProgress(
							(int) ((1000. * fileCounter * k) / (timeSteps * expectedFileCount)),
							null);
					// The condition k < timeSteps skips reading in the flush-only final pass.
					for (int i = 0; ((i < options.cells.length)) && (k < timeSteps); i++) {	
						if (options.xySwitch) {
							indexArray[inv_p.permute(lonIndex)] = options.cells[i].y;
							indexArray[inv_p.permute(latIndex)] = options.cells[i].x;
						} else {
							indexArray[inv_p.permute(lonIndex)] = options.cells[i].x;
							indexArray[inv_p.permute(latIndex)] = options.cells[i].y;
						}
						indexArray[inv_p.permute(timeIndex)] = k;
						
						iterator.set(indexArray);
						double value = subset.getDouble(iterator);
						if (calcSum || calcAvg) {
							aggregatedData[i] += value;
						}
						if (calcMin) {
							aggregatedData[i] = Math.min(aggregatedData[i],
									value);
						}
						if (calcMax) {
							aggregatedData[i] = Math.max(aggregatedData[i],
									value);
						}
					}
					aggregatedSteps++;
				}

				dataWriter.close();
			} catch (Exception e) {
				setFailed("While I was reading the J2K data file an error occured! "
						+ e.toString());
				e.printStackTrace();
			}

			setProgress(1000, "finished!");
		}

	}

	/**
	 * Reads the entire main variable into memory after createNewCache. On failure it records the
	 * reason and returns false.
	 */
	private boolean readMainDataSet() {
		if (this.varMain == null) {
			setFailed("main data set was not provided. operation stopped");
			return false;
		}
		try {
			this.varMain.createNewCache();
			this.data = varMain.read();
		} catch (Exception e) {
			setFailed("Can't read main data set. operation stopped, because:"
					+ e.toString());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Entry i holds the image of i. invert searches in O(n^2), and removeIndex keeps a valid
	 * permutation when a dimension is sliced away.
	 */
	public class Permutation {
		private int[] permutation;

		public Permutation() {
		};

		public Permutation(int n) {
			permutation = new int[n];
			for (int i = 0; i < n; i++) {
				permutation[i] = i;
			}
		}

		public Permutation(int[] permutation) {
			this.permutation = permutation.clone();
		}

		public void set(int i, int j) {
			permutation[i] = j;
		}

		// this is a wrong name, it actually are the inverse
		public Object[] permute(Object[] array) {
			if (permutation.length != array.length)
				return null;
			Object[] permutedArray = array.clone();

			for (int i = 0; i < permutation.length; i++) {
				// Element i moves to position permutation[i]. readCoordinateSystem uses this to
				// reorder coordSystemDesc by slot.
				permutedArray[permutation[i]] = array[i];
			}
			return permutedArray;
		}

		public Permutation invert() {
			int inv[] = new int[permutation.length];

			for (int i = 0; i < inv.length; i++) {
				for (int j = 0; j < inv.length; j++) {
					if (permutation[j] == i) {
						inv[i] = j;
						break;
					}
				}
			}
			return new Permutation(inv);
		}

		/**
		 * Drops the entry at index and shifts every value above the removed value down by one. For
		 * [2,3,0,1] and index 1 the result is [2,0,1].
		 */
		public Permutation removeIndex(int index) {
			int[] new_permutation = new int[permutation.length - 1];
			int offset = 0;
			for (int i = 0; i < new_permutation.length; i++) {
				if (i == index)
					offset = 1;
				if (permutation[i + offset] < permutation[index])
					new_permutation[i] = permutation[i + offset];
				if (permutation[i + offset] > permutation[index])
					new_permutation[i] = permutation[i + offset] - 1;
			}
			return new Permutation(new_permutation);
		}

		/**
		 * A negative argument gives -1, and any other value is used directly as an array index.
		 */
		public int permute(int i) {
			if (i < 0)
				return -1;
			if (i > permutation.length)
				return -1;
			return permutation[i];
		}
	}

	@Override
	public boolean readCoordinateSystem() {
		// All four variables must be set. The message names the first missing one among latitude
		// and longitude, and otherwise reports the time data set.
		if ((varLat == null) || (varLon == null) || (varTime == null)
				|| (varMain == null)) {
			if (varLat == null) {
				setFailed("I didn't found any latitude data set, that's why I stopped this operation");
			} else if (varLon == null) {
				setFailed("I didn't found any longitude data set, that's why I stopped this operation");
			} else {
				setFailed("I didn't found any time data set, that's why I stopped this operation");
			}
			return false;
		}

		List<Dimension> dimList = varMain.getDimensions();
		Iterator<Dimension> dimIter = dimList.iterator();
		coordSystemDesc = new Dimension[dimList.size()];
		p = new Permutation(dimList.size());
		int freeIndex = 3;
		int currentIndex = 0;
		while (dimIter.hasNext()) {
			Dimension dim = dimIter.next();
			try {
				int index = varMain.findDimensionIndex(dim.getName());

				// The lat name, the other lat name, the lon name, the other lon name and the time
				// name are checked in that order. Any other dimension takes the next free slot,
				// starting at 3.
				if (dim.getName().equals(varLat.getShortName())) {
					p.set(index, latIndex);
				} else if ((varReLat != null) && (dim.getName().equals(varReLat))) {
					p.set(index, latIndex);
				} else if (dim.getName().equals(varLon.getShortName())) {
					p.set(index, lonIndex);
				} else if ((varReLon != null) && (dim.getName().equals(varReLon))) {
					p.set(index, lonIndex);
				} else if (dim.getName().equals(varTime.getShortName())) {
					p.set(index, timeIndex);
				} else {
					p.set(index, freeIndex);
					freeIndex++;
				}
			} catch (Exception e) {
				setFailed("Can't read dimension data set. operation stopped, because:"
						+ e.toString());
				e.printStackTrace();
				return false;
			}
			coordSystemDesc[currentIndex++] = dim;
		}
		// These descriptions take the form "shortName:description".
		latDesc = varLat.getShortName() + ":" + varLat.getDescription();
		lonDesc = varLon.getShortName() + ":" + varLon.getDescription();
		timeDesc = varTime.getShortName() + ":" + varTime.getDescription();

		try {
			timeArray = readTimeArray();
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(null,
					"An io-error occured during reading the netcdf dataset "
							+ ioe);
			return false;
		}
		// After this call coordSystemDesc is indexed by slot instead of by dimension position,
		// which the file naming in saveSubsets relies on.
		coordSystemDesc = (Dimension[]) p.permute(coordSystemDesc);
		try {
			// Builds the default raster with a fixed pair of transformer arguments. saveSubsets
			// uses it for the header when no transformer is configured.
			raster = readGrid(new ArbitraryRasterTransformer(
					ArbitraryRasterTransformer.ROTATED, ArbitraryRasterTransformer.NOTROTATED));
			return true;
		} catch (
				IOException ioe) {
			JOptionPane.showMessageDialog(null,
					"An io-error occured during reading the netcdf dataset "
							+ ioe);
			return false;
		}

	}

	@Override
	public double[][][] makeGrid(RasterTransformer transformer) {
		try {
			return raster = readGrid(transformer);
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(null,
					"An io-error occured during reading the netcdf dataset "
							+ ioe);
			return null;
		}
	}

	@Override
	public void setOptions(ConvertingOptions options) {
		this.options = options;
	}

	/**
	 * Steps run in order: coordinate system, output file check, reading the data, writing the
	 * subsets, then writing the selected polygons. An early return still resets working through
	 * the finally block.
	 */
	@Override
	public void execute() {
		try {
			working = true;
			if (!readCoordinateSystem()) {
				working = false;
				return;
			}
			if (options.outputFile == null) {
				// User aborted the output creation
				working = false;
				JOptionPane.showMessageDialog(null,
						"Select an output file!");
				return;
			}
			if (!readMainDataSet())
				return;

			// The first call starts with an expected file count of 1, and each extra dimension
			// multiplies it on the way down.
			saveSubsets(data, p, options.outputFile.getAbsolutePath(), 1);
			if (options.selectedFeatures != null && !options.selectedFeatures.isEmpty())
				writeSelectedPolys(options);
			// Dropping the reference releases the in-memory data between runs.
			data = null; // helps the garbage collector afterwards
			System.gc();
			
		} catch (Throwable t) { // also OutOfMemoryError
			JOptionPane.showMessageDialog(null,
					"An error occured, because:" + t.toString());
			t.printStackTrace();
		} finally {
			working = false;
		}
	}
}
