/*
 * Connects a Swing viewer to NetCDF conversion tasks and also offers a command-line entry point.
 * In the interactive path, setInputFile opens a file, fills the viewer's variable table and combo
 * boxes, and stores a new NetCDFConverterTask in the shared task field. updateDataset and
 * reMapingSelected later push the user's choices into that task and ask it for a grid to draw, and
 * startConversion copies the viewer's settings into options and runs the task. A recent-file list
 * of up to ten paths is loaded from files.lst at construction and rewritten whenever a shape file
 * is set. main parses options and positional arguments, reads a semicolon-separated cell file, and
 * converts each source file in sorted order, appending to the output after the first file that
 * opens.
 */
package solvaDex;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import solvaDex.gis.RasterTransformer;
import solvaDex.gis.ShapeFileViewer;

import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.util.CancelTask;

public class DatasetController extends JPanel{
  static final String VERSION_STRING = "2.0";
  /**
   * File opened by the latest setInputFile call; each call replaces it.
   */
  private NetcdfFile ds;
  String shapeFile = null;
  /**
   * Null until setInputFile opens a file, and replaced on every later open. startConversion calls
   * it without a type check, so setInputFile must have succeeded before a conversion starts.
   */
  ConverterTask task = null;
  Variable class_from;

  File outputFile = null, selectedInputFile = null;
  String netcdfAttr[] = {"dataType",
      "description",
      "dimensions",
      "name",
      "shape",
      "units"};
  String netcdfAttrData[][] = new String[][] {};
  String fileTyps[] = {"netcdf"};
  int currentFileIndex = 0;
  /**
   * Caps the recent-file list and fixes the keys used in files.lst, "0" through "9".
   */
  final int maxRecentFiles = 10;
  /**
   * Shared by readRecentFileList, addFileToRecentFileList and saveRecentFileList. It is first
   * assigned by the constructor's read, which the other two rely on.
   */
  DefaultListModel recentFileListModel = null;
  DatasetViewer viewer = null;

/**
 * Combo box entry for a NetCDF variable; toString makes the combo show the short name.
 * updateDataset tells these entries apart from the empty-string placeholder by type.
 */
private class VariableWrapper {
  Variable v;

  VariableWrapper(Variable v) {
    this.v = v;
  }

  Variable getVariable() {
    return v;
  }

  public String toString() {
    return v.getShortName();
  }
}

 /**
  * The recent list is read here, before any shape file can be set, because adding and saving need
  * the model to exist.
  */
 public DatasetController(DatasetViewer viewer) {
   this.viewer = viewer;
   viewer.setRecentFileList(readRecentFileList());
}

  /**
   * Absent keys are skipped, so gaps in files.lst close up in the model; since i stays below
   * maxRecentFiles, i % maxRecentFiles is just i.
   */
  private DefaultListModel readRecentFileList() {
    Properties recentFiles = new Properties();
    try {
      // A missing or unreadable files.lst leaves the properties empty, giving an empty list rather
      // than an error.
      recentFiles.load(new FileReader("files.lst"));
    }
    catch (IOException ioe) {
    }

    DefaultListModel model = new DefaultListModel();
    currentFileIndex = 0;

    for (int i = 0; i < maxRecentFiles; i++) {
      String file = recentFiles.getProperty(Integer.toString(i % maxRecentFiles));
      if (file != null) {
        model.addElement(file);
      }
    }
    return recentFileListModel = model;
  }

  private void swap(DefaultListModel model, int i, int j) {
    if (i == j) {
      return;
    }
    Object o = model.get(i);
    model.set(i, model.get(j));
    model.set(j, o);
  }

