/*
 * Builds the matrix of i² + 3j² at two shapes and runs every gradient type through the factories
 * of both gradient packages. Each result is checked row by row against the closed-form values, and
 * a type outside the factory's range must be refused.
 */
package fr.ixsario.numericalcomputing.matrix.gradient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Both gradient packages, on m[i][j] = i² + 3j², whose diagonal differences give 2i along x, 6j
 * along y and 4·sqrt(i² + 9j²) for the absolute gradient, on every inner cell; the border stays 0.
 */
public class GradientTest {

	private static double[][] matrix(int rows, int columns) {
		double[][] m = new double[rows][columns];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				m[i][j] = i * i + 3 * j * j;
			}
		}
		return m;
	}

	private static void check(int type, double[][] result, int rows, int columns) {
		assertEquals(rows, result.length);
		for (int i = 0; i < rows; i++) {
			double[] expected = new double[columns];
			// Folding the inner-row test into the loop guard keeps the loop from running on the
			// first and last rows, so those rows stay all zeros, and j from 1 to columns - 2
			// leaves the border columns zero too.
			for (int j = 1; (i > 0) && (i < rows - 1) && (j < columns - 1); j++) {
				// Type 0 expects 2i, type 1 expects 6j and any other type the absolute value; for
				// example, i = 1 and j = 1 give 4·sqrt(1 + 9).
				expected[j] = type == 0 ? 2 * i : type == 1 ? 6 * j : 4 * Math.sqrt(i * i + 9 * j * j);
			}
			assertArrayEquals(expected, result[i], 1e-9);
		}
	}

	@Test
	public void gradientsOfSquareAndNonSquareMatrices() {
		// The 5 x 7 shape makes any swap of rows and columns fail, which a square matrix would
		// hide.
		for (int[] shape : new int[][] { { 5, 5 }, { 5, 7 } }) {
			double[][] m = matrix(shape[0], shape[1]);
			for (int type = GradientManagerFactory.GARDIANT_X; type <= GradientManagerFactory.GARDIANT_ABS; type++) {
				check(type, GradientManagerFactory.getImpl(type).calculateGradiantMatrice(m), shape[0], shape[1]);
				// The fully qualified name reaches the factory of the other package, which has the
				// same simple name.
				check(type, fr.ixsario.numericalcomputing.matrice.gradient.GradientManagerFactory.getImpl(type)
						.calculateGradiantMatrice(m), shape[0], shape[1]);
			}
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownGradientType() {
		GradientManagerFactory.getImpl(3);
	}
}
