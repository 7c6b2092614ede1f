/*
 * Shows a shapefile map in a Swing panel, lays a grid of raster cells over it and lets the user
 * select cells by clicking or dragging. setShapeFile loads the map into a MapContext whose CRS
 * becomes targetCRS. addRaster stores the cell centers with their own CRS, and showRaster turns
 * them into cell polygons in targetCRS once both a grid and a map exist. updateViewContent then
 * rebuilds every layer above the shapefile from rasterPolygon and selectedCells and hands the
 * context to the renderer. The inner panel holds the view state (center, zoomFactor, envelope,
 * affineTransform) and turns mouse input into zoom, pan and selection changes that all end in
 * updateViewContent.
 */
package solvaDex.gis;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import org.geotools.data.DataUtilities;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.map.DefaultMapContext;
import org.geotools.map.DefaultMapLayer;
import org.geotools.map.MapContext;
import org.geotools.referencing.CRS;
import org.geotools.renderer.shape.ShapefileRenderer;
import org.geotools.styling.SLDParser;
import org.geotools.styling.Style;
import org.geotools.styling.StyleFactoryImpl;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

public class ShapeFileViewer extends JPanel {
	/**
	 * Rebuilt by each updateViewContent call with one feature per selected cell; null until the
	 * first rebuild.
	 */
	FeatureCollection sel_features;

	private final ShapeFileRendererPanel shapeFileRendererPanel;
	private MapContext mapContext;

