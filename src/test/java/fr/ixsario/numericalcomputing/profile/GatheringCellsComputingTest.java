package fr.ixsario.numericalcomputing.profile;

import static fr.ixsario.numericalcomputing.tools.MatrixCalculationToolsTest.*;
import static org.junit.Assert.assertEquals;

import fr.ixsario.numericalcomputing.tools.CalculationTools;
import fr.ixsario.numericalcomputing.tools.SigmaType;

import org.junit.Test;

/**
 * Circle gathering of the ring image of MatrixCalculationToolsTest (100 on the 40 pixels 6 pixels
 * from the PONI once rounded, 0 elsewhere after the bias).
 */
public class GatheringCellsComputingTest {

	private static final double Q = CalculationTools.getQFrom2ThetaRadians(RING, LAMBDA);

	/**
	 * Crown 6 is at the ring's 2θ and q and holds the peak, split or not. Unsplit, it is the mean
	 * 100 over cos³2θ; its Poisson sigma is sqrt(gain * 4000 + 40 * 2²) / 40 / cos³2θ, its variance
	 * sigma 0 (equal pixels), and MAX keeps the larger.
	 */
	@Test
	public void integerCrownsGiveTheRingAtItsCrown() throws Exception {
		double[] distanceToPONI = new double[SIZE * SIZE];
		for (int i = 0; i < distanceToPONI.length; i++) {
			distanceToPONI[i] = Math.hypot(i % SIZE - 10, i / SIZE - 10);
		}
		double cos3 = CalculationTools.cube(Math.cos(RING));
		double poisson = Math.sqrt(3 * 4000 + 40 * 4) / 40 / cos3;
		for (boolean split : new boolean[] { false, true }) {
			for (SigmaType type : SigmaType.values()) {
				assertEquals(type, SigmaType.fromTypeName(type.getName()));
				double[][] result = GatheringCellsComputing.circleGatheringCalculationSigmaWithIntegerCrownCenters(
						flat(ring()), SIZE, SIZE, PONI, PONI, PIXEL, DISTANCE, 3, (short) 1, 2, LAMBDA, split, true,
						distanceToPONI, type);
				assertEquals(RADIUS, CalculationTools.getMaximumValueWithIndex(result[0])[1], 0);
				assertEquals(Math.toDegrees(RING), result[2][RADIUS], 1e-12);
				assertEquals(Q, result[3][RADIUS], 1e-12);
				if (!split) {
					assertEquals(100 / cos3, result[0][RADIUS], 1e-9);
					assertEquals(type == SigmaType.VARIANCE ? 0 : poisson, result[1][RADIUS], 1e-9);
				}
			}
		}
		// The sub-region of columns 11 to 20, whose nearest pixel is 1 pixel from the PONI, still
		// has the ring in crown 6, labelled with its 2θ.
		double[] sub = new double[10 * SIZE], subDistanceToPONI = new double[sub.length];
		for (int i = 0; i < sub.length; i++) {
			sub[i] = ring()[i / 10][11 + i % 10];
			subDistanceToPONI[i] = Math.hypot(1 + i % 10, i / 10 - 10);
		}
		double[][] result = GatheringCellsComputing.circleGatheringCalculationSigmaWithIntegerCrownCenters(sub, 10,
				SIZE, 11, 0, SIZE, SIZE, PONI, PONI, PIXEL, DISTANCE, 3, (short) 1, 2, LAMBDA, false, false,
				subDistanceToPONI, SigmaType.POISSON);
		assertEquals(RADIUS, CalculationTools.getMaximumValueWithIndex(result[0])[1], 0);
		assertEquals(Math.toDegrees(RING), result[2][RADIUS], 1e-12);
	}

	/** The tilted gathering with no tilt puts the ring in the bin of its 2θ and q. */
	@Test
	public void tiltedCircleGatheringGivesTheRingAtItsAngle() throws Exception {
		double[][] result = GatheringCellsComputing.tiltedCircleGathering(ring(), PONI, PONI, 0, PIXEL, DISTANCE, 3,
				(short) 1, 2, LAMBDA);
		int peak = (int) CalculationTools.getMaximumValueWithIndex(result[0])[1];
		double step = result[2][1] - result[2][0];
		assertEquals(Math.toDegrees(RING), result[2][peak], step);
		assertEquals(Q, result[3][peak], Q / RADIUS);
		assertEquals(100, result[0][peak], 0.05);
		assertEquals(Math.sqrt(3 * 4000 + 40 * 4) / 40, result[1][peak], 1e-3);
	}
}
