/*
 * A Swing form for extracting values from a NetCDF dataset. The user picks an input file and its
 * main, coordinate and time variables, chooses an aggregation period and mode, a unit conversion,
 * source and target CRS and a raster transformer, and then selects raster cells on a shapefile
 * map. Each user change is forwarded to a DatasetController created in the constructor, and the
 * controller reads the choices back through the public getters and pushes models, rasters and
 * progress in through the setters. The constructor must run first, then initGUI, which builds the
 * frame, progress bar and map panel and attaches the listeners, and only then show or setProgress.
 * The workspace folder and the shared Properties (keys "recent_ncdf_dir" and
 * "recent_shapefile_dir") supply the starting folders for the file choosers, and main either
 * starts this GUI or hands command-line arguments to DatasetController.main.
 */
package solvaDex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;

import solvaDex.gis.ArbitraryRasterTransformer;
import solvaDex.gis.RasterTransformer;
import solvaDex.gis.ShapeFileViewer;

import org.geotools.feature.FeatureCollection;
import org.geotools.referencing.CRS;

import ucar.nc2.NetcdfFile;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.util.CancelTask;

/**
 * The panel itself gets no children here; all visible content is placed in fileInputFrame, and
 * this object serves as the parent for the cell import and export dialogs.
 */
public class DatasetViewer extends JPanel {
    static final String VERSION_STRING = "2.1";
    /**
     * Created as the last step of the constructor, after the transformer list is filled, so the
     * controller can already read transformers; every listener set up in initGUI and
     * initGUIMethods calls into it.
     */
    private DatasetController controller = null;
    // GUI elments conversion
    private JProgressBar bar;
    private JButton loadShapeFileButton = new JButton("Load ShapeFile");
    private JButton exportSelectedCellsButton = new JButton("Export Cells");
    private JButton importSelectedCellsButton = new JButton("Import Cells");
    /**
     * getConverterPanel replaces this instance with a new button. The listener in initGUIMethods
     * and the enable state from updateStartButtonState are both applied later, so they reach the
     * button that is actually shown.
     */
    private JButton startButton = new JButton("Start Extraction");
    private JCheckBox xySwitchBox = new JCheckBox("Switch rows & columns",
	    null);
    /**
     * Holds RasterTransformer items. Two built-in transformers go in first, followed by any loaded
     * from resources/transformer/, and getSelectedTransformer casts the selection back to
     * RasterTransformer.
     */
    private JComboBox transformers = new JComboBox();
    private ButtonGroup buttonGroup = new ButtonGroup();
    /**
     * The four aggregation modes share buttonGroup. rb_avg starts selected, and getAggregationMode
     * maps the selection to the ConverterTask.AGGREGATE_* constants.
     */
    private JRadioButton rb_sum = new JRadioButton("sum", false);
    private JRadioButton rb_avg = new JRadioButton("average", true);
    private JRadioButton rb_min = new JRadioButton("min", false);
    private JRadioButton rb_max = new JRadioButton("max", false);
    private ButtonGroup cbuttonGroup = new ButtonGroup();
    /**
     * The unit-conversion choices share cbuttonGroup. c_none starts selected, show can preselect
     * c_precip or c_temp, and getUnitConvMode maps the choice to the ConverterTask.UNITCONV_*
     * constants.
     */
    private JRadioButton c_none = new JRadioButton("none", true);
    private JRadioButton c_precip = new JRadioButton("*/s->*/tunit", false);
    private JRadioButton c_temp = new JRadioButton("K->°C", false);
    private JRadioButton c_sunh = new JRadioButton("s->h", false);
    /**
     * Assigned in getConverterPanel. When the ShapeFileViewer constructor throws, the exception is
     * only printed and this field stays null.
     */
    private ShapeFileViewer gisPanel;
    /**
     * srcCRS, dstCRS and aggregationTimePeriod are replaced by new combos in initGUI, so their
     * initial values here never reach the screen.
     */
    private JComboBox dstCRS = new JComboBox();
    private JComboBox srcCRS = new JComboBox();
    private JComboBox aggregationTimePeriod = new JComboBox();
    /**
     * The window that holds the whole form. initGUI sets it to HIDE_ON_CLOSE, so closing it keeps
     * every selection and setFrameVisible or show can bring it back as it was.
     */
    private JFrame fileInputFrame = new JFrame();

    // file input
    private JList recentFileList = new JList();
    /**
     * Disabled so it only displays the path chosen through inputFileChooseBn. Of the four input
     * fields, only this one is put into the layout.
     */
    private JTextField tmeanInputFileName = new JTextField("", 30);
    private JTextField tminInputFileName = new JTextField("", 30);
    private JTextField tmaxInputFileName = new JTextField("", 30);
    private JTextField precipInputFileName = new JTextField("", 30);
    /**
     * Shows only the chosen file's name, not its path, while the controller receives the full
     * File.
     */
    private JTextField outputFileName = new JTextField("", 30);
    private JButton inputFileChooseBn = new JButton("Choose");
    private JButton outputFileChooseBn = new JButton("Choose");
    private JLabel convLabel = new JLabel("main variable: ");
    private JLabel lonLabel = new JLabel("x/lon variable: ");
    private JLabel latLabel = new JLabel("y/lat variable: ");
    private JLabel remapLonLabel = new JLabel("x/lon dimension: ");
    private JLabel remapLatLabel = new JLabel("y/lat dimension: ");
    private JLabel timeLabel = new JLabel("time dimension: ");
    /**
     * The models for these combos come from the controller through the set...Variables methods.
     * Listeners added in initGUIMethods report every change in them back to the controller.
     */
    private JComboBox convVariable = new JComboBox();
    private JComboBox latVariable = new JComboBox();
    private JComboBox lonVariable = new JComboBox();
    private JComboBox reLatVariable = new JComboBox();
    private JComboBox reLonVariable = new JComboBox();
    private JComboBox timeVariable = new JComboBox();
    private String[] timeSteps = { "millisecond", "second", "minute", "hour",
	    "day", "month", "year" };
    private JComboBox timeStepFormat = new JComboBox(timeSteps);
    private String[] netcdfAttr = { "dataType", "description", "dimensions",
	    "name", "shape", "units" };
    /**
     * An empty data array with the six netcdfAttr column names; setNetCDFVarTableModel replaces
     * the model once a file has been read.
     */
    private String[][] netcdfAttrData = new String[][] {};
    private String[] fileTyps = { "netcdf" };
    private JComboBox supportedFileTyps = new JComboBox(fileTyps);
    private final JTable netcdfVarTable = new JTable(netcdfAttrData, netcdfAttr);
    /**
     * Two separate check boxes with no button group between them, so each is read on its own
     * through its getter.
     */
    private JCheckBox is360DayYear = new JCheckBox("360 days per year", false);
    private JCheckBox is365DayYear = new JCheckBox("365 days per year", false);

