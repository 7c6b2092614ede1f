/*
 * Base type for mapping one two-element coordinate point to another.
 */
package solvaDex.gis;

public abstract class RasterTransformer {
	public abstract  double[] transform(double[] point);
}
