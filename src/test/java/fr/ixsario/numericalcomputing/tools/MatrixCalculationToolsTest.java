package fr.ixsario.numericalcomputing.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fr.ixsario.numericalcomputing.tools.abscissa.IAbscissaCalculator;
import fr.ixsario.numericalcomputing.tools.theta.ATwoThetaBoundsCalculator;
import fr.ixsario.numericalcomputing.tools.theta.QConstCalculator;
import fr.ixsario.numericalcomputing.tools.theta.TiltedCirclesCalculator;
import fr.ixsario.numericalcomputing.tools.theta.TwoThetaConstCalculator;
import fr.ixsario.numericalcomputing.tools.theta.TwoThetaPsiCalculator;

import org.junit.Test;

/**
 * Fat and flat matrix jobs on a 21 x 21 detector (pixel 172 µm, 100 mm away, PONI at the centre of
 * pixel 10, 10) holding 101 on the pixels 6 pixels from the centre once rounded and 1 elsewhere;
 * with the bias 1 the ring is 100 on a 0 background.
 */
public class MatrixCalculationToolsTest {

	public static final int SIZE = 21, RADIUS = 6;
	public static final double PIXEL = 172, DISTANCE = 100, PONI = 10.5, LAMBDA = 1;
	/** 2θ of the ring in radians. */
	public static final double RING = Math.atan(RADIUS * PIXEL / 1000 / DISTANCE);

	public static double[][] ring() {
		double[][] image = new double[SIZE][SIZE];
		for (int z = 0; z < SIZE; z++) {
			for (int x = 0; x < SIZE; x++) {
				image[z][x] = Math.round(Math.hypot(x - 10, z - 10)) == RADIUS ? 101 : 1;
			}
		}
		return image;
	}

	public static double[] flat(double[][] image) {
		double[] flat = new double[SIZE * SIZE];
		for (int z = 0; z < SIZE; z++) {
			System.arraycopy(image[z], 0, flat, z * SIZE, SIZE);
		}
		return flat;
	}

	/** Runs computeAbscissa on the ring, as a 2-D matrix or as flat data. */
	private static void run(IAbscissaCalculator<?> calculator, boolean flat) throws Exception {
		if (flat) {
			FlatMatrixCalculationTools.computeAbscissa(flat(ring()), SIZE, SIZE, 0, 0, (short) 1, PONI, PONI, 1, 0, 1,
					0, PIXEL, DISTANCE, LAMBDA, calculator, SigmaType.POISSON, false, false, null);
		} else {
			FatMatrixCalculationTools.computeAbscissa(ring(), SIZE, SIZE, (short) 1, PONI, PONI, 1, 0, 1, 0, PIXEL,
					DISTANCE, LAMBDA, calculator, SigmaType.POISSON, false, false, null);
		}
	}

	/**
	 * The 2θ profile peaks at the ring's angle with mean 100 (the cos³ weights are 0.9998) and the
	 * Poisson sigma of the mean of its 40 pixels, sqrt(gain * 4000 + 40 * 2²) / 40. The 2-D run uses
	 * the default step in radians (one pixel), the flat run a 0.1° step.
	 */
	@Test
	public void tiltedCirclesGiveTheRingProfile() throws Exception {
		for (boolean flat : new boolean[] { false, true }) {
			TiltedCirclesCalculator calculator = new TiltedCirclesCalculator(PIXEL, DISTANCE, 1, 0, 1, 0, 3, 2,
					LAMBDA, PONI, PONI, SIZE, SIZE, flat ? 0.1 : Double.NaN);
			run(calculator, flat);
			double[][] result = calculator.getResultCalculatorData();
			double[] twoTheta = result[2];
			double step = twoTheta[1] - twoTheta[0];
			assertEquals(flat ? 0.1 : Math.toDegrees(PIXEL / 1000 / DISTANCE), step, 1e-9);
			int peak = (int) CalculationTools.getMaximumValueWithIndex(result[0])[1];
			assertEquals(Math.toDegrees(RING), twoTheta[peak], step);
			assertEquals(100, result[0][peak], 0.05);
			assertEquals(0, result[0][peak - 2], 1e-12);
			assertEquals(Math.sqrt(3 * 4000 + 40 * 4) / 40, result[1][peak], 1e-3);
			assertEquals(4 * Math.PI * Math.sin(Math.toRadians(twoTheta[peak]) / 2) / LAMBDA, result[3][peak], 1e-12);
			assertEquals(Double.NaN, result[0][twoTheta.length - 1], 0);
		}
	}

