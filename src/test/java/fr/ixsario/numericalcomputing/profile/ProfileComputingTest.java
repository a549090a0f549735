package fr.ixsario.numericalcomputing.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fr.ixsario.numericalcomputing.tools.ComponentUtils;

import org.junit.Test;

/**
 * Projections of a 2 x 3 matrix with one NaN pixel, bias 1 and the dark spectrum {1, 1, 2}: a
 * column loses its dark value per pixel, a row the sum of the dark values once.
 */
public class ProfileComputingTest {

	private static final double[][] MATRIX = { { 1, 2, 3 }, { 4, Double.NaN, 6 } };
	private static final double[] DARK = { 1, 1, 2 };

	@Test
	public void columnAndRowSums() {
		assertArrayEquals(new double[] { 1, 0, 3 }, ProfileComputing.sumColumnsProfileComputing(MATRIX, DARK, 1, false),
				1e-12);
		assertArrayEquals(new double[] { 0.5, 0, 1.5 },
				ProfileComputing.sumColumnsProfileComputing(MATRIX, DARK, 1, true), 1e-12);
		assertArrayEquals(new double[] { -1, 4 }, ProfileComputing.sumRowsProfileComputing(MATRIX, DARK, 1, false),
				1e-12);
		assertArrayEquals(new double[] { -1 / 3d, 2 }, ProfileComputing.sumRowsProfileComputing(MATRIX, DARK, 1, true),
				1e-12);
	}

	/** A dark spectrum of the wrong length is ignored and counted as an error (no dialog shown). */
	@Test
	public void wrongLengthDarkSpectrumIsIgnored() {
		ComponentUtils.setDisplayErrors(false);
		int errors = ComponentUtils.getErrorCount();
		assertArrayEquals(new double[] { 3, 1, 7 },
				ProfileComputing.sumColumnsProfileComputing(MATRIX, new double[] { 1, 1 }, 1, false), 1e-12);
		assertEquals(errors + 1, ComponentUtils.getErrorCount());
	}

	/**
	 * Poisson sigma sqrt(gain * (sum - n * bias) + n * u²), divided by n for a mean projection:
	 * column 0 sums 3 over 2 pixels, row 0 sums 3 over 3 pixels (gain 2, u 1).
	 */
	@Test
	public void projectionSigma() throws Exception {
		assertEquals(Math.sqrt(8), ProfileComputing.computeSigmaForProjectionX(MATRIX, 2, 1, 1, false)[0], 1e-12);
		assertEquals(Math.sqrt(8) / 2, ProfileComputing.computeSigmaForProjectionX(MATRIX, 2, 1, 1, true)[0], 1e-12);
		assertArrayEquals(new double[] { 3, Math.sqrt(2 * 8 + 2) },
				ProfileComputing.computeSigmaForProjectionZ(MATRIX, 2, 1, 1, false), 1e-12);
	}
}