    /**
     * The three choosers are kept as fields so they keep their state between uses. chooser and
     * fc_shape are pointed at a remembered folder on every open, while fc_output reopens wherever
     * it was last left.
     */
    private JFileChooser chooser = new JFileChooser();
    private JFileChooser fc_output = new JFileChooser();
    private JFileChooser fc_shape = new JFileChooser();

    /**
     * Base folder for the choosers' defaults and for getShapeFileName. The input and shapefile
     * buttons read its path whenever their property key is unset, so it must be set before either
     * is clicked.
     */
    private File workspace;

    /**
     * Supplied by initGUI and updated in place with the last folders used; this class reads and
     * writes the object but never stores it anywhere.
     */
    private Properties props;

    public DatasetViewer() {
	// The two built-in transformers get identical first two arguments and differ only in the extra
	// true argument of the second.
	this.transformers.addItem(new ArbitraryRasterTransformer(
		ArbitraryRasterTransformer.ROTATED,
		ArbitraryRasterTransformer.NOTROTATED));
	this.transformers.addItem(new ArbitraryRasterTransformer(
		ArbitraryRasterTransformer.ROTATED,
		ArbitraryRasterTransformer.NOTROTATED, true));

	// A relative path, so it resolves against the process working directory and not against the
	// workspace.
	File transformerDirectory = new File(
		"resources/transformer/");

	// listFiles returns null when the folder does not exist or is not a directory; in that case
	// only the built-in transformers are available and a message box is shown.
	if (transformerDirectory != null
		&& transformerDirectory.listFiles() != null) {
	    // Each file in the folder is handed to ArbitraryRasterTransformer.load, and files for
	    // which load returns null are skipped without any message.
	    for (File file : transformerDirectory.listFiles()) {
		ArbitraryRasterTransformer transformer = ArbitraryRasterTransformer
			.load(file);

		if (transformer != null) {
		    this.transformers.addItem(transformer);
		}
	    }
	} else {
	    JOptionPane.showMessageDialog(null, "Error resources are missing!");
	}

	this.controller = new DatasetController(this);
    }