	/**
	 * Orders points row-major, by y first and then by x, so (5,1) sorts before (0,2). Any argument
	 * that is not a Point compares as 0, that is, equal. The TreeSet using this comparator
	 * therefore holds each cell once and iterates it in row order.
	 */
	public static class PointComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			if (arg0 instanceof java.awt.Point && arg1 instanceof java.awt.Point) {
				java.awt.Point p1 = (java.awt.Point) arg0, p2 = (java.awt.Point) arg1;
				if (p1.y < p2.y)
					return -1;
				if (p1.y == p2.y) {
					if (p1.x < p2.x)
						return -1;
					if (p1.x == p2.x)
						return 0;
					if (p1.x > p2.x)
						return 1;
				}
				if (p1.y > p2.y)
					return 1;
			}
			return 0;
		}

		/**
		 * An overload taking two arguments, not an override of Object.equals or Comparator.equals.
		 */
		public boolean equals(Object arg0, Object arg1) {
			return compare(arg0, arg1) == 0;
		}
	}

	private CoordinateReferenceSystem targetCRS = null;
	private String crsID = "EPSG:4326"; // the default one
	/**
	 * Indexed [x][y][k]: the first index runs over gridWidth, the second over gridHeight, and k
	 * picks the first or second ordinate in the crsID CRS.
	 */
	double grid[][][] = null; // per grid cell, a center coordinate
	int gridWidth = 0, gridHeight = 0;
	/**
	 * Cell polygons in targetCRS, indexed [x][y] like grid; null until showRaster succeeds and
	 * reset to null when a corner fails to transform.
	 */
	Polygon rasterPolygon[][] = null;
	/**
	 * Each Point is a cell index, with x the column into rasterPolygon and y the row.
	 */
	TreeSet selectedCells = new TreeSet(new PointComparator());
	/**
	 * Maps crsID coordinates to targetCRS; set by showRaster and used in reverse by showPosition.
	 */
	MathTransform crsTransformer = null;
	SimpleFeatureType geom_type = null;
	GeometryFactory geomFactory = new GeometryFactory();

	/**
	 * Set only after setShapeFile has fully succeeded; painting and setSelectedCells check it
	 * because updateViewContent needs a non-null mapContext.
	 */
	private boolean shapeLoaded = false;

	/**
	 * Field initializers, including the three parsed styles, run before this body. The renderer
	 * panel is built while mapContext is still null. If the type cannot be created, a dialog is
	 * shown and geom_type stays null.
	 */
	public ShapeFileViewer() {
		setLayout(new BorderLayout());
		try {
			geom_type = DataUtilities.createType("location", "geom:Polygon,ID:String");
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "unexpected error, because" + e);
		}

		shapeFileRendererPanel = new ShapeFileRendererPanel();
		shapeFileRendererPanel.setMinimumSize(new Dimension(600, 400));
		add(shapeFileRendererPanel, BorderLayout.CENTER);

		this.setMinimumSize(new Dimension(600, 400));
	}

	/**
	 * Copies the selection into an array in the comparator's row-major order.
	 */
	public java.awt.Point[] getSelectedCells() {
		java.awt.Point[] array = new java.awt.Point[selectedCells.size()];
		Iterator e = selectedCells.iterator();
		int i = 0;
		while (e.hasNext()) {
			Object o = e.next();
			if (o instanceof java.awt.Point)
				array[i++] = (java.awt.Point) o;
		}
		return array;
	}

	public FeatureCollection getSelectedFeatures() {
		return sel_features;
	}

	/**
	 * Replaces the whole selection; equal points collapse into one entry.
	 */
	public void setSelectedCells(ArrayList<java.awt.Point> s) {
		selectedCells.clear();
		selectedCells.addAll(s);
		if (shapeLoaded)
			updateViewContent();
		repaint();
	}

	public void setSelectedCells(java.awt.Point[] s) {
		selectedCells.clear();
		for (Point p : s)
			selectedCells.add(p);
		// The selection layer and sel_features are rebuilt from the cells, once a map exists.
		if (shapeLoaded)
			updateViewContent();
		repaint();
	}

	/**
	 * Returns early until both a grid (from addRaster) and a target CRS (from setShapeFile) exist,
	 * so the raster is built by whichever of the two is called second. The transform is looked up
	 * again on every call because either CRS may have changed.
	 */
	public void showRaster() {
		if (grid == null || targetCRS == null)
			return;
		CoordinateReferenceSystem sourceCRS = null;
		try {
			sourceCRS = CRS.decode(crsID);
			crsTransformer = CRS.findMathTransform(sourceCRS, targetCRS);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(shapeFileRendererPanel, "transformation error");
			e.printStackTrace();
			return;
		}
		if (grid == null || grid.length == 0 || grid[0].length == 0)
			return;

		this.gridWidth = grid.length;
		this.gridHeight = grid[0].length;

		rasterPolygon = new Polygon[gridWidth][gridHeight];
		// determine corners as the mean of the four surrounding cell centers
		double[][][] rasterPoints = new double[gridWidth + 1][gridHeight + 1][2];
		// Interior corner [j][i] is shared by cells (j-1,i-1), (j,i-1), (j-1,i) and (j,i); e.g.
		// centers with first ordinates 0, 1, 0 and 1 give a corner at 0.5.
		for (int i = 1; i < gridHeight; i++)
			for (int j = 1; j < gridWidth; j++) {
				rasterPoints[j][i][0] = (grid[j - 1][i - 1][0] + grid[j][i - 1][0] + grid[j - 1][i][0] + grid[j][i][0]) / 4;
				rasterPoints[j][i][1] = (grid[j - 1][i - 1][1] + grid[j][i - 1][1] + grid[j - 1][i][1] + grid[j][i][1]) / 4;
			}
		// now we have not yet filled the most right and most left row, and the topmost and lowest row.
		// extrapolate them linearly from the two nearest filled neighbors
		for (int i = 1; i < gridHeight; i++) {
			// Mirrors column 2 through column 1: corner0 = 2*corner1 - corner2, so 0.5 and 1.5
			// give -0.5.
			rasterPoints[0][i][0] = rasterPoints[1][i][0] - (rasterPoints[2][i][0] - rasterPoints[1][i][0]);
			rasterPoints[0][i][1] = rasterPoints[1][i][1] - (rasterPoints[2][i][1] - rasterPoints[1][i][1]);
			// The same mirroring on the right edge, from columns gridWidth-1 and gridWidth-2.
			rasterPoints[gridWidth][i][0] = rasterPoints[gridWidth - 1][i][0] - (rasterPoints[gridWidth - 2][i][0] - rasterPoints[gridWidth - 1][i][0]);
			rasterPoints[gridWidth][i][1] = rasterPoints[gridWidth - 1][i][1] - (rasterPoints[gridWidth - 2][i][1] - rasterPoints[gridWidth - 1][i][1]);
		}
		// Runs over all gridWidth+1 columns, including the edge columns filled by the loop above,
		// so the four outer corners are extrapolated from already extrapolated values; that loop
		// must run first.
		for (int j = 0; j < gridWidth + 1; j++) {
			rasterPoints[j][0][0] = rasterPoints[j][1][0] - (rasterPoints[j][2][0] - rasterPoints[j][1][0]);
			rasterPoints[j][0][1] = rasterPoints[j][1][1] - (rasterPoints[j][2][1] - rasterPoints[j][1][1]);
			rasterPoints[j][gridHeight][0] = rasterPoints[j][gridHeight - 1][0] - (rasterPoints[j][gridHeight - 2][0] - rasterPoints[j][gridHeight - 1][0]);
			rasterPoints[j][gridHeight][1] = rasterPoints[j][gridHeight - 1][1] - (rasterPoints[j][gridHeight - 2][1] - rasterPoints[j][gridHeight - 1][1]);
		}

		// transform now
		for (int i = 0; i < gridHeight; i++)
			for (int j = 0; j < gridWidth; j++) {
				Coordinate coord[] = new Coordinate[5]; // closed ring: the last point repeats the first
				double coord_src[][] = new double[5][2], coord_dest[][] = new double[5][2];
				// Walks the cell boundary through corners (j,i), (j+1,i), (j+1,i+1), (j,i+1). The
				// results go into coord_dest, so the shared rasterPoints corners stay in the
				// source CRS for neighboring cells.
				coord_src[0] = rasterPoints[j][i];
				coord_src[1] = rasterPoints[j + 1][i];
				coord_src[2] = rasterPoints[j + 1][i + 1];
				coord_src[3] = rasterPoints[j][i + 1];
				coord_src[4] = rasterPoints[j][i];
				for (int k = 0; k < 5; k++)
					try {
						crsTransformer.transform(coord_src[k], 0, coord_dest[k], 0, 1);
						coord[k] = new Coordinate(coord_dest[k][0], coord_dest[k][1]);
					} catch (Exception e) {
						JOptionPane.showMessageDialog(shapeFileRendererPanel, "transformation error - coord:" + coord_src[k][0] + "/" + coord_src[k][1]);
						e.printStackTrace();
						// Returns on the first failing point, with no raster left to show.
						rasterPolygon = null;
						gridWidth = gridHeight = 0;
						return;
					}

				LinearRing ring = geomFactory.createLinearRing(coord);
				Polygon polygon = geomFactory.createPolygon(ring, null);
				rasterPolygon[j][i] = polygon;
			}
	}

	@SuppressWarnings("unchecked")
	void updateViewContent() {
		FeatureCollection features = FeatureCollections.newCollection();
		sel_features = FeatureCollections.newCollection();

		// a) raster
		ArrayList<Polygon> data = clip(rasterPolygon);
		for (int i = 0; i < data.size(); i++) {
			// Every raster cell feature gets the same ID value.
			SimpleFeature feature = SimpleFeatureBuilder.build(geom_type, new Object[] { data.get(i), "name1" }, null);
			features.add(feature);
		}

		// b) selection; cells outside the current raster are dropped
		for (Iterator it = selectedCells.iterator(); it.hasNext();) {
			java.awt.Point p = (java.awt.Point) it.next();
			// Only upper bounds are checked; this drops cells from a larger earlier grid. Before
			// any raster exists gridWidth and gridHeight are 0, so the whole selection is dropped.
			if (p.x >= gridWidth || p.y >= gridHeight)
				it.remove();
		}
		Iterator iter = selectedCells.iterator();
		// i+1 numbers the selected cells from 1 in row-major order and becomes the feature ID.
		for (int i = 0; i < selectedCells.size(); i++) {
			java.awt.Point p = (java.awt.Point) iter.next();
			SimpleFeature feature = SimpleFeatureBuilder.build(geom_type, new Object[] { rasterPolygon[p.x][p.y], i + 1 }, null);
			sel_features.add(feature);
		}

		// compose all parts to the map content
		while (mapContext.getLayers().length > 1)
			mapContext.removeLayer(1);
		// The loop above keeps only layer 0, the shapefile layer, so the raster draws over the map
		// and the selection over the raster.
		mapContext.addLayer(new DefaultMapLayer(features, style_raster, "raster"));
		mapContext.addLayer(new DefaultMapLayer(sel_features, style_selection, "raster"));

		shapeFileRendererPanel.liteRenderer.setContext(mapContext);
	}

	/**
	 * Keeps a cell when at least one of its vertices lies in or on the visible map rectangle; a
	 * cell with all its vertices off screen is left out. A null array yields an empty list.
	 */
	ArrayList<Polygon> clip(Polygon[][] data) {
		ArrayList<Polygon> list = new ArrayList<Polygon>();
		Envelope env = shapeFileRendererPanel.getScreenEnvelope();
		if (env != null && data != null)
			for (Polygon[] row : data)
				for (Polygon polygon : row) {
					Coordinate[] coordinates = polygon.getCoordinates();
					for (Coordinate coordinate : coordinates)
						if (env.intersects(coordinate) || env.contains(coordinate)) {
							list.add(polygon);
							break;
						}
				}
		return list;
	}

	/**
	 * Public method to set the grid data
	 * 
	 * @param grid
	 *           the grid data
	 * @param crsID
	 *           coordinate system ID of grid data
	 */
	public void addRaster(double[][][] grid, String crsID) {
		// Throwable is caught below, so resetting the view while mapContext is still null ends
		// here without a message.
		this.grid = grid;
		this.crsID = crsID;
		showRaster();
		try {
			shapeFileRendererPanel.resetView();
			repaint();
		} catch (Throwable e) {
			// errors while resetting the view are ignored
		}

	}

	/**
	 * Public Method to set the ShapeFile Map Data
	 */
	public boolean setShapeFile(String file) {
		// Cleared first so a failed load leaves no map context, loaded flag or view transform
		// behind.
		mapContext = null;
		shapeLoaded = false;
		shapeFileRendererPanel.affineTransform = null;
		try {
			ShapefileDataStore shapefileDataStore = new ShapefileDataStore(new File(file).toURI().toURL());
			// The shapefile's CRS becomes the target that showRaster transforms the grid into.
			targetCRS = shapefileDataStore.getFeatureSource().getSchema().getCoordinateReferenceSystem();
			if (targetCRS == null) {
				JOptionPane.showMessageDialog(shapeFileRendererPanel, "unable to find CRS data, use default WGS84");
				targetCRS = CRS.decode("EPSG:4326");
			}

			mapContext = new DefaultMapContext(targetCRS);
			// Added first, so it is layer 0, the layer that updateViewContent keeps and resetView
			// measures.
			mapContext.addLayer(shapefileDataStore.getFeatureSource(), style_ezg);

		} catch (Exception e) {
			JOptionPane.showMessageDialog(shapeFileRendererPanel, "unable to load shape file, because:" + e);
			e.printStackTrace();
			return false;
		}
		// After a successful load the raster is rebuilt for the new CRS, the renderer gets the
		// context, and resetView fits the view to the shapefile.
		shapeLoaded = true;
		showRaster();
		shapeFileRendererPanel.liteRenderer.setContext(mapContext);
		shapeFileRendererPanel.resetView();
		repaint();
		return true;
	}

	// ---------------------

	String styleString_ezg = "<StyledLayerDescriptor version=\"0.7.2\" xmlns:ogc=\"http://www.opengis.net/ogc\">" + "<NamedLayer><Name>Layer Description File for HRU Shape</Name><UserStyle>"
			+ "<Name>HRUs, standard</Name><FeatureTypeStyle><rule>" + "<PolygonSymbolizer><Fill>"
			+ "<CssParameter name=\"fill\">#FFF053</CssParameter><CssParameter name=\"fill-opacity\">1.0</CssParameter>"
			+ "</Fill><Stroke><CssParameter name=\"stroke\">#000000</CssParameter><CssParameter name=\"stroke-width\">2</CssParameter></Stroke>" + "</PolygonSymbolizer>" + "</rule></FeatureTypeStyle>"
			+ "</UserStyle></NamedLayer></StyledLayerDescriptor>";

	/**
	 * Raster cells: half-transparent fill with a 1-pixel black outline.
	 */
	String styleString_raster = "<StyledLayerDescriptor version=\"0.7.2\" xmlns:ogc=\"http://www.opengis.net/ogc\">" + "<NamedLayer><Name>Layer Description File for HRU Shape</Name><UserStyle>"
			+ "<Name>HRUs, standard</Name><FeatureTypeStyle><rule>" + "<PolygonSymbolizer><Fill>"
			+ "<CssParameter name=\"fill\">#5FA8F1</CssParameter><CssParameter name=\"fill-opacity\">0.5</CssParameter>"
			+ "</Fill><Stroke><CssParameter name=\"stroke\">#000000</CssParameter><CssParameter name=\"stroke-width\">1</CssParameter></Stroke>" + "</PolygonSymbolizer>" + "</rule></FeatureTypeStyle>"
			+ "</UserStyle></NamedLayer></StyledLayerDescriptor>";

	/**
	 * Selected cells: the same outline as the raster with a different half-transparent fill.
	 */
	String styleString_selection = "<StyledLayerDescriptor version=\"0.7.2\" xmlns:ogc=\"http://www.opengis.net/ogc\">" + "<NamedLayer><Name>Layer Description File for HRU Shape</Name><UserStyle>"
			+ "<Name>HRUs, standard</Name><FeatureTypeStyle><rule>" + "<PolygonSymbolizer><Fill>"
			+ "<CssParameter name=\"fill\">#00FF00</CssParameter><CssParameter name=\"fill-opacity\">0.5</CssParameter>"
			+ "</Fill><Stroke><CssParameter name=\"stroke\">#000000</CssParameter><CssParameter name=\"stroke-width\">1</CssParameter></Stroke>" + "</PolygonSymbolizer>" + "</rule></FeatureTypeStyle>"
			+ "</UserStyle></NamedLayer></StyledLayerDescriptor>";

	/**
	 * Field initializers run in declaration order, so the style strings above are set before
	 * loadStyle reads them; moving these fields above the strings would pass null.
	 */
	public Style style_ezg = loadStyle(styleString_ezg);
	public Style style_raster = loadStyle(styleString_raster);
	public Style style_selection = loadStyle(styleString_selection);

	/**
	 * Feeds the string to the parser through an instance initializer of an anonymous subclass and
	 * returns only the first style read.
	 */
	private Style loadStyle(final String xmlFile) {
		SLDParser stylereader = new SLDParser(new StyleFactoryImpl()) {
			{
				setInput(new StringReader(xmlFile));
			}
		};

		return stylereader.readXML()[0];
	}

	/**
	 * Rendering Panel for GeoTools
	 */
	private class ShapeFileRendererPanel extends JPanel {
		/**
		 * Created while mapContext is still null; setShapeFile and updateViewContent give it the
		 * context later.
		 */
		private final ShapefileRenderer liteRenderer;
		/**
		 * Bounds of layer 0 set by resetView; the fit-to-panel scale divides by its width and
		 * height.
		 */
		private Envelope envelope;
		/**
		 * Map coordinate shown at the panel center; moved by right-button dragging.
		 */
		private Coordinate center;
		/**
		 * Multiplies the fit-to-envelope scale; values above 1 zoom in.
		 */
		private double zoomFactor = 1.0;
		/**
		 * Maps map coordinates to screen pixels. It is null until getScreenEnvelope or painting
		 * builds it, and setShapeFile clears it; every mouse handler does nothing while it is
		 * null.
		 */
		private AffineTransform affineTransform = null;
		private JLabel coordinateLabel = null;
		/**
		 * Set by a left drag so the click that follows does not also select the single cell under
		 * the pointer.
		 */
		private boolean onDrag = false;
		/**
		 * Pointer position at the press. A right drag moves it along to the pointer, while a left
		 * drag keeps it so the rectangle spans from the press.
		 */
		private int startx;
		private int starty;

		public ShapeFileRendererPanel() {
			coordinateLabel = new JLabel("");
			liteRenderer = new ShapefileRenderer(mapContext);
			liteRenderer.setConcatTransforms(true);

			// mouse wheel
			this.addMouseWheelListener(new MouseWheelListener() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent e) {
					if (affineTransform == null)
						return;
					// Each positive notch multiplies zoomFactor by 0.9 and each negative one
					// divides by 0.9; two notches give 0.81 or about 1.235. updateViewContent then
					// rebuilds the transform with the new factor.
					if (e.getWheelRotation() > 0)
						zoomFactor *= Math.pow(.9, +e.getWheelRotation());
					else
						zoomFactor *= Math.pow(1. / .9, -e.getWheelRotation());
					updateViewContent();
				}

				public void mouseWheelEvent(MouseWheelEvent e) {
				}
			});
			// mouse move
			this.addMouseMotionListener(new MouseMotionListener() {
				@Override
				public void mouseMoved(MouseEvent e) {
					if (affineTransform == null)
						return;
					showPosition(e.getX(), e.getY());
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					if (affineTransform == null)
						return;
					showPosition(e.getX(), e.getY());
					// A left drag selects cells with an axis-aligned map rectangle spanned by the
					// press point and the current point.
					if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
						double src[] = new double[4], dest[] = new double[4];
						src[0] = startx;
						src[1] = starty;
						src[2] = e.getX();
						src[3] = e.getY();
						onDrag = true;
						try {
							// Converts both screen points to map coordinates in one call; a failed
							// inversion leaves zeros in dest.
							affineTransform.inverseTransform(src, 0, dest, 0, 2);
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						Coordinate coord[] = new Coordinate[5];
						coord[0] = new Coordinate(dest[0], dest[1]);
						coord[1] = new Coordinate(dest[2], dest[1]);
						coord[2] = new Coordinate(dest[2], dest[3]);
						coord[3] = new Coordinate(dest[0], dest[3]);
						coord[4] = new Coordinate(dest[0], dest[1]);
						LinearRing ring = geomFactory.createLinearRing(coord);
						Polygon polygon = geomFactory.createPolygon(ring, null);
						// Without Ctrl the rectangle replaces the selection; with Ctrl it adds to
						// it.
						if (!e.isControlDown())
							selectedCells.clear();
						for (int i = 0; i < gridWidth; i++)
							for (int j = 0; j < gridHeight; j++) {
								// visible? (some part is OK)
								if ((polygon.contains(rasterPolygon[i][j]) || polygon.intersects(rasterPolygon[i][j]))) {
									java.awt.Point p = new java.awt.Point(i, j);
									if (!selectedCells.contains(p))
										selectedCells.add(p);
								}
							}
						updateViewContent();
					}
					// A right drag pans the view.
					if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) {
						double src[] = new double[4], dest[] = new double[4];

						src[0] = startx;
						src[1] = starty;
						src[2] = e.getX();
						src[3] = e.getY();
						try {
							affineTransform.inverseTransform(src, 0, dest, 0, 2);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// Moves the center against the pointer's map-space motion, so dragging
						// right by 2 map units lowers center.x by 2 and the map follows the
						// pointer.
						center.x = center.x + dest[0] - dest[2];
						center.y = center.y + dest[1] - dest[3];
						// Resets the start point so the next drag event moves only by the new
						// distance.
						startx = e.getX();
						starty = e.getY();
						updateViewContent();
					}
				}
			});

			this.addMouseListener(new MouseListener() {
				@Override
				public void mouseExited(MouseEvent arg0) {
				}

				@Override
				public void mouseEntered(MouseEvent arg0) {
				}

				@Override
				public void mouseReleased(MouseEvent arg0) {
				}

				@Override
				public void mousePressed(MouseEvent e) {
					if (affineTransform == null)
						return;
					startx = e.getX();
					starty = e.getY();
					onDrag = false;
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					if (affineTransform == null)
						return;
					// Ignores the click that ends a left drag.
					if (onDrag)
						return;
					// A left click selects every cell whose polygon contains the clicked map
					// point; Ctrl keeps the earlier selection.
					if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
						double src[] = new double[] { e.getX(), e.getY() }, dest[] = new double[2];
						try {
							affineTransform.inverseTransform(src, 0, dest, 0, 1);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						if (!e.isControlDown())
							selectedCells.clear();
						com.vividsolutions.jts.geom.Point point = geomFactory.createPoint(new Coordinate(dest[0], dest[1]));
						for (int i = 0; i < gridWidth; i++)
							for (int j = 0; j < gridHeight; j++) {
								if (rasterPolygon[i][j].contains(point)) {
									selectedCells.add(new java.awt.Point(i, j));
								}
							}
					}
					// Runs for a click with any button.
					updateViewContent();
				}
			});

			setBorder(new LineBorder(new Color(0)));
			add(coordinateLabel);
		}

		/**
		 * Converts a screen point to map coordinates with the inverse view transform, then back
		 * into the grid's CRS with the inverse of crsTransformer. If that second step fails, for
		 * example while crsTransformer is still null, the error is swallowed and the label shows
		 * the map coordinates.
		 */
		public void showPosition(int x, int y) {
			double src[] = new double[2], dest[] = new double[2];
			src[0] = x;
			src[1] = y;
			try {
				if (affineTransform == null)
					return;
				affineTransform.inverseTransform(src, 0, dest, 0, 1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The inverse transform below reads src and writes dest, so the map point is copied
			// into src first.
			src[0] = dest[0];
			src[1] = dest[1];

			// Two fixed decimals without grouping, so 12.3456 becomes "12.35" with the locale's
			// decimal separator.
			NumberFormat f = NumberFormat.getNumberInstance();
			f.setMaximumFractionDigits(2);
			f.setMinimumFractionDigits(2);
			f.setMaximumIntegerDigits(10);
			f.setMinimumIntegerDigits(1);
			f.setGroupingUsed(false);
			try {
				crsTransformer.inverse().transform(src, 0, dest, 0, 1);
			} catch (Exception e) {
			}
			// The second ordinate is labelled lat and the first lon.
			coordinateLabel.setText("lat: " + f.format(dest[1]) + " lon:" + f.format(dest[0]));
			coordinateLabel.invalidate();
		}

		/** calc position (from the MapContext) */
		public void resetView() {
			// Fits the view to the bounds of layer 0; the zoomFactor and any earlier panning are
			// not changed here.
			envelope = new Envelope();
			if (mapContext != null && mapContext.getLayerCount() > 0)
				try {
					envelope.expandToInclude(mapContext.getLayer(0).getFeatureSource().getFeatures().getBounds());
				} catch (Exception e) {
					e.printStackTrace();
				}
			// Requires mapContext to be non-null.
			mapContext.setAreaOfInterest(envelope);
			center = new Coordinate((envelope.getMinX() + envelope.getMaxX()) / 2, (envelope.getMinY() + envelope.getMaxY()) / 2);

			// A zero width or height would make the scale divide by zero, so the envelope is
			// widened to the first vertex of cell [0][0], which needs rasterPolygon to exist.
			if (envelope.getHeight() == 0 || envelope.getWidth() == 0) {
				envelope.expandToInclude(rasterPolygon[0][0].getCoordinate());
			}

			updateViewContent();
		}

		private double getZoomFactor() {
			return zoomFactor;
		}

		/**
		 * Draws nothing until a shapefile has been loaded.
		 */
		public void paintComponent(Graphics g) {
			if (!shapeLoaded)
				return;
			if (isOpaque()) {
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			_paintComponent((Graphics2D) g);
		}

		/**
		 * Builds the view transform and returns the visible map rectangle. The transform puts
		 * center at the panel middle, scales each axis so the envelope fills the panel times
		 * zoomFactor, and flips y because screen y grows downward. A 600x400 panel showing a 10x5
		 * envelope at zoom 1 gives 60 and 80 pixels per unit, so the aspect ratio is not kept.
		 */
		public Envelope getScreenEnvelope() {
			affineTransform = new AffineTransform() {
				{
					// Compute zoom factor
					double zoomX = getWidth() / envelope.getWidth() * getZoomFactor();
					double zoomY = getHeight() / envelope.getHeight() * getZoomFactor();

					// apply translation from data coordinats to screen coordinates
					// note that many calculations of LiteRenderer will not be available
					// (e.g. adjust screen size with aspectRatio)
					translate(getWidth() / 2, getHeight() / 2);
					scale(zoomX, -zoomY);
					translate(-center.x, -center.y);
				}

			};
			// The inverse images of the two panel corners bound the visible map area; a failed
			// inversion leaves them at zero.
			Point corner1 = new Point(0, 0), corner2 = new Point(getSize().width, getSize().height);
			double result[] = new double[4];
			try {
				double src[] = new double[] { corner1.x, corner1.y, corner2.x, corner2.y };
				affineTransform.inverseTransform(src, 0, result, 0, 2);
			} catch (final Exception ex) {
			}
			Envelope env = new Envelope();
			env.expandToInclude(result[0], result[1]);
			env.expandToInclude(result[2], result[3]);
			return env;
		}

		private void _paintComponent(Graphics2D g) {
			g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));

			// Rebuilt at paint time so the renderer draws with the current center and zoomFactor.
			affineTransform = new AffineTransform() {
				{
					// A zero-size envelope calls updateViewContent first, before the scale divides
					// by that width or height.
					if (envelope.getWidth() == 0 || envelope.getHeight() == 0)
						updateViewContent();

					// Compute zoom factor
					double zoomX = getWidth() / envelope.getWidth() * getZoomFactor();
					double zoomY = getHeight() / envelope.getHeight() * getZoomFactor();

					// apply translation from data coordinats to screen coordinates
					// note that many calculations of LiteRenderer will not be available
					// (e.g. adjust screen size with aspectRatio)
					translate(getWidth() / 2, getHeight() / 2);
					scale(zoomX, -zoomY);
					translate(-center.x, -center.y);
				}

			};

			if (g != null && liteRenderer != null)
				liteRenderer.paint(g, getBounds(), affineTransform);
		}

		@Override
		public void invalidate() {
			super.invalidate();
			repaint();
		}
	}
}
