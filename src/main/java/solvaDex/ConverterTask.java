/*
 * Base for converters that turn NetCDF grids into station time series; subclasses supply execute,
 * readCoordinateSystem and the one-argument makeGrid, and reuse the helpers here. setOptions must
 * run before buildHeader or createCoordinateTransformer, because both read the shared
 * ConvertingOptions. createCoordinateTransformer also stores the target CRS whose name buildHeader
 * writes into the header. Progress lives in one mutable Progress object that setProgress and
 * setFailed change in place and push synchronously to every registered listener. The date helpers
 * map elapsed time onto 360- and 365-day calendars and snap timestamps to aggregation boundaries,
 * and writeSelectedPolys saves a feature selection as a shapefile.
 */
package solvaDex;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import solvaDex.gis.RasterTransformer;

import org.geotools.data.FeatureStore;
import org.geotools.data.Transaction;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.FeatureCollection;
import org.geotools.referencing.CRS;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

import ucar.nc2.Variable;

/**
 * Abstract class for NetCDF converting
 *
 */
public abstract class ConverterTask {
    
    // date formatters
    protected SimpleDateFormat dateTimeFormat=
            new SimpleDateFormat("yyyy-MM-dd HH:mm")
    {
	{setTimeZone(TimeZone.getTimeZone("GMT"));}
    };
    /**
     * Each formatter pins itself to GMT through an instance initializer in an anonymous subclass,
     * so formatting does not depend on the JVM's default zone.
     */
    protected SimpleDateFormat dateFormat=
                    new SimpleDateFormat("yyyy-MM-dd")
    {
	{setTimeZone(TimeZone.getTimeZone("GMT"));}
    };
    protected SimpleDateFormat underscoreDateTimeFormat=
                    new SimpleDateFormat("yyyy-MM-dd_HH:mm")
    {
	{setTimeZone(TimeZone.getTimeZone("GMT"));}
    };
    protected SimpleDateFormat dateHourFormat=
                    new SimpleDateFormat("yyyyMMddHH")
    {
	{setTimeZone(TimeZone.getTimeZone("GMT"));}
    };
    
    /**
     * Compared against Calendar field constants in from365DayYear; the default 0 matches none of
     * HOUR, MINUTE or SECOND, so timesteps are then treated as days.
     */
    protected int timeUnit = 0; 
    
    /**
     * Returned unchanged by getLatitudeDesc, getLongitudeDesc and getTimeDesc.
     */
    protected String latDesc, lonDesc, timeDesc;
        /**
     * coordinate transformation kinds
     */
    public static final int
	    TRANSFORM_IDENTITY= 0,
	    TRANSFORM_BRAHMA  = 1,
	    TRANSFORM_DANUBE  = 2;
    /**
     * time step aggregations
     */
    public static final int
        AGGREGATE_ORIGINAL= 0,
	AGGREGATE_HOURLY  = 1,
	AGGREGATE_DAILY   = 2,
	AGGREGATE_WEEKLY  = 3,
	AGGREGATE_MONTHLY = 4,
	AGGREGATE_YEARLY  = 5;
    /**
     * aggregation modes
     */
    public static final int
    	AGGREGATE_SUM=  0,
	AGGREGATE_AVG=  1,
	AGGREGATE_MIN=  2,
	AGGREGATE_MAX=  3;
    
    /** 
     * unit conversion parameter
     */
    public static final int
            UNITCONV_NONE     = 0,
            UNITCONV_SEC_TU   = 1,
            UNITCONV_K_DEG    = 2,
            UNITCONV_SEC_HRS  = 3;
    
    /**
     * One instance is mutated in place and passed to listeners as both the old and the new value
     * of a "progress" event.
     */
    public static class Progress
    {
        boolean isFailed= false;
        String message= "";
        /**
         * setFailed resets this to 0.
         */
        double progress= 0.;
        Progress()
        {
            
        }
    }
    