  /**
   * Keeps the newest path at index 0. A path already present swaps places with the head: [a,b,c]
   * plus c gives [c,b,a]. A new path with room is appended and bubbled to the front: [a,b,c] plus
   * d gives [d,a,b,c]. When full, the loop rotates the last entry to the front, and that entry is
   * then overwritten, so the oldest path is dropped.
   */
  private void addFileToRecentFileList(String file) {
    boolean canAdd;
    if (recentFileListModel.contains(file)) {
      int index = recentFileListModel.indexOf(file);
      swap(recentFileListModel, 0, index);
    }
    else {
      if (canAdd = (recentFileListModel.size() < maxRecentFiles)) {
        recentFileListModel.addElement(file);
      }

      for (int i = recentFileListModel.size() - 1; i > 0; i--) {
        swap(recentFileListModel, i, i - 1);
      }
      if (!canAdd) {
        recentFileListModel.set(0, file);
      }

    }

    // The model only grows when it is below the cap, so this branch is not reached through this
    // method.
    if (recentFileListModel.size() > maxRecentFiles) {
      System.out.println("error");
    }
  }

  /**
   * Keys are renumbered consecutively from 0, skipping null entries, and files.lst is overwritten
   * each time. A write failure is only printed.
   */
  private void saveRecentFileList() {
    Properties recentFiles = new Properties();
    int c = 0;
    for (int i = 0; i < recentFileListModel.size(); i++) {
      if (recentFileListModel.get(i) != null) {

        recentFiles.setProperty(Integer.toString(c),
                                recentFileListModel.get(i).toString());
        c++;
      }
    }

    try {

      recentFiles.store(new FileWriter("files.lst", false),
                        "recent file list");

    }
    catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  /**
   * updateDataset only queues its work on the event thread, so the grid refresh runs after the
   * path has been recorded and saved.
   */
  public void setShapeFile(File file) {
    viewer.setShapeFile(file);
    updateDataset();
    shapeFile = file.getAbsolutePath();
    addFileToRecentFileList(shapeFile);
    saveRecentFileList();
  }

  /**
   * Writes one "x;y" line per selected cell, the same format readRasterCellFile parses.
   */
  public void exportSelectedCells(ShapeFileViewer gisPanel, File outputFile) throws IOException {

    BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
    Point[] cells = gisPanel.getSelectedCells();
    for (int i = 0; i < cells.length; i++) {
      writer.write(cells[i].x + ";" + cells[i].y + "\n");
    }
    writer.close();
  }

  /**
   * Needs a prior successful setInputFile, since it reads selectedInputFile and uses task
   * directly. Each viewer setting is copied into a fresh options object at call time.
   */
  public void startConversion() {
    ConverterTask.ConvertingOptions opt = new ConverterTask.ConvertingOptions();
    opt.aggregationMode = viewer.getAggregationMode();
    opt.unitConvMode = viewer.getUnitConvMode();
    opt.transformer = viewer.getSelectedTransformer();
    opt.aggregationTime = viewer.getAggregationTimePeriod();
    opt.cells = viewer.getSelectedCells();
    opt.outputFile = outputFile;
    opt.dstProjName = viewer.getDstProjectionName();
    opt.srcProjName = viewer.getSrcProjectionName();
    opt.is360DayYear = viewer.is360DayYearSelected();
    opt.is365DayYear = viewer.is365DayYearSelected();
    opt.shapeFileName = viewer.getShapeFileName();
    opt.selectedFeatures = viewer.getSelectedFeatures();
    opt.xySwitch = viewer.getXYSwitch();
    // Only the bare name of the single chosen file is passed, whereas main joins the names of all
    // source files with ';'.
    opt.fileNames = selectedInputFile.getName();

    task.setOptions(opt);
    // Only Progress values are forwarded to the viewer; any other property change is ignored.
    task.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getNewValue() instanceof ConverterTask.Progress) {
          ConverterTask.Progress progress = (
              ConverterTask.Progress) evt.getNewValue();
          viewer.setProgress(progress);
        }
      }
    });
    try {
      // invokeLater returns at once, so this catch only covers the scheduling, not failures inside
      // execute.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          task.execute();
        }
      });

    }
    catch (Exception ie) {
      ie.printStackTrace();
    }
  }
  /**
   * Result flag shared by readyToConvert and setInputFile. Each writes it from a Runnable run
   * synchronously, so the value read just after is current.
   */
  private boolean state = false;

  /**
   * If task is not a NetCDFConverterTask, state is left as the last call set it, and that value is
   * returned.
   */
  public boolean readyToConvert() {
    try {
      new Runnable() {
        public void run() {
          if (task instanceof NetCDFConverterTask) {
            NetCDFConverterTask ndfTask = (NetCDFConverterTask) task;
            state = ndfTask.readyToConvert();
          }
        }
      }.run();
    }
    catch (Exception ie) {
      ie.printStackTrace();
    }

    // The check runs at once on the caller's thread, so this returns its result.
    return state;
  }

  public void setOutputFile(File f) {
    outputFile = f;
  }

  /**
   * Returns true once the file is opened and the viewer and task are rebuilt. On a failed open,
   * selectedInputFile is still replaced, but the viewer and task keep their previous contents.
   */
  public boolean setInputFile(final File f) {
    selectedInputFile = f;

    try {
      new Runnable() {
        public void run() {
          // With addCoords false, openNetCDFFile uses acquireFile, which reads the file without
          // coordinate-system enhancement.
          ds = openNetCDFFile(f.getAbsolutePath(), false, null);
            if (ds == null) {
              state = false;
              return;
            }
          // list all variables of the file with their attributes
          DefaultTableModel model = new DefaultTableModel(0, 6);

          List<Variable> varList = ds.getVariables();

          for (int i = 0; i != varList.size(); i++) {
            String attrData[] = new String[6];

            // Columns are filled in the same order as netcdfAttr; the "shape" column gets the
            // variable's ranges.
            attrData[0] = varList.get(i).getDataType().toString();
            attrData[1] = varList.get(i).getDescription();
            attrData[2] = varList.get(i).getDimensions().toString();
            attrData[3] = varList.get(i).getShortName();
            attrData[4] = varList.get(i).getRanges().toString();
            attrData[5] = varList.get(i).getUnitsString();

            model.addRow(attrData);
          }

          model.setColumnIdentifiers(netcdfAttr);

          DefaultComboBoxModel mainVarList = new DefaultComboBoxModel();
          DefaultComboBoxModel latVarList = new DefaultComboBoxModel();
          DefaultComboBoxModel lonVarList = new DefaultComboBoxModel();
          DefaultComboBoxModel relatVarList = new DefaultComboBoxModel();
          DefaultComboBoxModel relonVarList = new DefaultComboBoxModel();
          DefaultComboBoxModel timeVarList = new DefaultComboBoxModel();

          // The leading empty string is the "nothing selected" entry that updateDataset checks for
          // before touching the task.
          mainVarList.addElement("");
          latVarList.addElement("");
          relatVarList.addElement("");
          relonVarList.addElement("");
          lonVarList.addElement("");
          timeVarList.addElement("");

          // Only the main, lat, lon and time combos get variables. The re-lat and re-lon combos
          // keep just the placeholder until conversionDatasetSelected fills them with dimension
          // names.
          for (int i = 0; i != varList.size(); i++) {
            mainVarList.addElement(new VariableWrapper(varList.get(i)));
            latVarList.addElement(new VariableWrapper(varList.get(i)));
            lonVarList.addElement(new VariableWrapper(varList.get(i)));
            timeVarList.addElement(new VariableWrapper(varList.get(i)));
          }

          viewer.setNetCDFVarTableModel(model);
          viewer.setConversionVariables(mainVarList);
          viewer.setLatDimensionVariables(latVarList);
          viewer.setLonDimensionVariables(lonVarList);
          viewer.setReLatDimensionVariables(relatVarList);
          viewer.setReLonDimensionVariables(relonVarList);
          viewer.setTimeDimensionVariables(timeVarList);
          // The task must exist before updateDataset is queued, because updateDataset does nothing
          // unless task is a NetCDFConverterTask.
          task = new NetCDFConverterTask(ds);

          // This only queues the refresh, so initVarCombos runs before the task receives any
          // variables.
          updateDataset();
          viewer.initVarCombos();
            state = true;
        }// run

      }.run();

    }
    catch (Exception ie) {
      ie.printStackTrace();
    }
    // The runnable above has run on the caller's thread, so the value returned is the outcome of
    // opening f.
    return state;
  }

  /**
   * The selected conversion entry must be a VariableWrapper; the empty placeholder would fail the
   * cast. Both re-lat and re-lon combos receive the same list of that variable's dimension names,
   * as plain strings.
   */
  public void conversionDatasetSelected() {
    Variable convVar = ( (VariableWrapper)viewer.getSelectedConversionVariable()).getVariable();
    DefaultComboBoxModel relatVarList = new DefaultComboBoxModel();
    DefaultComboBoxModel relonVarList = new DefaultComboBoxModel();

    for (Dimension d : convVar.getDimensions()) {
      relatVarList.addElement(d.getName());
      relonVarList.addElement(d.getName());
    }
    viewer.setReLatDimensionVariables(relatVarList);
    viewer.setReLonDimensionVariables(relonVarList);
  }

  /**
   * Names from the re-lat and re-lon combos go to the task at once, but the coordinate read and
   * grid build run later on the event thread. A null grid leaves the current raster unchanged.
   */
  public void reMapingSelected() {
    String relatVar=(String) viewer.getSelectedReLatVariable();
    String relonVar=(String) viewer.getSelectedReLonVariable();
    if(relatVar!=null&&relonVar!=null&&task instanceof NetCDFConverterTask){
      NetCDFConverterTask ndfTask=(NetCDFConverterTask)task;
      ndfTask.setReLatDataset(relatVar);
      ndfTask.setReLonDataset(relonVar);
      try {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            task.readCoordinateSystem();
            RasterTransformer transformer = viewer.getSelectedTransformer();
            double[][][] grid = task.makeGrid(transformer);
            if (grid != null) {
              viewer.setRaster(grid);
            }
          }

        });

      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Runs on the event thread only after all four combos hold variables rather than the
   * placeholder. All four datasets are set on the task before readCoordinateSystem and makeGrid,
   * which use them.
   */
  public void updateDataset() {
    if (task instanceof NetCDFConverterTask) {

      try {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            NetCDFConverterTask ndfTask = (NetCDFConverterTask) task;
            // an empty string entry means nothing has been selected yet
            if (viewer.getSelectedConversionVariable() instanceof String || 
                viewer.getSelectedLatVariable() instanceof String ||
                viewer.getSelectedLonVariable() instanceof String ||
                viewer.getSelectedTimeVariable() instanceof String){
              return;
            }
            try {
              Variable convVarDS = (
                  (VariableWrapper) viewer.getSelectedConversionVariable()).
                  getVariable();
              Variable latVarDS = (
                           (VariableWrapper) viewer.getSelectedLatVariable()).
                           getVariable();
              Variable lonVarDS = (
                           (VariableWrapper) viewer.getSelectedLonVariable()).
                           getVariable();
              Variable timeVarDS = (
                           (VariableWrapper) viewer.getSelectedTimeVariable()).
                           getVariable();

// Any wrapper holding a null variable stops the refresh before the task is changed.
if (convVarDS == null)
  return;
if (latVarDS == null)
  return;
if (lonVarDS == null)
  return;
if (timeVarDS == null)
  return;

          ndfTask.setLatDataset(latVarDS);
          ndfTask.setLonDataset(lonVarDS);
          ndfTask.setTimeDataset(timeVarDS);
          ndfTask.setConversionDataset(convVarDS);

              // Any failure while reading coordinates or building the grid is discarded, and the
              // viewer keeps its previous raster.
              try {
                task.readCoordinateSystem();
                RasterTransformer transformer = viewer.getSelectedTransformer();
                viewer.setRaster(task.makeGrid(transformer));
              }
              catch (Exception e) {

              }
            }
            catch (ClassCastException cce) {
              cce.printStackTrace();
            }

          }

        });

      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * main also accepts -psrc, -append, -name, -360days and -365days, and the -u values k2deg,
   * sec2hrs and sec2TU.
   */
  public static void printHelp(){
         System.out.println("NetCDFConverter netcdf [-pdst projection -t aggregationTime -a aggregationMode -u unitConversion -rCoordinates coordinates] srcpath variablename latname lonname timename rastercellfile destfile");
         System.out.println("projection = EPSG:your code");
         System.out.println("aggregationTime = hourly|daily|weekly|monthly|yearly");
         System.out.println("aggregationMode = sum|avg|min|max");
         System.out.println("notice aggregation is only performd on timesteps within one file and NOT within multiple files");
  }

  /**
   * Each line is expected to be "x;y", for example "3;4" gives Point(3,4). A blank line has zero
   * tokens and is skipped. An I/O or number error ends the read, and the points collected so far
   * are returned.
   */
  public static Point[] readRasterCellFile(File file) {
    ArrayList<Point> pointList = new ArrayList<Point> ();
    try {
      BufferedReader reader = new BufferedReader(new FileReader(file));
      String line = null;
      while ( (line = reader.readLine()) != null) {
        StringTokenizer tok = new StringTokenizer(line, ";");
        // A line with more than two tokens is reported, but its first two tokens are still used.
        // A line with fewer is reported and skipped.
        if (tok.countTokens() != 2) {
          System.out.println(
              "error while parsing rastercell file in line" + line);
          if (tok.countTokens() < 2)
            continue;
        }
        Point p = new Point();
        p.x = Integer.parseInt(tok.nextToken());
        p.y = Integer.parseInt(tok.nextToken());
        pointList.add(p);
      }

      reader.close();

    }
    catch (IOException ioe) {
      System.out.println("error, could not read raster cell file:" +
                         ioe.toString());
      ioe.printStackTrace();
    }
    catch (NumberFormatException nfe) {
      System.out.println("error, could not parse raster cell file:" +
                         nfe.toString());
      nfe.printStackTrace();
    }

    Point array[] = new Point[pointList.size()];
    array = pointList.toArray(array);
    return array;
  }
  /**
   * addCoords selects acquireDataset over acquireFile. Any exception makes the result null. A null
   * result without an exception also shows a dialog.
   */
  private static NetcdfFile openNetCDFFile(String location, boolean addCoords, CancelTask task) {
    NetcdfFile o = null;

    try {
      if (addCoords) {
        o = NetcdfDataset.acquireDataset(location, task);

      }
      else {
        o = NetcdfDataset.acquireFile(location, task);
      }

      if (o == null) {
        JOptionPane.showMessageDialog(null,
                                      "NetcdfDataset.open cant open " + location);
      }
    }
    catch (IOException ioe) {
      String message = ioe.getMessage();
      if (null == message && ioe instanceof EOFException) {
        message = "Premature End of File";
      }
      try {
        if (o != null)
         o.close();
      }
      catch (IOException ee) {}
      o = null;
    }
    catch (Exception e) {
      try {
        if (o != null)
          o.close();
      }
      catch (IOException ee) {}
      o = null;
    }

    return o;
  }
  /**
   * arg[0] selects the mode, and only "netcdf" is handled. The length check requires the mode plus
   * seven positional words: source, variable, lat, lon, time, cell file and destination.
   */
  public static void main(String[] arg){
    String mode=arg[0];
    if(mode.equals("netcdf")){
      if(arg.length<8){
        System.out.println("error, not enough arguments");
        printHelp();
        return;
      }
      String dstProjectionName="EPSG:4326";
      String srcProjectionName="EPSG:4326";
      String reLatVarName=null;
      String reLonVarName=null;
      String datasetName=null;
      // These defaults are kept when an option is absent or its value is not recognised.
      int aggregationTimeMode=ConverterTask.AGGREGATE_ORIGINAL;
      int aggregationMode=ConverterTask.AGGREGATE_AVG;
      int unitConvMode=ConverterTask.UNITCONV_NONE;
      int startArg=1;
      boolean append=false;
      boolean use360dayYear=false;
      boolean use365dayYear=false;
      // Each pass tests the options in a fixed order, so several can be consumed in one pass when
      // they appear in that order. For "-t daily -a sum src", -t moves startArg to 3, and -a then
      // matches in the same pass, moving it to 5.
      while((arg[startArg].startsWith("-"))){
          int optionStart=startArg;
          // Only prefixes are compared, so any word starting with "-pdst" is taken as this option.
          if(arg[startArg].startsWith("-pdst")){
            startArg++;
            dstProjectionName=arg[startArg];
            startArg++;
          }
          if(arg[startArg].startsWith("-psrc")){
            startArg++;
            srcProjectionName=arg[startArg];
            startArg++;
          }
          if(arg[startArg].startsWith("-rCoordinates")){
            startArg++;
            reLatVarName =arg[startArg];
            startArg++;
            reLonVarName =arg[startArg];
            startArg++;
          }
          if(arg[startArg].startsWith("-t")){
            startArg++;
            String timeMode=arg[startArg];
            if(timeMode.equals("hourly"))aggregationTimeMode=ConverterTask.AGGREGATE_HOURLY;
            if(timeMode.equals("daily"))aggregationTimeMode=ConverterTask.AGGREGATE_DAILY;
            if(timeMode.equals("weekly"))aggregationTimeMode=ConverterTask.AGGREGATE_WEEKLY;
            if(timeMode.equals("monthly"))aggregationTimeMode=ConverterTask.AGGREGATE_MONTHLY;
            if(timeMode.equals("yearly"))aggregationTimeMode=ConverterTask.AGGREGATE_YEARLY;
            startArg++;
          }
          if(arg[startArg].startsWith("-append")){
            append=true;
            startArg++;
          }
          if(arg[startArg].startsWith("-a")){
            startArg++;
            String aggMode=arg[startArg];
            if(aggMode.equals("sum"))aggregationMode=ConverterTask.AGGREGATE_SUM;
            if(aggMode.equals("avg"))aggregationMode=ConverterTask.AGGREGATE_AVG;
            if(aggMode.equals("min"))aggregationMode=ConverterTask.AGGREGATE_MIN;
            if(aggMode.equals("max"))aggregationMode=ConverterTask.AGGREGATE_MAX;
            startArg++;
          }
          if(arg[startArg].startsWith("-u")){
            startArg++;
            String unitMode=arg[startArg];
            if(unitMode.equals("k2deg"))unitConvMode=ConverterTask.UNITCONV_K_DEG;
            if(unitMode.equals("sec2hrs"))unitConvMode=ConverterTask.UNITCONV_SEC_HRS;
            if(unitMode.equals("sec2TU"))unitConvMode=ConverterTask.UNITCONV_SEC_TU;
            startArg++;
          }
          if(arg[startArg].startsWith("-name")){
            startArg++;
            datasetName=arg[startArg];
            startArg++;
          }
          if(arg[startArg].startsWith("-360days")){
            use360dayYear=true;
            startArg++;
          }
          if(arg[startArg].startsWith("-365days")){
            use365dayYear=true;
            startArg++;
          }
          // No option in this pass consumed a word, so the current word is not a known option.
          if(startArg==optionStart){
            System.out.println("error, unknown option "+arg[startArg]);
            printHelp();
            return;
          }
      }
      // A bare file name has no parent, and prefixing "./" gives it one for the wildcard listing
      // below.
      File srcPath=new File(arg[startArg]);
      if(srcPath.getParentFile()==null){
         srcPath=new File("./"+arg[startArg]);
      }
      final String sourceName=srcPath.getName();
      // a trailing '*' selects the first file starting with the given prefix
      if(sourceName.endsWith("*")){
        // listFiles gives no guaranteed order, so "first" is whichever match the platform lists
        // first. With no match, srcPath keeps the name ending in '*'.
        File allFiles[]=srcPath.getParentFile().listFiles(
          new FilenameFilter(){
            public boolean accept(File dir,String name){
              return name.startsWith(sourceName.substring(0,sourceName.length()-1));
            }
          }
        );
        if(allFiles.length>0)srcPath=allFiles[0];
      }

      // Only a message is printed here; execution continues with the arguments that follow.
      if(!srcPath.isDirectory() && !srcPath.isFile()){
        System.out.println("error, source path does not exist");
        printHelp();
      }

      // Positional arguments follow the options in fixed order, counted from the first non-option
      // word.
      String variableName=arg[startArg+1];
      String latVarName=arg[startArg+2];
      String lonVarName=arg[startArg+3];
      String timeVarName=arg[startArg+4];
      Point selectedRasterCells[]=readRasterCellFile(new File(arg[startArg+5]));
      File dstPath=new File(arg[startArg+6]);
      File files[]=null;
      if(srcPath.isDirectory()){
        files=srcPath.listFiles();
      } else {
        files=new File[1];
        files[0]=srcPath;
      }
      // Files are sorted by path, so they are processed, and their names joined, in that order.
      Arrays.sort(files);
      int successfullyProcessedFiles=0;
      // Every task gets the same joined list of all source names, for example "a.nc;b.nc",
      // including files that later fail to open.
      String fileName=files[0].getName();
      for(int i=1;i<files.length;i++){
        fileName=fileName+";"+files[i].getName();
      }
      for(int i=0;i<files.length;i++){
        NetcdfFile ds=openNetCDFFile(files[i].getPath(),false,null);
        if(ds==null){
          System.out.println("skip "+files[i].getPath());
          continue;
        }

          System.out.println("working on:"+files[i].getPath());
          // findVariable returns null for a name not in the file, and readyToConvert then decides
          // whether the task can run.
          Variable var=ds.findVariable(variableName);
          Variable latVar=ds.findVariable(latVarName);
          Variable lonVar=ds.findVariable(lonVarName);
          Variable timeVar=ds.findVariable(timeVarName);
          NetCDFConverterTask task=new NetCDFConverterTask(ds);

          task.setConversionDataset(var);
          task.setTimeDataset(timeVar);

          task.setLatDataset(latVar);
          task.setLonDataset(lonVar);
          task.setReLatDataset(reLatVarName);
          task.setReLonDataset(reLonVarName);

          ConverterTask.ConvertingOptions opt=new ConverterTask.ConvertingOptions();
          opt.fileNames=fileName;
          opt.aggregationMode=aggregationMode;
          opt.unitConvMode=unitConvMode;
          if(datasetName!=null){
            opt.datasetName=datasetName;
          }
          opt.aggregationTime=aggregationTimeMode;
          opt.cells=selectedRasterCells;
          opt.outputFile=dstPath;
          opt.dstProjName=dstProjectionName;
          opt.srcProjName=srcProjectionName;
          // The first file that opens writes fresh output unless -append was given, and each later
          // one appends. The counter rises for every opened file, even when its task was not
          // ready.
          opt.appendMode=append|successfullyProcessedFiles!=0;
          opt.is360DayYear=use360dayYear;
          opt.is365DayYear=use365dayYear;
          task.setOptions(opt);

          if(!task.readyToConvert()){
            System.out.println("Error: Task is not ready to convert. Missing or wrong converting information was provided!");
          }else{
            task.execute();
          }
          successfullyProcessedFiles++;
      }



    } else System.out.println("unrecognized mode"+mode);
  }
}
