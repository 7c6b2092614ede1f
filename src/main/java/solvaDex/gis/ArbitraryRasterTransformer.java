/*
 * Maps two-dimensional points between coordinate systems in one of two modes. In the first it
 * returns the point unchanged or with its two values swapped. In the second, two grids are given
 * as parallel latitude/longitude arrays, and the point is located among the nearest source node in
 * each of the four quadrants around it. The matching destination nodes are then blended by inverse
 * distance. load builds the grid mode from a properties file, and the grid constructor always maps
 * from the rotated arrays to the original ones.
 */
package solvaDex.gis;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

public class ArbitraryRasterTransformer extends RasterTransformer {
	private double[] lon_rotated = null;
	private double[] lat_rotated = null;
	private double[] lon_original = null;
	private double[] lat_original = null;
	
	/**
	 * Selectors for which array pair transform uses as source or destination; in grid mode any
	 * other value makes transform return null.
	 */
	public final static int ROTATED=0;
	public final static int NOTROTATED=1;

	/**
	 * When true, transform ignores the grids and only returns the point or its swapped values.
	 */
	boolean identTransform=true;
	boolean flip = false;
	private String name;

	int src_area;
	int dest_area;

	/**
	 *  constructor for identity transformation
	 * @param src
	 * @param dest
	 */
	public ArbitraryRasterTransformer(int src, int dest) {
		identTransform=true;

		name="identity";

		src_area=src;
		dest_area=dest;
	}
	
	/**
	 * constructor for identity or flip transformation
	 * @param flip:	flip = true (lon-lat transformation)
	 * 				flip = false (identity)
	 * @param src
	 * @param dest
	 */
	public ArbitraryRasterTransformer(int src, int dest, boolean flip) {
		identTransform=true;

		this.flip=flip;
		if(flip)
			name="flip dimensions";
		else
			name="identity";

		src_area=src;
		dest_area=dest;
	}

	/**
	 * constructor for arbitrary transformation
	 * @param identifier	name of transformation
	 * @param lon_rotated	src
	 * @param lat_rotated	src
	 * @param lon_org		dest
	 * @param lat_org		dest
	 */
	public ArbitraryRasterTransformer(String identifier, double[] lon_rotated, double[] lat_rotated, double[] lon_org, double[] lat_org) {
		// The arrays are stored by reference, not copied. transform indexes the destination arrays
		// with source indices, so both original arrays need at least as many entries as
		// lat_rotated.
		this.lat_original=lat_org;
		this.lon_original=lon_org;
		this.lat_rotated=lat_rotated;
		this.lon_rotated=lon_rotated;

		src_area=ROTATED;
		dest_area=NOTROTATED;
		identTransform=false;

		name=identifier;
	}