    /**
     * Options for converting NetCDF to time-series
     */
    public static class ConvertingOptions
    {
	/**
	 * Option bag read by buildHeader, createCoordinateTransformer and writeSelectedPolys; the
	 * projection names must be codes CRS.decode accepts, or the transformer lookup fails.
	 */
	public boolean appendMode= false;
	public String datasetName= "dataset";	
	public File transformationFile= null;
	public RasterTransformer transformer= null;
        public String dstProjName = null;
        public String srcProjName = null;
	public int aggregationTime= AGGREGATE_ORIGINAL;
	public int aggregationMode= AGGREGATE_SUM;
        /**
         * Takes one of the UNITCONV_ constants; buildHeader turns each into a note appended to the
         * unit string.
         */
        public int unitConvMode = UNITCONV_NONE;
        /**
         * Each Point is a grid index pair: x selects the latitude row and y the longitude column
         * of the grid passed to buildHeader.
         */
        Point[] cells = null;
        public File outputFile;
        public boolean is360DayYear;
        public boolean is365DayYear;
       
        /** netcdf file names */
        public String fileNames;
        /**
         * Output path for writeSelectedPolys, which writes selectedFeatures there.
         */
        public String shapeFileName;
        public FeatureCollection selectedFeatures;
        public boolean xySwitch = false;
    }
    
    /**
     * Shared by setProgress and setFailed, so listeners always receive this same object.
     */
    Progress currentProgress= new Progress();
    protected ConvertingOptions options;
    private CoordinateReferenceSystem targetCRS ;
    public abstract void execute();
    public void setOptions(ConvertingOptions options)
    {
	this.options= options;
    }
    
    /**
     * Creates a shapefile with the schema of the selected features, forces its CRS to EPSG:4326,
     * then adds every feature and commits. If the CRS code cannot be decoded, the error is logged
     * and the file is still written without the forced CRS. URL and I/O failures propagate to the
     * caller.
     */
    public void writeSelectedPolys(ConvertingOptions opt) throws MalformedURLException, IOException
    {
        String path = opt.shapeFileName;
        FeatureCollection sel_features = opt.selectedFeatures;
        
        File newFile = new File(path);
       
        URL targetURL = newFile.toURI().toURL();
        ShapefileDataStore newShapefileDataStore = new ShapefileDataStore(targetURL);

        // The schema must exist before getFeatureSource can return a store that accepts features.
        newShapefileDataStore.createSchema((SimpleFeatureType)sel_features.getSchema());
        try {
            newShapefileDataStore.forceSchemaCRS(CRS.decode("EPSG:4326"));
        } catch (FactoryException ex)
        {
            Logger.getLogger(ConverterTask.class.getName()).log(Level.SEVERE, null, ex);
        }
        FeatureStore newFeatureStore = (FeatureStore) newShapefileDataStore.getFeatureSource();

        // The commit and close act on whatever transaction the store reports, so the added
        // features are only persisted once commit returns.
        Transaction t = newFeatureStore.getTransaction();
        newFeatureStore.addFeatures(sel_features);
        t.commit();
        t.close();
    }
    
    /**
     * Builds a [lat][lon][2] array whose cell (i, j) starts as (axis_lat[i], axis_lon[j]) and is
     * then replaced by the array the transformer returns. Empty axes give an empty grid, and the
     * transformer must not be null unless an axis is empty.
     */
    public double[][][] makeGrid(double[] axis_lat, double[] axis_lon, RasterTransformer transformer)
    {
        double[][][] result= new double[axis_lat.length][axis_lon.length][2];

        for (int i= 0; i < axis_lat.length; i++)
        {
            for (int j= 0; j < axis_lon.length; j++)
            {
                result[i][j][0]= axis_lat[i];
                result[i][j][1]= axis_lon[j];
                // The transformer's result array replaces the pair, so whatever length it returns
                // is what the cell holds.
                result[i][j]= transformer.transform(result[i][j]);
            }
        }
        return result;
    }
    