	/**
	 * The repartitor of a first image, with a NaN pixel on the ring, runs on a next image with
	 * another NaN pixel on the ring through its cached bins: the ring and the 2θ axis, in degrees,
	 * come out as before.
	 */
	@Test
	public void aRepartitorRunsAgainOnTheNextImage() throws Exception {
		double[][] first = ring(), next = ring();
		first[10][4] = Double.NaN;
		next[10][16] = Double.NaN;
		TiltedCirclesCalculator tilted = new TiltedCirclesCalculator(PIXEL, DISTANCE, 1, 0, 1, 0, 3, 2, LAMBDA, PONI,
				PONI, SIZE, SIZE, Double.NaN);
		TwoThetaPsiCalculator psi = new TwoThetaPsiCalculator(PIXEL, DISTANCE, 1, 0, 1, 0, PONI, PONI, SIZE, SIZE,
				Double.NaN, 45);
		for (ATwoThetaBoundsCalculator calculator : new ATwoThetaBoundsCalculator[] { tilted, psi }) {
			FatMatrixCalculationTools.computeAbscissa(first, SIZE, SIZE, (short) 1, PONI, PONI, 1, 0, 1, 0, PIXEL,
					DISTANCE, LAMBDA, calculator, SigmaType.POISSON, false, false, null);
			double[][] result = calculator.getResultCalculatorData();
			double[] twoTheta = calculator.getData().clone();
			double[] peak = { result[0][RADIUS], result[result.length - 1][RADIUS] };
			FatMatrixCalculationTools.computeAbscissa(next, SIZE, SIZE, (short) 1, PONI, PONI, 1, 0, 1, 0, PIXEL,
					DISTANCE, LAMBDA, calculator.getResultCalculator(), SigmaType.POISSON, false, false, null);
			result = calculator.getResultCalculatorData();
			assertArrayEquals(peak, new double[] { result[0][RADIUS], result[result.length - 1][RADIUS] }, 0.01);
			assertArrayEquals(twoTheta, calculator.getData(), 0);
			assertEquals(Math.toDegrees(RING), twoTheta[RADIUS], Math.toDegrees(PIXEL / 1000 / DISTANCE));
		}
	}

	/** Every ψ row of the ψ x 2θ map holds the ring at its 2θ bin and 0 two bins inside. */
	@Test
	public void twoThetaPsiMapsTheRingInEveryPsiRow() throws Exception {
		TwoThetaPsiCalculator calculator = new TwoThetaPsiCalculator(PIXEL, DISTANCE, 1, 0, 1, 0, PONI, PONI, SIZE,
				SIZE, Double.NaN, 45);
		run(calculator, false);
		assertArrayEquals(new double[] { 0, 45, 90, 135, 180, 225, 270, 315 }, calculator.getPsi(), 0);
		double[][] map = calculator.getResultCalculatorData();
		assertEquals(8, map.length);
		for (double[] row : map) {
			assertEquals(100, row[RADIUS], 0.05);
			assertEquals(0, row[RADIUS - 2], 1e-12);
		}
	}

	/**
	 * Pixels within half a pixel's angle of the ring's 2θ, or of its q, give a flat ψ profile of
	 * 100 on a 30° ψ axis.
	 */
	@Test
	public void constantTwoThetaAndQGiveTheRingPsiProfile() throws Exception {
		double half = PIXEL / 2000 / DISTANCE;
		double q = CalculationTools.getQFrom2ThetaRadians(RING, LAMBDA);
		double dq = CalculationTools.getQFrom2ThetaRadians(RING + half, LAMBDA) - q;
		IAbscissaCalculator<?>[] calculators = {
				new TwoThetaConstCalculator(Math.toDegrees(RING), Math.toDegrees(half), 30, DISTANCE, 1, 0, 1, 0, 1, 0),
				new QConstCalculator(q, dq, 30, DISTANCE, 1, 0, 1, 0, LAMBDA, 1, 0) };
		for (IAbscissaCalculator<?> calculator : calculators) {
			run(calculator, true);
			double[][] result = (double[][]) calculator.getData();
			assertArrayEquals(new double[] { 12, 0, 330 }, new double[] { result[2].length, result[2][0], result[2][11] }, 0);
			for (double value : result[0]) {
				assertEquals(100, value, 0.05);
			}
		}
	}

	/** An off-centre spot gives its weighted pixel centre; an all-zero matrix gives NaN. */
	@Test
	public void centerOfMass() {
		double[][] matrix = new double[3][4];
		matrix[1][2] = 1;
		matrix[1][3] = 3;
		assertArrayEquals(new double[] { 3.25, 1.5 }, FatMatrixCalculationTools.matrixCenterOfMass(matrix), 1e-12);
		assertArrayEquals(new double[] { 3.25, 1.5 },
				FlatMatrixCalculationTools.matrixCenterOfMass(new double[] { 0, 0, 0, 0, 0, 0, 1, 3, 0, 0, 0, 0 }, 4, 3),
				1e-12);
		assertArrayEquals(new double[] { Double.NaN, Double.NaN },
				FatMatrixCalculationTools.matrixCenterOfMass(new double[3][4]), 0);
		assertArrayEquals(new double[] { Double.NaN, Double.NaN },
				FlatMatrixCalculationTools.matrixCenterOfMass(new double[12], 4, 3), 0);
	}
}