    /**
     * Builds all panels and the frame but does not show it. The layout is a single column of five
     * titled panels (files, variables, aggregation, target coordinates, cells) inside a scroll
     * pane, and the controller listeners are attached as the last step.
     */
    public void initGUI(List<Image> icons, Properties props) {
	this.props = props;

	JLabel tmeanInputFileLabel = new JLabel("Input file:");
	JLabel tmaxInputFileLabel = new JLabel("Max temperature input:");
	JLabel tminInputFileLabel = new JLabel("Min temperature input:");
	JLabel precipInputFileLabel = new JLabel("Precipitation input:");
	JLabel inputFileTyp = new JLabel("type: ");
	JLabel outputFileLabel = new JLabel("Output file:");
	// The name fields and the type combo are display-only; values reach them only from code.
	tmeanInputFileName.setEnabled(false);
	outputFileName.setEnabled(false);
	supportedFileTyps.setEnabled(false);

	JPanel filePanel = new JPanel();
	GroupLayout filePanelLayout = new GroupLayout(filePanel);
	filePanel.setLayout(filePanelLayout);
	filePanel.setBorder(new TitledBorder(new LineBorder(new Color(0, 0, 0)),
		"Files"));
	filePanelLayout.setAutoCreateGaps(true);

	filePanelLayout
		.setHorizontalGroup(filePanelLayout
			.createParallelGroup()
			.addGroup(
				filePanelLayout
					.createSequentialGroup()
					.addComponent(tmeanInputFileLabel)
					.addComponent(tmeanInputFileName)
					.addComponent(inputFileChooseBn))
			.addGroup(
				filePanelLayout
					.createSequentialGroup()
					.addComponent(outputFileLabel)
					.addComponent(outputFileName)
					.addComponent(outputFileChooseBn)));
	filePanelLayout.setVerticalGroup(filePanelLayout
		.createSequentialGroup()
		.addGroup(
			filePanelLayout.createParallelGroup()
				.addComponent(tmeanInputFileLabel)
				.addComponent(tmeanInputFileName)
				.addComponent(inputFileChooseBn))
		.addGroup(
			filePanelLayout.createParallelGroup()
				.addComponent(outputFileLabel)
				.addComponent(outputFileName)
				.addComponent(outputFileChooseBn)));
	// The label has not been laid out yet, so getSize().height is 0 here and only the minimum
	// width of 100 has any effect.
	tmeanInputFileLabel.setMinimumSize(new Dimension(
		100, tmeanInputFileLabel.getSize().height));

	// variable viewer
	JScrollPane netcdfVarTableScrollPane = new JScrollPane(netcdfVarTable);
	netcdfVarTableScrollPane.setMinimumSize(new Dimension(800, 100));
	netcdfVarTable.setFillsViewportHeight(true);

	JPanel netcdfPanel = new JPanel();
	netcdfPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
		.createLineBorder(Color.black), "Variables"));
	GroupLayout netcdfPanelLayout = new GroupLayout(netcdfPanel);
	netcdfPanel.setLayout(netcdfPanelLayout);
	netcdfPanelLayout.setAutoCreateGaps(true);
	// The row reads main variable, then a column stacking the lon variable above the remapped lon
	// dimension, a matching lat column, and the time dimension, with the variable table on a
	// full-width row below. The vertical group mirrors this structure.
	netcdfPanelLayout
		.setHorizontalGroup(netcdfPanelLayout
			.createParallelGroup()
			.addGroup(
				netcdfPanelLayout
					.createSequentialGroup()
					.addComponent(convLabel)
					.addComponent(convVariable)
					.addGap(5)
					.addGroup(
						netcdfPanelLayout
							.createParallelGroup()
							.addGroup(
								netcdfPanelLayout
									.createSequentialGroup()
									.addComponent(
										lonLabel)
									.addComponent(
										lonVariable))
							.addGroup(
								netcdfPanelLayout
									.createSequentialGroup()
									.addComponent(
										remapLonLabel)
									.addComponent(
										reLonVariable)))
					.addGap(5)
					.addGroup(
						netcdfPanelLayout
							.createParallelGroup()
							.addGroup(
								netcdfPanelLayout
									.createSequentialGroup()
									.addComponent(
										latLabel)
									.addComponent(
										latVariable))
							.addGroup(
								netcdfPanelLayout
									.createSequentialGroup()
									.addComponent(
										remapLatLabel)
									.addComponent(
										reLatVariable)))
					.addGap(5).addComponent(timeLabel)
					.addComponent(timeVariable))
			.addGroup(
				netcdfPanelLayout.createSequentialGroup()
					.addComponent(netcdfVarTableScrollPane)));
	netcdfPanelLayout
		.setVerticalGroup(netcdfPanelLayout
			.createSequentialGroup()

			.addGroup(
				netcdfPanelLayout
					.createParallelGroup()
					.addComponent(convLabel)
					.addComponent(convVariable)
					.addGap(5)
					.addGroup(
						netcdfPanelLayout
							.createSequentialGroup()
							.addGroup(
								netcdfPanelLayout
									.createParallelGroup()
									.addComponent(
										lonLabel)
									.addComponent(
										lonVariable))
							.addGroup(
								netcdfPanelLayout
									.createParallelGroup()
									.addComponent(
										remapLonLabel)
									.addComponent(
										reLonVariable)))
					.addGap(5)
					.addGroup(
						netcdfPanelLayout
							.createSequentialGroup()
							.addGroup(
								netcdfPanelLayout
									.createParallelGroup()
									.addComponent(
										latLabel)
									.addComponent(
										latVariable))
							.addGroup(
								netcdfPanelLayout
									.createParallelGroup()
									.addComponent(
										remapLatLabel)
									.addComponent(
										reLatVariable)))
					.addGap(5).addComponent(timeLabel)
					.addComponent(timeVariable))
			.addGroup(
				netcdfPanelLayout.createParallelGroup()
					.addComponent(netcdfVarTableScrollPane)));

	// aggregation mode
	this.aggregationTimePeriod = new JComboBox(new String[] {
		"original timesteps", "hourly", "daily", "weekly", "monthly",
		"yearly" });
	// Putting the radio buttons in a ButtonGroup is what makes them mutually exclusive; the panels
	// only arrange them on screen.
	this.buttonGroup.add(this.rb_sum);
	this.buttonGroup.add(this.rb_avg);
	this.buttonGroup.add(this.rb_min);
	this.buttonGroup.add(this.rb_max);

	JPanel aggrPanel = new JPanel();
	aggrPanel.add(this.rb_sum);
	aggrPanel.add(this.rb_avg);
	aggrPanel.add(this.rb_min);
	aggrPanel.add(this.rb_max);

	this.cbuttonGroup.add(this.c_none);
	this.cbuttonGroup.add(this.c_precip);
	this.cbuttonGroup.add(this.c_sunh);
	this.cbuttonGroup.add(this.c_temp);

	JPanel convPanel = new JPanel();
	convPanel.add(this.c_none);
	convPanel.add(this.c_precip);
	convPanel.add(this.c_sunh);
	convPanel.add(this.c_temp);

	JPanel aggregationPanel = new JPanel();
	GroupLayout aggregationPanelLayout = new GroupLayout(
		aggregationPanel);
	aggregationPanel.setLayout(aggregationPanelLayout);
	aggregationPanel.setBorder(new TitledBorder(new LineBorder(new Color(
		0, 0, 0)), "aggregation mode"));
	aggregationPanelLayout.setAutoCreateGaps(true);
	// Period combo on the left, then the mode and conversion rows stacked, then a 50 pixel gap
	// before the two day-count check boxes.
	aggregationPanelLayout.setHorizontalGroup(aggregationPanelLayout
		.createSequentialGroup()
		.addComponent(this.aggregationTimePeriod)
		.addGroup(
			aggregationPanelLayout.createParallelGroup()
				.addComponent(aggrPanel)
				.addComponent(convPanel))
		.addGap(50)
		.addGroup(
			aggregationPanelLayout.createParallelGroup()
				.addComponent(this.is360DayYear)
				.addComponent(this.is365DayYear)));
	aggregationPanelLayout.setVerticalGroup(aggregationPanelLayout
		.createParallelGroup()
		.addComponent(this.aggregationTimePeriod)
		.addGroup(
			aggregationPanelLayout.createSequentialGroup()
				.addComponent(aggrPanel).addComponent(convPanel))
		.addGroup(
			aggregationPanelLayout.createSequentialGroup()
				.addComponent(this.is360DayYear)
				.addComponent(this.is365DayYear)));

	// coordinate transform
	JPanel coordinatePanel = new JPanel();
	GroupLayout coordinatePanelLayout = new GroupLayout(coordinatePanel);
	coordinatePanelLayout.setAutoCreateGaps(true);

	coordinatePanel.setLayout(coordinatePanelLayout);
	coordinatePanel.setBorder(new TitledBorder(new LineBorder(new Color(0,
		0, 0)), "target coordinates"));

	// get system crs
	Set<String> codeSet = CRS.getSupportedCodes("EPSG");

	this.srcCRS = new JComboBox();
	this.dstCRS = new JComboBox();

	// The five named entries occupy positions 0 to 4 and match the fixed cases in resolveCRSName.
	// Both combos are filled in the same order, so one index means the same CRS in either of them.
	this.srcCRS.addItem("WGS 84");
	this.srcCRS.addItem("UTM - Zone 23S (Dois Rios)");
	this.srcCRS.addItem("UTM - Zone 33N (Danube)");
	this.srcCRS.addItem("UTM - Zone 46N (Nam Co)");
	this.srcCRS.addItem("UTM - Zone 47N (Brahmaputra)");
	this.dstCRS.addItem("WGS 84");
	this.dstCRS.addItem("UTM - Zone 23S (Dois Rios)");
	this.dstCRS.addItem("UTM - Zone 33N (Danube)");
	this.dstCRS.addItem("UTM - Zone 46N (Nam Co)");
	this.dstCRS.addItem("UTM - Zone 47N (Brahmaputra)");

	// The code entries follow the iteration order of the returned set, and resolveCRSName reads
	// them back by position.
	for (String code : codeSet) {
	    this.srcCRS.addItem(code);
	    this.dstCRS.addItem(code);
	}
	// The selection is set before any listener is added, so filling the combos does not trigger
	// updateDataset.
	this.srcCRS.setSelectedIndex(0);
	this.dstCRS.setSelectedIndex(0);

	// Any change of source or target CRS makes the controller rebuild its dataset view.
	this.srcCRS.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		DatasetViewer.this.controller.updateDataset();
	    }
	});
	this.dstCRS.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		DatasetViewer.this.controller.updateDataset();
	    }
	});

	JLabel sourceLabel = new JLabel("source CRS");
	JLabel targetLabel = new JLabel("target CRS");
	coordinatePanelLayout.setHorizontalGroup(coordinatePanelLayout
		.createSequentialGroup()
		.addGroup(
			coordinatePanelLayout
				.createParallelGroup()
				.addGroup(
					coordinatePanelLayout
						.createSequentialGroup()
						.addComponent(sourceLabel)
						.addComponent(this.srcCRS))
				.addGroup(
					coordinatePanelLayout
						.createSequentialGroup()
						.addComponent(targetLabel)
						.addComponent(this.dstCRS)))
		.addComponent(this.transformers));
	coordinatePanelLayout.setVerticalGroup(coordinatePanelLayout
		.createParallelGroup()
		.addGroup(
			coordinatePanelLayout
				.createSequentialGroup()
				.addGroup(
					coordinatePanelLayout
						.createParallelGroup()
						.addComponent(sourceLabel)
						.addComponent(this.srcCRS))
				.addGroup(
					coordinatePanelLayout
						.createParallelGroup()
						.addComponent(targetLabel)
						.addComponent(this.dstCRS)))
		.addComponent(this.transformers));

	// Also creates startButton, bar and gisPanel, so it has to run before updateStartButtonState
	// and initGUIMethods.
	JPanel panelNetCDFFileViewer = getConverterPanel();
	panelNetCDFFileViewer.setBorder(BorderFactory.createTitledBorder(
		BorderFactory.createLineBorder(Color.black), "Cells"));

	panelNetCDFFileViewer.validate();

	// main panel
	JPanel mainPanel = new JPanel();
	GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
	mainPanel.setLayout(mainPanelLayout);
	mainPanelLayout.setAutoCreateGaps(true);

	mainPanelLayout
		.setHorizontalGroup(mainPanelLayout
			.createParallelGroup()
			.addGroup(
				mainPanelLayout.createSequentialGroup()
					.addComponent(filePanel))
			.addGroup(
				mainPanelLayout.createSequentialGroup()
					.addComponent(netcdfPanel))
			.addGroup(
				mainPanelLayout.createSequentialGroup()
					.addComponent(aggregationPanel))
			.addGroup(
				mainPanelLayout.createSequentialGroup()
					.addComponent(coordinatePanel))
			.addGroup(
				mainPanelLayout.createSequentialGroup()
					.addComponent(panelNetCDFFileViewer)));
	mainPanelLayout
		.setVerticalGroup(mainPanelLayout
			.createSequentialGroup()
			.addGroup(
				mainPanelLayout.createParallelGroup().addComponent(
					filePanel))
			.addGroup(
				mainPanelLayout.createParallelGroup().addComponent(
					netcdfPanel))
			.addGroup(
				mainPanelLayout.createParallelGroup().addComponent(
					aggregationPanel))
			.addGroup(
				mainPanelLayout.createParallelGroup().addComponent(
					coordinatePanel))
			.addGroup(
				mainPanelLayout.createParallelGroup().addComponent(
					panelNetCDFFileViewer)));

	JScrollPane scrollPane = new JScrollPane(mainPanel);
	scrollPane
		.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	scrollPane
		.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

	// With a preferred height of 1050 inside a frame 800 pixels high, the vertical scroll bar
	// appears as soon as the window opens at its default size.
	mainPanel.setPreferredSize(new Dimension(800, 1050));

	this.fileInputFrame.setLayout(new BorderLayout());
	this.fileInputFrame.add(scrollPane, BorderLayout.CENTER);
	// 1000 by 800 is the frame's starting size; the scroll pane absorbs any difference from the
	// 800 by 1050 content.
	this.fileInputFrame.setSize(new Dimension(1000, 800));
	this.fileInputFrame.invalidate();
	this.fileInputFrame.doLayout();
	this.fileInputFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	this.fileInputFrame.setIconImages(icons);
	this.fileInputFrame.setTitle("CDITool: Data Extraction");
	// Enables or disables the start, import and export buttons from controller.readyToConvert
	// before the frame is first shown.
	updateStartButtonState();

	// Called last so that none of the combo selections made during construction reach the
	// controller.
	initGUIMethods();
    }

    /**
     * Resolves the fixed relative path against workspace; for example, workspace /data/ws gives
     * /data/ws/input/local/gis/grids.shp. With a null workspace, File treats the path as relative
     * to the working directory.
     */
    public String getShapeFileName() {
	return new File(this.workspace, "input/local/gis/grids.shp")
		.getAbsolutePath();
    }

    public void setWorkspace(File workspace) {
	this.workspace = workspace;
    }

    public void setOutput(File output) {
	this.controller.setOutputFile(output);
    }

    public void setFrameVisible(boolean visible) {
	this.fileInputFrame.setVisible(visible);
    }

    /**
     * Resets the progress bar, takes the workspace, and preselects a unit conversion before
     * showing the frame. unitConv 0 selects c_precip, 1 selects c_temp, and any other value, such
     * as the -1 passed by main, leaves the current choice unchanged.
     */
    public void show(File workspace, File output, int unitConv) {

	this.bar.setString("0%");
	this.bar.setValue(0);
	this.workspace = workspace;
	if (unitConv == 0) {
	    this.c_precip.setSelected(true);
	} else if (unitConv == 1) {
	    this.c_temp.setSelected(true);
	}
	this.controller.setOutputFile(output);
	this.fileInputFrame.setVisible(true);
    }

    /**
     * The list items' toString values are later used as shapefile paths when an item is
     * double-clicked.
     */
    public void setRecentFileList(DefaultListModel model) {
	this.recentFileList.setModel(model);
    }

    public void setShapeFile(File shapeFile) {
	this.gisPanel.setShapeFile(shapeFile.getAbsolutePath());
    }

    /**
     * All three buttons follow the single readyToConvert result, so cells can be imported or
     * exported only when a conversion could start. The return value repeats that state to the
     * caller.
     */
    private boolean updateStartButtonState() {
	boolean state = this.controller.readyToConvert();
	this.startButton.setEnabled(state);
	this.importSelectedCellsButton.setEnabled(state);
	this.exportSelectedCellsButton.setEnabled(state);
	return state;
    }

    /**
     * rb_avg starts selected and the group prevents the user from clearing it, so -1 comes back
     * only if every button's selection is cleared in code.
     */
    public int getAggregationMode() {
	if (this.rb_sum.isSelected()) {
	    return ConverterTask.AGGREGATE_SUM;
	}
	if (this.rb_avg.isSelected()) {
	    return ConverterTask.AGGREGATE_AVG;
	}
	if (this.rb_min.isSelected()) {
	    return ConverterTask.AGGREGATE_MIN;
	}
	if (this.rb_max.isSelected()) {
	    return ConverterTask.AGGREGATE_MAX;
	}
	return -1;
    }

    /**
     * c_none starts selected, so -1 comes back only when the group's selection has been cleared in
     * code.
     */
    public int getUnitConvMode() {
	if (this.c_none.isSelected()) {
	    return ConverterTask.UNITCONV_NONE;
	}
	if (this.c_precip.isSelected()) {
	    return ConverterTask.UNITCONV_SEC_TU;
	}
	if (this.c_sunh.isSelected()) {
	    return ConverterTask.UNITCONV_SEC_HRS;
	}
	if (this.c_temp.isSelected()) {
	    return ConverterTask.UNITCONV_K_DEG;
	}

	return -1;
    }

    /**
     * The index into aggregationTimePeriod: 0 is original timesteps, 1 hourly, 2 daily, 3 weekly, 4
     * monthly and 5 yearly.
     */
    public int getAggregationTimePeriod() {
	return this.aggregationTimePeriod.getSelectedIndex();
    }

    /**
     * These two getters pass straight through to the map panel and need initGUI to have created
     * it.
     */
    public Point[] getSelectedCells() {
	return this.gisPanel.getSelectedCells();
    }

    public FeatureCollection getSelectedFeatures() {
	return this.gisPanel.getSelectedFeatures();
    }

    /**
     * Both projection getters turn a combo index into an EPSG string through resolveCRSName.
     */
    public String getDstProjectionName() {
	return resolveCRSName(this.dstCRS.getSelectedIndex());
    }

    public String getSrcProjectionName() {
	return resolveCRSName(this.srcCRS.getSelectedIndex());
    }

    public boolean is360DayYearSelected() {
	return this.is360DayYear.isSelected();
    }

    public boolean is365DayYearSelected() {
	return this.is365DayYear.isSelected();
    }

    public void setNetCDFVarTableModel(TableModel model) {
	this.netcdfVarTable.setModel(model);
    }

    public void setConversionVariables(ComboBoxModel model) {
	this.convVariable.setModel(model);
    }

    /**
     * Reads the selection from the model, which gives the same object as getSelectedItem on the
     * combo itself.
     */
    public Object getSelectedConversionVariable() {
	return this.convVariable.getModel().getSelectedItem();
    }

    public void setLatDimensionVariables(ComboBoxModel model) {
	this.latVariable.setModel(model);
    }

    public Object getSelectedLatVariable() {
	return this.latVariable.getSelectedItem();
    }

    public void setLonDimensionVariables(ComboBoxModel model) {
	this.lonVariable.setModel(model);
    }

    public Object getSelectedLonVariable() {
	return this.lonVariable.getSelectedItem();
    }

    public void setTimeDimensionVariables(ComboBoxModel model) {
	this.timeVariable.setModel(model);
    }

    public Object getSelectedTimeVariable() {
	return this.timeVariable.getSelectedItem();
    }

    public void setReLatDimensionVariables(ComboBoxModel model) {
	this.reLatVariable.setModel(model);
    }

    public Object getSelectedReLatVariable() {
	return this.reLatVariable.getModel().getSelectedItem();
    }

    public Object getSelectedReLonVariable() {
	return this.reLonVariable.getModel().getSelectedItem();
    }

    /**
     * The raster is added in the source CRS currently selected. Afterwards the start, import and
     * export buttons are re-evaluated, because readyToConvert may now give a different answer.
     */
    public void setRaster(double[][][] grid) {
	this.gisPanel.addRaster(grid, resolveCRSName(this.srcCRS
		.getSelectedIndex()));
	updateStartButtonState();
    }

    public void setReLonDimensionVariables(ComboBoxModel model) {
	this.reLonVariable.setModel(model);
    }

    /**
     * The bar's range is 0 to 1000, so a progress value of 500.7 is shown as 500, half full. A
     * failed task resets the bar to 0 but still displays its message.
     */
    public void setProgress(ConverterTask.Progress progress) {
	if (progress.isFailed) {
	    this.bar.setValue(0);
	    this.bar.setString(progress.message);
	} else {
	    this.bar.setValue((int) progress.progress);
	    this.bar.setString(progress.message);
	}
    }

    public RasterTransformer getSelectedTransformer() {
	return (RasterTransformer) this.transformers.getSelectedItem();
    }

    public boolean getXYSwitch() {
	return this.xySwitchBox.isSelected();
    }

    // netcdf variables

    public void initVarCombos() {
	// main variable is the last one
	this.convVariable.setSelectedIndex(this.convVariable.getItemCount() - 1);
	// lon to lon
	for (int i = 0; i < this.lonVariable.getItemCount(); i++) {
	    // Only an item whose text is exactly "lon" is chosen; when no such item exists, the
	    // current selection is kept. The lat loop below works the same way with "lat".
	    if (this.lonVariable.getItemAt(i).toString().equals("lon")) {
		this.lonVariable.setSelectedIndex(i);
		break;
	    }
	}
	// lat to lat
	for (int i = 0; i < this.latVariable.getItemCount(); i++) {
	    if (this.latVariable.getItemAt(i).toString().equals("lat")) {
		this.latVariable.setSelectedIndex(i);
		break;
	    }
	}

	// re lon lat to lon lat, if no re lon lat, take lon lat again
	String rlon = "lon";
	// "rlon" and "rlat" are preferred when present, and "lon" and "lat" are the fallback.
	// setSelectedItem on a non-editable combo leaves the selection unchanged if the item is not in
	// its model.
	String rlat = "lat";
	for (int i = 0; i < this.reLonVariable.getItemCount(); i++) {
	    if (this.reLonVariable.getItemAt(i).equals("rlon")) {
		rlon = "rlon";
		break;
	    }
	}

	for (int i = 0; i < this.reLatVariable.getItemCount(); i++) {
	    if (this.reLatVariable.getItemAt(i).equals("rlat")) {
		rlat = "rlat";
		break;
	    }
	}
	this.reLonVariable.setSelectedItem(rlon);
	this.reLatVariable.setSelectedItem(rlat);
	// Index 1 requires the time combo to hold at least two items; otherwise JComboBox rejects the
	// index with an IllegalArgumentException.
	this.timeVariable.setSelectedIndex(1);
    }

    /**
     * Wires every button, the recent-file list and the variable combos to the controller. The CRS
     * listeners are already attached in initGUI.
     */
    private void initGUIMethods() {
	this.inputFileChooseBn.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		// The last folder used is taken from props, with the workspace path as the fallback; new
		// File(dir, ".") makes the chooser open inside that folder.
		String dir = DatasetViewer.this.props.getProperty(
			"recent_ncdf_dir",
			DatasetViewer.this.workspace.getAbsolutePath());

		DatasetViewer.this.chooser.setSelectedFile(new File(dir, "."));

		int returnVal = DatasetViewer.this.chooser
			.showOpenDialog(DatasetViewer.this.fileInputFrame);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
		    DatasetViewer.this.tmeanInputFileName
			    .setText(DatasetViewer.this.chooser
				    .getSelectedFile().getAbsolutePath());
		    File selectedInputFile = DatasetViewer.this.chooser
			    .getSelectedFile();
		    // The parent folder is stored before the controller reads the file, so it is
		    // remembered even when reading fails.
		    DatasetViewer.this.props.setProperty("recent_ncdf_dir",
			    selectedInputFile.getParent());

		    // The table is disabled while the controller loads the file. On success it is only
		    // re-laid out, to fit the new model.
		    DatasetViewer.this.netcdfVarTable.setEnabled(false);
		    boolean success = DatasetViewer.this.controller
			    .setInputFile(selectedInputFile);

		    if (success) {
			DatasetViewer.this.netcdfVarTable.doLayout();
			DatasetViewer.this.netcdfVarTable.invalidate();
		    }
		}
	    }
	});

	this.outputFileChooseBn.addActionListener(new ActionListener() {

	    public void actionPerformed(ActionEvent e) {
		DatasetViewer.this.fc_output.setDialogTitle("Choose a file");

		int val = DatasetViewer.this.fc_output.showOpenDialog(null);
		if (val != JFileChooser.APPROVE_OPTION) {
		    return;
		}

		File outputFile = DatasetViewer.this.fc_output.getSelectedFile();
		// The field shows only the name, and the controller receives the full File.
		DatasetViewer.this.outputFileName.setText(outputFile.getName());

		DatasetViewer.this.controller.setOutputFile(outputFile);
	    }
	});

	this.recentFileList.addMouseListener(new MouseAdapter() {
	    public void mouseClicked(MouseEvent evt) {
		JList list = (JList) evt.getSource();
		if (evt.getClickCount() == 2) {

		    // locationToIndex gives -1 for an empty list; a double click below the last entry can
		    // still return the last entry's index.
		    int index = list.locationToIndex(evt.getPoint());
		    if (index == -1) {
			return;
		    }

		    // The item's text is taken as a file path and passed to the controller as the new
		    // shapefile.
		    String file = list.getModel().getElementAt(index)
			    .toString();
		    DatasetViewer.this.controller.setShapeFile(new File(file));
		}
	    }
	});

	this.loadShapeFileButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// Works like the input chooser but keeps its folder under its own key,
		// "recent_shapefile_dir".
		String dir = DatasetViewer.this.props.getProperty(
			"recent_shapefile_dir",
			DatasetViewer.this.workspace.getAbsolutePath());

		DatasetViewer.this.fc_shape.setDialogTitle("Choose a file");
		DatasetViewer.this.fc_shape.setSelectedFile(new File(dir, "."));
		int val = DatasetViewer.this.fc_shape.showOpenDialog(null);
		if (val != JFileChooser.APPROVE_OPTION) {
		    return;
		}

		File shapeFileObj = DatasetViewer.this.fc_shape
			.getSelectedFile();
		DatasetViewer.this.props.setProperty("recent_shapefile_dir",
			shapeFileObj.getParent());
		DatasetViewer.this.controller.setShapeFile(shapeFileObj);
	    }
	});

	this.exportSelectedCellsButton.addActionListener(new ActionListener() {

	    public void actionPerformed(ActionEvent e) {
		JFileChooser fc = new JFileChooser();
		// A new chooser on each click, started in the workspace folder, so neither the export nor
		// the import dialog remembers the last folder used.
		fc.setSelectedFile(new File(DatasetViewer.this.workspace, "."));
		fc.setDialogTitle("Choose a file");
		int val = fc.showSaveDialog(DatasetViewer.this);
		if (val != JFileChooser.APPROVE_OPTION) {
		    return;
		}

		try {
		    BufferedWriter writer = new BufferedWriter(new FileWriter(
			    fc.getSelectedFile()));
		    Point[] cells = DatasetViewer.this.gisPanel
			    .getSelectedCells();

		    for (int i = 0; i < cells.length; i++) {
			// One "x;y" line per selected cell, for example Point(12, 7) becomes "12;7", which is
			// the form readRasterCellFile in this class parses. An existing file is overwritten.
			writer.write(cells[i].x + ";" + cells[i].y + "\n");
		    }

		    writer.close();
		} catch (IOException ioe) {
		    ioe.printStackTrace();
		    JOptionPane.showMessageDialog(DatasetViewer.this, ioe);
		}
	    }
	});

	this.importSelectedCellsButton.addActionListener(new ActionListener() {

	    public void actionPerformed(ActionEvent e) {
		JFileChooser fc = new JFileChooser();
		fc.setSelectedFile(new File(DatasetViewer.this.workspace, "."));
		fc.setDialogTitle("Choose a file");
		int val = fc.showOpenDialog(DatasetViewer.this);
		if (val != JFileChooser.APPROVE_OPTION) {
		    return;
		}
		// Parsing is done by DatasetController.readRasterCellFile, which takes the File directly,
		// and the result replaces the map's current selection.
		Point[] selectedCells = DatasetController
			.readRasterCellFile(fc.getSelectedFile());

		DatasetViewer.this.gisPanel.setSelectedCells(selectedCells);
	    }
	});

	this.startButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		((JButton) e.getSource()).setEnabled(false);
		// The bar is reset before the conversion starts. Afterwards the button state is recomputed
		// from readyToConvert, so the start button becomes clickable again whenever the controller
		// reports it is ready.
		DatasetViewer.this.bar.setString("0%");
		DatasetViewer.this.bar.setValue(0);

		DatasetViewer.this.controller.startConversion();
		DatasetViewer.this.updateStartButtonState();
	    }
	});

	// Three listener kinds: a change of any main, lat, lon or time choice calls updateDataset, a
	// change of the main variable additionally calls conversionDatasetSelected, and a change of a
	// remap dimension calls reMapingSelected.
	ActionListener variableChangeListener = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		DatasetViewer.this.controller.updateDataset();
	    }
	};

	ActionListener mainVariableChangeListener = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		DatasetViewer.this.controller.conversionDatasetSelected();
	    }
	};
	ActionListener remappingChangeListener = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		DatasetViewer.this.controller.reMapingSelected();
	    }
	};

	// The main-variable combo has two listeners, so one selection change triggers both controller
	// calls.
	this.convVariable.addActionListener(variableChangeListener);
	this.convVariable.addActionListener(mainVariableChangeListener);
	this.latVariable.addActionListener(variableChangeListener);
	this.reLatVariable.addActionListener(remappingChangeListener);
	this.reLonVariable.addActionListener(remappingChangeListener);
	this.lonVariable.addActionListener(variableChangeListener);
	this.timeVariable.addActionListener(variableChangeListener);

    }

    // static methods
    public static void printHelp() {
	// Prints the command-line usage for the argument form accepted by main, which
	// DatasetController.main handles.
	System.out
		.println("NetCDFConverter netcdf [-p projection] [-t aggregationTime] [-a aggregationMode] [append] -srcpath -variable name -rastercell file -destfile");
	System.out.println("projection = EPSG:your code");
	System.out.println("aggregationTime = hourly|daily|weekly|monthly|yearly");
	System.out.println("aggregationMode = sum|avg|min|max");
	System.out
		.println("notice aggregation is only performd on timesteps within one file and NOT within multiple files");
    }

    /**
     * Each line must be "x;y", for example "12;7" gives Point(12, 7). A line with the wrong token
     * count is logged, and parsing still continues; a line with fewer than two tokens is skipped.
     * On an IOException or NumberFormatException the points read so far are returned, so the
     * result may be partial or empty.
     */
    public static Point[] readRasterCellFile(String file) {
	ArrayList<Point> pointList = new ArrayList<Point>();

	try {
	    BufferedReader reader = new BufferedReader(new FileReader(file));
	    String line = null;

	    while ((line = reader.readLine()) != null) {
		// StringTokenizer skips empty tokens: "4;;5" yields two tokens and becomes Point(4, 5),
		// while ";5" yields one token and is skipped.
		StringTokenizer tok = new StringTokenizer(line, ";");

		if (tok.countTokens() != 2) {
		    System.out
			    .println("error while parsing rastercell file in line"
				    + line);
		    // A line with three or more tokens is logged but still parsed, and only the first two
		    // are used; "4;5;6" gives Point(4, 5).
		    if (tok.countTokens() < 2) {
			continue;
		    }
		}

		Point p = new Point();
		// parseInt rejects surrounding spaces, so " 4;5" throws NumberFormatException, which stops
		// the whole read at that line.
		p.x = Integer.parseInt(tok.nextToken());
		p.y = Integer.parseInt(tok.nextToken());

		pointList.add(p);
	    }

	    reader.close();
	} catch (IOException ioe) {
	    System.out.println("error, could not read raster cell file:"
		    + ioe.toString());
	    ioe.printStackTrace();
	} catch (NumberFormatException nfe) {
	    System.out.println("error, could not parse raster cell file:"
		    + nfe.toString());
	    nfe.printStackTrace();
	}

	// The list is copied into an array of the same length, so an empty file gives an empty array
	// and never null.
	Point[] array = new Point[pointList.size()];
	array = pointList.toArray(array);
	return array;
    }

    /**
     * addCoords true opens the file through acquireDataset, which adds coordinate systems, and
     * false through acquireFile, which opens it as is. task is passed on to allow cancelling.
     */
    private static NetcdfFile openNetCDFFile(String location, boolean addCoords,
	    CancelTask task) {
	NetcdfFile ds = null;
	try {
	    if (addCoords) {
		ds = NetcdfDataset.acquireDataset(location, task);
	    } else {
		ds = NetcdfDataset.acquireFile(location, task);
	    }
	    // A null handle without an exception is reported in a dialog and returned as null.
	    if (ds == null) {
		JOptionPane.showMessageDialog(null,
			"NetcdfDataset.open cant open " + location);
	    }
	} catch (IOException ioe) {
	    String message = ioe.getMessage();
	    // An EOFException without a message is given the text "Premature End of File".
	    if ((null == message) && (ioe instanceof EOFException)) {
		message = "Premature End of File";
	    }
	    // After any exception the handle is closed if it was opened, errors while closing are
	    // ignored, and null is returned, so callers must check for null.
	    try {
		if (ds != null) {
		    ds.close();
		}
	    } catch (java.io.IOException e) {
	    }
	    ds = null;
	} catch (Exception e) {
	    try {
		if (ds != null) {
		    ds.close();
		}
	    } catch (java.io.IOException ee) {
	    }
	    ds = null;
	}

	return ds;
    }

    private JPanel getConverterPanel() {
	JPanel panel = new JPanel();
	GroupLayout layout = new GroupLayout(panel);

	panel.setLayout(layout);
	// This new button replaces the instance created by the field initializer, and the layout below
	// uses the new one.
	this.startButton = new JButton("Start Extraction");

	this.bar = new JProgressBar();
	this.bar.setStringPainted(true);
	this.bar.setMinimum(0);
	// The 0 to 1000 range means setProgress expects values on that scale, not 0 to 100.
	this.bar.setMaximum(1000);

	JLabel progressLabel = new JLabel("progress: ");

	try {
	    // A constructor failure is only printed; gisPanel then stays null, and the layout below
	    // receives that null.
	    this.gisPanel = new ShapeFileViewer();
	} catch (Exception e) {
	    e.printStackTrace();
	}

	JScrollPane scrollPane = new JScrollPane(this.recentFileList);
	scrollPane
		.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	// The recent-file list is capped at 300 by 100 pixels and scrolls horizontally for long paths.
	scrollPane.setMaximumSize(new Dimension(300, 100));

	layout.setAutoCreateGaps(true);

	// The map panel fills the left side, and the control buttons, check box and progress bar stand
	// in one column to its right.
	layout.setHorizontalGroup(layout.createParallelGroup().addGroup(
		layout.createSequentialGroup()
			.addComponent(this.gisPanel)
			.addGroup(
				layout.createParallelGroup()
					.addComponent(this.loadShapeFileButton)
					.addComponent(scrollPane)
					.addComponent(
						this.exportSelectedCellsButton)
					.addComponent(
						this.importSelectedCellsButton)
					.addComponent(this.xySwitchBox)
					.addComponent(this.startButton)
					.addComponent(this.bar))));

	layout.setVerticalGroup(layout.createSequentialGroup()
		.addGroup(
			layout.createParallelGroup().addComponent(this.gisPanel)
				.addGroup(layout.createSequentialGroup()
					.addComponent(this.loadShapeFileButton)
					.addComponent(scrollPane)
					.addComponent(this.exportSelectedCellsButton)
					.addComponent(this.importSelectedCellsButton)
					.addComponent(this.xySwitchBox)
					.addComponent(this.startButton)
					.addComponent(this.bar))));

	// These components are not laid out yet, so their getSize().height is 0 and only the 200 pixel
	// widths take effect.
	loadShapeFileButton.setMinimumSize(new Dimension(200,
		loadShapeFileButton.getSize().height));
	exportSelectedCellsButton.setMinimumSize(new Dimension(200,
		loadShapeFileButton.getSize().height));
	importSelectedCellsButton.setMinimumSize(new Dimension(200,
		loadShapeFileButton.getSize().height));
	this.startButton.setMinimumSize(new Dimension(200,
		loadShapeFileButton.getSize().height));
	this.bar.setMaximumSize(new Dimension(200, loadShapeFileButton
		.getSize().height));

	return panel;
    }

    String resolveCRSName(int index) {
	// Indexes 0 to 4 stand for the five named entries and map to fixed EPSG strings; for example,
	// index 2 gives "EPSG:32633".
	switch (index) {
	case 0:
	    return "EPSG:4326";
	case 1:
	    return "EPSG:32723";
	case 2:
	    return "EPSG:32633";
	case 3:
	    return "EPSG:32646";
	case 4:
	    return "EPSG:32647";

	default:
	    // Any later index returns the code string at that position in srcCRS. dstCRS holds the
	    // same items in the same order, so reading srcCRS also works for the target index. For
	    // example, index 7 gives the third code from the GeoTools set.
	    return this.srcCRS.getModel().getElementAt(index).toString();
	}
    }

    /**
     * With no arguments the GUI is built on the event thread with no icons and shown, with the
     * folder the program starts in as workspace. With arguments, everything goes to
     * DatasetController.main.
     */
    public static void main(String[] arg) {

	if (arg.length == 0) {
	    try {
		// If the system look and feel cannot be set, the error is ignored and Swing keeps its
		// default look.
		UIManager
			.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	    } catch (UnsupportedLookAndFeelException
		    | ClassNotFoundException | InstantiationException
		    | IllegalAccessException e1) {

	    }

	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    DatasetViewer viewer = new DatasetViewer();

		    // A fresh Properties object means no remembered folders, so both choosers start in the
		    // workspace. The null output and -1 unit code leave the output file unset and the
		    // conversion choice at c_none.
		    viewer.initGUI(null, new Properties());
		    viewer.show(new File(System.getProperty("user.dir")), null, -1);
		}
	    });
	} else {
	    // Any argument switches to batch mode, and no window is created in that case.
	    DatasetController.main(arg);
	}
    }
}