    ArrayList<PropertyChangeListener> listeners= new ArrayList<PropertyChangeListener>();
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        listeners.add(listener);
    }
    /**
     * Builds one event and calls each listener in registration order on the caller's thread.
     * Because listeners are invoked directly, an event with equal old and new values is still
     * delivered.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
    {
        PropertyChangeEvent evt= new PropertyChangeEvent(this, propertyName, oldValue, newValue);
        for (PropertyChangeListener listener : listeners)
        {
            listener.propertyChange(evt);
        }
    }
    /**
     * A null msg keeps the previous message, so callers can update only the fraction.
     */
    protected void setProgress(double progress, String msg)
    {
        currentProgress.progress= progress;
        currentProgress.isFailed= false;
        if (msg != null)
            currentProgress.message= msg;
        
        firePropertyChange("progress", currentProgress, currentProgress);
    }
    /**
     * Marks the run as failed, zeroes the fraction and replaces the message, then notifies
     * listeners like setProgress.
     */
    protected void setFailed(String msg)
    {
        currentProgress.progress= 0.;
        currentProgress.isFailed= true;
        currentProgress.message= msg;
        
        firePropertyChange("progress", currentProgress, currentProgress);
    }

    /**
     * Decodes the source and destination CRS from the options and returns the transform between
     * them. Any exception, including one caused by a missing code, shows a dialog and yields null.
     * On success targetCRS is stored as a side effect, which buildHeader relies on.
     */
    MathTransform createCoordinateTransformer()
    {
        
        try
       {  
            this.targetCRS = CRS.decode(options.dstProjName);
            CoordinateReferenceSystem sourceCRS = CRS.decode(options.srcProjName);

            return CRS.findMathTransform(sourceCRS,this.targetCRS);
        } 
        catch (Exception e) 
        {
            JOptionPane.showMessageDialog(null,"cannot find a valid coordinate transformation");
            return null;
        }
    }
    
    /**
     * Adds an amount that may not fit in an int by moving the excess to a coarser field. For
     * example, MILLISECOND with 5,000,000,000 becomes a recursive add of 5,000,000 SECOND plus 0
     * milliseconds. Fields with no coarser step get Integer.MAX_VALUE added repeatedly until the
     * rest fits.
     */
    void largeValueCalendarAdd(GregorianCalendar calendar, int field, long lAmount)
    {
        // Amounts below Integer.MAX_VALUE, negative ones included, go straight to Calendar.add. An
        // amount exactly equal to MAX_VALUE takes the splitting path.
        if (lAmount < Integer.MAX_VALUE)
            calendar.add(field, (int)lAmount);
        else
        {
            if (field == Calendar.MILLISECOND)
            {
                largeValueCalendarAdd(calendar, Calendar.SECOND, lAmount / 1000);
                calendar.add(Calendar.MILLISECOND, (int)(lAmount % 1000));
            }
            else if (field == Calendar.SECOND)
            {
                largeValueCalendarAdd(calendar, Calendar.MINUTE, lAmount / 60);
                calendar.add(Calendar.SECOND, (int)(lAmount % 60));
            }
            else if (field == Calendar.MINUTE)
            {
                largeValueCalendarAdd(calendar, Calendar.HOUR, lAmount / 60);
                calendar.add(Calendar.MINUTE, (int)(lAmount % 60));
            }
            else if (field == Calendar.HOUR)
            {
                // Hours roll into DAY_OF_YEAR, which reaches the final branch if the day count is
                // still too large.
                largeValueCalendarAdd(calendar, Calendar.DAY_OF_YEAR, lAmount / 24);
                calendar.add(Calendar.HOUR, (int)(lAmount % 24));
            }
            else
            {
                calendar.add(field, Integer.MAX_VALUE);
                largeValueCalendarAdd(calendar, field, lAmount - Integer.MAX_VALUE);
            }
        }
    }
 
    abstract boolean readCoordinateSystem();
    abstract double[][][] makeGrid(RasterTransformer transformer);

    /**
     * The "0000" and "00" patterns zero-pad, so year 7 prints as 0007 and month 2 as 02.
     */
    DecimalFormat formatYear = new DecimalFormat("0000");
    DecimalFormat formatMonth = new DecimalFormat("00");
    DecimalFormat formatDay = new DecimalFormat("00");
    /**
     * "HH" is the 24-hour clock field, so 13:00 prints as 13:00. The formatter is pinned to GMT
     * like the ones above.
     */
    SimpleDateFormat timeFormat =new SimpleDateFormat("HH:mm")
    {
        {setTimeZone(TimeZone.getTimeZone("GMT"));}
    };
    
    /**
     * Counts whole days from startDate to originalDate and lays them onto 30-day months and
     * 360-day years counted from the start year. For example, 400 days from a start in 2000 gives
     * year 2001, month 40/30+1 = 2 and day 400%30+1 = 11, so "2001-02-11" followed by the GMT
     * clock time of originalDate.
     */
    protected String to360DayYear(GregorianCalendar originalDate, Date startDate)
    {        
        long diff = originalDate.getTimeInMillis() - startDate.getTime();
        // Integer division truncates, so a partial day is dropped.
        diff /= 1000*3600*24;
        
        GregorianCalendar startCalendar = new GregorianCalendar();
        startCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        startCalendar.setTime(startDate);
                
        long years = diff/360L + startCalendar.get(Calendar.YEAR);
        long month = (diff%360L)/30L +1L;
        long day = (diff%30L) + 1L;
        return formatYear.format(years) + "-" + formatMonth.format(month) + "-" + formatDay.format(day) + " " + timeFormat.format(originalDate.getTime());
    }
     /**
      * Same day count as to360DayYear, but months follow the non-leap cumulative day table. For
      * example, 400 days gives remainder 35, which lies between 31 and 59, so month index 1 and
      * day 35-31+1 = 5: "YYYY-02-05" with YYYY one past the start year.
      */
     protected String to365DayYear(GregorianCalendar originalDate, Date startDate)
     {        
        long diff = originalDate.getTimeInMillis() - startDate.getTime();
        diff /= 1000*3600*24;
        
        GregorianCalendar startCalendar = new GregorianCalendar();
        startCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        startCalendar.setTime(startDate);
                
        long years = diff/365L + startCalendar.get(Calendar.YEAR);
        long [] startday = {0,31,59,90,120,151,181,212,243,273,304,334,365};
        int month = 0;
        // The table ends with 365 and the remainder is always below 365, so the scan stops by
        // index 11 at the latest.
        while (startday[month+1] <= diff%365)
            month++;
        
        long day = diff%365 - startday[month] + 1L;
        return formatYear.format(years) + "-" + formatMonth.format(month + 1) + "-" + formatDay.format(day) + " " + timeFormat.format(originalDate.getTime());
     }
     /**
      * Splits timesteps, read as days, into 360-day years and 30-day months, offset by the start's
      * year, zero-based month and day of month. The result is built at 12:00 in the JVM's default
      * zone. For example, 400 steps from 2000-01-01 gives year 2001, month 1 and day 11, which is
      * February 11, 2001 at noon.
      */
     protected Calendar from360DayYear(long timesteps, Date startDate)
    {
        GregorianCalendar startCalendar = new GregorianCalendar();
        startCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        startCalendar.setTime(startDate);
        long years = timesteps/360L + startCalendar.get(Calendar.YEAR);
        long month = (timesteps%360L)/30L + startCalendar.get(Calendar.MONTH);
        long day = (timesteps%30L) + startCalendar.get(Calendar.DAY_OF_MONTH);
        // Setting the fields first lets getActualMaximum below measure the month the computed
        // fields point at.
        startCalendar.set((int) years,(int)month,(int)day);
        
        if(day > startCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)){ day -= startCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);month++;}
        if(month > startCalendar.getActualMaximum(Calendar.MONTH)){ month -= startCalendar.getActualMaximum(Calendar.MONTH)+1; years++;}
        
        return new GregorianCalendar((int)years, (int)month, (int)day, 12, 0);
    } 
    /**
     * Converts timesteps to days when timeUnit is hours, minutes or seconds, then maps them onto a
     * 365-day year using the same month table as to365DayYear. For example, 9600 hourly steps from
     * 2000-01-01 give 400 days, remainder 35, month index 1 and day 35-31+1 = 5, which is February
     * 5, 2001 at 12:00.
     */
    protected Calendar from365DayYear(long timesteps, Date startDate)
    {
        GregorianCalendar startCalendar = new GregorianCalendar();
        startCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        startCalendar.setTime(startDate);
        
        switch(timeUnit)
        {
            case (Calendar.HOUR): timesteps = timesteps/24L; break;
            case (Calendar.MINUTE): timesteps = timesteps/1440L; break;
            case (Calendar.SECOND) : timesteps = timesteps/86400L; break;
            default: break;
        }
        long years = timesteps/365L + startCalendar.get(Calendar.YEAR);
        long [] startday = {0,31,59,90,120,151,181,212,243,273,304,334,365};
        int month = 0;
        while (timesteps%365 >= startday[month+1])
        {
            month++;
        }
        long day = (timesteps)%365 - startday[month] + startCalendar.get(Calendar.DAY_OF_MONTH);
        month += startCalendar.get(Calendar.MONTH);
        startCalendar.set((int) years,month,(int)day);
        
        if(day > startCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)){ day -= startCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);month++;}
        if(month > startCalendar.getActualMaximum(Calendar.MONTH)){ month -= startCalendar.getActualMaximum(Calendar.MONTH)+1; years++;}
        
        return new GregorianCalendar((int)years, month, (int)day, 12, 0);
    }
    /**
     * Assembles the text header: the target CRS name, the input files, the variable with its unit
     * note, the missing-data marker -9999, the start and end dates, the time resolution, then one
     * tab-separated column per cell for name, ID, elevation, x, y and data column. The opening
     * transformer call runs first because the header's first line reads targetCRS, which that call
     * sets.
     */
    String buildHeader(double[][][] grid, Date startTime, Date endTime, Point[] cells, int aggregationTime, Variable var, int unitConvMode, String fileNames)
    {
        /** create coordinate transformer; this also sets the target CRS */

        if (createCoordinateTransformer() == null)
            throw new IllegalArgumentException("cannot find a valid coordinate transformation from "
                    + options.srcProjName + " to " + options.dstProjName);

       // build header now
        String header= "#Extracted from NetCDF by NetCDFTool version 2.1; station coordinates are given in: " + this.targetCRS.getName() + "\n";
        header+= "#Input file(s): " + fileNames + "\n";

        String unitConv = "";
        switch(unitConvMode)
        {
            case (UNITCONV_NONE): unitConv = ""; break;
            case (UNITCONV_SEC_TU): unitConv = "(converted s -> time step)"; break;
            case (UNITCONV_K_DEG): unitConv = "(converted K -> \u00b0C)"; break;
            case (UNITCONV_SEC_HRS): unitConv = "(converted s -> h)"; break;
        }
        
        header+=     "@dataValueAttribs\n" + var.getFullName() + "\t0.0\t0.0\t" + var.getUnitsString() + " " + unitConv + "\n";
        header+=      "@dataSetAttribs\n"
                + "missingDataVal\t-9999\n";
       
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        // correct last date
        if (startTime != null)
        {
            //final time doesn't belong to the current interval - correct it
            calendar.setTime(startTime);
            // Start and end are both snapped to the boundary of options.aggregationTime, so the
            // header shows the same anchor, for example noon for daily data.
            roundCalendar(calendar, options.aggregationTime);
            header+= "dataStart\t"+dateTimeFormat.format(calendar.getTime()) + "\n"; //startTime
            //do the same for the end date
            //final time doesn't belong to the current interval - correct it
            calendar.setTime(endTime);
            roundCalendar(calendar, options.aggregationTime);
            header+= "dataEnd\t"+dateTimeFormat.format(calendar.getTime()) + "\n"; //endTime
        }
        else
        {
            // Without a start time both values are concatenated unformatted.
            header+= "dataStart\t"+startTime + "\n"; //startTime
            header+= "dataEnd\t"+endTime + "\n"; //endTime
        }
        String tres;
        
        // Hourly maps to h, daily to d and monthly to m; every other value yields y.
        if (options.aggregationTime == AGGREGATE_HOURLY)
            tres = "h";
        else if ((options.aggregationTime == AGGREGATE_DAILY))
            tres = "d";
        else if (options.aggregationTime == AGGREGATE_MONTHLY)
            tres = "m";
        else
            tres = "y";
                
        header+= "tres\t"+tres+"\n";
        header+= "@statAttribVal\n";

        // Each row starts with its label and two tabs, and cells are appended in order. With two
        // cells the name row reads "name", two tabs, "station_1", a tab, then "station_2".
        String strStation= "name\t\t";
        String strID     = "ID\t\t";
        String strElevation="elevation\t\t";
        String strX= "x\t\t";
        String strY= "y\t\t";
        String strDataColumn="datacolumn\t\t";

        for (int i= 0; i < cells.length; i++)
        {
            int ii = cells[i].x;
            int jj = cells[i].y;
            
            strStation+=  "station_" + (i + 1);
            strID+=i+1;
	    strElevation+="0.0";
            
            // transform the grid coordinates into the target CRS
            
            double[] src = grid[ii][jj];
            // If the transform fails, dest keeps its initial NaN, NaN, and those values are
            // written as the station's x and y.
            double[] dest = { Double.NaN, Double.NaN };
            try 
            {
                // A new transform is looked up for every cell; a null result makes the transform
                // call throw, and that is caught below.
                MathTransform crsTransformer = createCoordinateTransformer();
                crsTransformer.transform(src, 0, dest, 0, 1);
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            
            strX+= dest[0];
            strY+= dest[1]; 
              
            strDataColumn+= (i+1);
            // The separator is skipped after the last cell, so no row ends with a trailing tab.
            if (i != cells.length - 1)
            {
                strStation+=  "\t";
                strID+= "\t" ;
	        strElevation+= "\t";
                strY+= "\t";
                strX+= "\t";
                strDataColumn+= "\t";
            }
            
        }
        header+= strStation+"\n";
        header+= strID+"\n";
        header+= strElevation+"\n";
        header+= strX+"\n";
        header+= strY+"\n";
        header+= strDataColumn+"\n";
        header+= "@dataVal";
        return header;
    }
    
    protected SimpleDateFormat getRoundedFormat(int mode)
    {
        SimpleDateFormat sdf = null;
        switch(mode)
        {
            case AGGREGATE_ORIGINAL:
                sdf = new SimpleDateFormat("yyyy-MM-dd\tHH:mm");
            case AGGREGATE_HOURLY:
                sdf = new SimpleDateFormat("yyyy-MM-dd\tHH:00");
            case AGGREGATE_DAILY:
                sdf = new SimpleDateFormat("yyyy-MM-dd");
            case AGGREGATE_WEEKLY:
                sdf =new SimpleDateFormat("yyyy-ww");
            case AGGREGATE_MONTHLY:
                sdf =new SimpleDateFormat("yyyy-MM");
            case AGGREGATE_YEARLY:
                sdf =new SimpleDateFormat("yyyy");
        }
        sdf = new SimpleDateFormat("yyyy-MM-dd\tHH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf;
    }
    
    /**
     * rounds calendar object depending on aggregation time
     * 
     * @param calendar	    calendar to round
     * @param mode	    aggregation time signature
     */
    protected void roundCalendar(GregorianCalendar calendar, int mode)
    {
        switch(mode)
        {
            case AGGREGATE_HOURLY :
                //set minutes to 59, seconds and milliseconds to zero
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                break;
            case AGGREGATE_DAILY :
                //set hours to noon, minutes, seconds and ms to zero
                calendar.set(Calendar.HOUR_OF_DAY,12);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                break;
            case AGGREGATE_WEEKLY:
                //set time to noon
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                //go to the starting day of the week
                calendar.set(Calendar.DAY_OF_WEEK, 1);
                //do the same as for day aggregation
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                break;
            case AGGREGATE_MONTHLY:
                //set time to last day of the month
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                // getActualMaximum follows the calendar's current month, so February gives 28 or
                // 29.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                break;
            case AGGREGATE_YEARLY:
                //set time to 31.12.
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                // Gives 365 or 366 depending on whether the calendar's year is a leap year,
                // landing on December 31.
                calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                break;
        }
    }
    
    String getLatitudeDesc()
    {
        return latDesc;
    }
    
    String getLongitudeDesc()
    {
        return lonDesc;
    }
    
    String getTimeDesc()
    {
        return timeDesc;
    }
}
