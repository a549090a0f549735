package fr.ixsario.numericalcomputing.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CartographyToolsTest {

	/**
	 * A 3 x 2 scan with a 0.1 step: x positions and data are indexed [x][z], z positions [z][x],
	 * and the result [z][x]. The sample at x index 2, z index 1 was read at x = 0.1, so its cell
	 * averages two samples and the cell it left is NaN.
	 */
	@Test
	public void regridAveragesSamplesOnTheGrid() {
		double[][] x = { { 0, 0 }, { 0.1, 0.1 }, { 0.2, 0.1 } };
		double[][] z = { { 0, 0, 0 }, { 0.1, 0.1, 0.1 } };
		double[][] data = { { 1, 2 }, { 3, 4 }, { 5, 8 } };
		double[][] regrid = CartographyTools.regrid(data, x, z);
		assertArrayEquals(new double[] { 1, 3, 5 }, regrid[0], 1e-12);
		assertArrayEquals(new double[] { 2, 6, Double.NaN }, regrid[1], 1e-12);

		// A 2 x 2 scan with a 0.1 X step and a 0.5 Z step is regridded at 0.5 on both axes.
		regrid = CartographyTools.regrid(new double[][] { { 1, 2 }, { 3, 4 } },
				new double[][] { { 0, 0 }, { 0.1, 0.1 } }, new double[][] { { 0, 0 }, { 0.5, 0.5 } });
		assertArrayEquals(new double[][] { { 2 }, { 3 } }, regrid);

		// A grid 2 cells wide can not hold the sample at x = 0.2.
		try {
			CartographyTools.computeRegrid(data, x, z, new double[] { 0.1, 0.1 }, 0, 2, 0, 2);
			fail();
		} catch (IllegalArgumentException e) {
			// expected
		}
	}
}