	/**
	 * Load raster transform from file
	 * @param file
	 * @return the imported raster transformer. returns null on IO or parse errors
	 */
	public static ArbitraryRasterTransformer load(File file) {
		Properties properties = new Properties();
		double[] lat_transformed, lon_transformed;
		double[] lat_original, lon_original;

		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		try {

			// Each key holds a comma-separated list of numbers. A missing key gives getProperty
			// null, which StringTokenizer rejects with an exception, and a malformed number also
			// throws; the catch below turns both into a null result.
			StringTokenizer tok_lat_o=new StringTokenizer(properties.getProperty("lat_original"),",");
			lat_original=new double[tok_lat_o.countTokens()];
			for(int i = 0; i<lat_original.length;i++) {
				lat_original[i] = Double.parseDouble(tok_lat_o.nextToken());
			}

			StringTokenizer tok_lon_o=new StringTokenizer(properties.getProperty("lon_original"),",");
			lon_original=new double[tok_lon_o.countTokens()];
			for(int i = 0; i<lon_original.length;i++) {
				lon_original[i] = Double.parseDouble(tok_lon_o.nextToken());
			}
			
			StringTokenizer tok_lat_t=new StringTokenizer(properties.getProperty("lat_transformed"),",");
			lat_transformed=new double[tok_lat_t.countTokens()];
			for(int i = 0; i<lat_transformed.length;i++) {
				lat_transformed[i] = Double.parseDouble(tok_lat_t.nextToken());
			}

			StringTokenizer tok_lon_t=new StringTokenizer(properties.getProperty("lon_transformed"),",");
			lon_transformed=new double[tok_lon_t.countTokens()];
			for(int i = 0; i<lon_transformed.length;i++) {
				lon_transformed[i] = Double.parseDouble(tok_lon_t.nextToken());
			}

		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}

		String name = properties.getProperty("identifier");

		// The transformed arrays become the rotated source and the original arrays the
		// destination; a missing identifier leaves the name, and so toString, null.
		return new ArbitraryRasterTransformer(name,lon_transformed,lat_transformed,lon_original,lat_original);
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public double[] transform(double[] point) {
		if(identTransform) {
			// Flipping builds a new array, while the identity case hands back the caller's own
			// array instance.
			if(flip)
				return new double[] {point[1],point[0]};
			else
				return point;
		}
		else {
			double[][] src=new double[2][];
			double[][] dest=new double[2][];
			
			// In grid mode point[0] is compared with the latitude arrays and point[1] with the
			// longitude arrays.
			double cx = point[0];
			double cy = point[1];

			switch(src_area) {
			case ROTATED: {
				src[0]=lat_rotated;
				src[1]=lon_rotated;
				break;
			}
			case NOTROTATED: {
				src[0]=lat_original;
				src[1]=lon_original;
				break;
			}
			default:
				return null;
			}

			switch(dest_area) {
			case ROTATED: {
				dest[0]=lat_rotated;
				dest[1]=lon_rotated;
				break;
			}
			case NOTROTATED: {
				dest[0]=lat_original;
				dest[1]=lon_original;
				break;
			}
			default:
				return null;
			}

			int[] enclosingGridRect = new int[4];
			double[] distance = {Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY};

			int N = src[0].length;
			// Each quadrant slot keeps the closest node lying on its side of both coordinates, in
			// the order both below, first above, both above, second above. Because the test is >=,
			// a later node at equal distance replaces an earlier one, and a node on an axis can
			// fill several slots.
			for(int k = 0; k<N; k++) {
				double current_distance = Math.sqrt((src[0][k]-cx)*(src[0][k]-cx)+(src[1][k]-cy)*(src[1][k]-cy));
				// find closest corner
				if((src[0][k]<=cx)&&(src[1][k]<=cy)&&(distance[0]>=current_distance)) {
					enclosingGridRect[0] = k;
					distance[0] = current_distance;
				}
				if((src[0][k]>=cx)&&(src[1][k]<=cy)&&(distance[1]>=current_distance)) {
					enclosingGridRect[1] = k;
					distance[1] = current_distance;
				}
				if((src[0][k]>=cx)&&(src[1][k]>=cy)&&(distance[2]>=current_distance)) {
					enclosingGridRect[2] = k;
					distance[2] = current_distance;
				}
				if((src[0][k]<=cx)&&(src[1][k]>=cy)&&(distance[3]>=current_distance)) {
					enclosingGridRect[3] = k;
					distance[3] = current_distance;
				}
			}

			double[] target = new double[2];
			// A node within 1e-5 of the point counts as a hit, and its destination is copied
			// directly, so the weighting never divides by a near-zero distance.
			if(distance[0]<=1e-5) {
				target[0]=dest[0][enclosingGridRect[0]];
				target[1]=dest[1][enclosingGridRect[0]];
				return target;
			}
			if(distance[1]<=1e-5) {
				target[0]=dest[0][enclosingGridRect[1]];
				target[1]=dest[1][enclosingGridRect[1]];
				return target;
			}
			if(distance[2]<=1e-5) {
				target[0]=dest[0][enclosingGridRect[2]];
				target[1]=dest[1][enclosingGridRect[2]];
				return target;
			}
			if(distance[3]<=1e-5) {
				target[0]=dest[0][enclosingGridRect[3]];
				target[1]=dest[1][enclosingGridRect[3]];
				return target;
			}
			
			// inverse distance weighting of the four corners
			double dist_sum = 1/distance[0]+1/distance[1]+1/distance[2]+1/distance[3];
			// A quadrant with no node keeps index 0 and infinite distance, so its weight
			// 1/infinity is 0. Example: distances 1, 1, 2, 2 give weights 1, 1, 0.5, 0.5 with sum
			// 3, so shares 1/3, 1/3, 1/6, 1/6.
			target[0]=0;
			target[1]=0;
			for(int i = 0; i<4; i++){
				target[0]+=dest[0][enclosingGridRect[i]]*((1/distance[i])/dist_sum);
				target[1]+=dest[1][enclosingGridRect[i]]*((1/distance[i])/dist_sum);
			}
			
			return target;
		}
	}
}
