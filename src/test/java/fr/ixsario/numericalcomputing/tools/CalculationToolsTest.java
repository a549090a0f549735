package fr.ixsario.numericalcomputing.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import fr.ixsario.numericalcomputing.exception.CalculationInputException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class CalculationToolsTest {

	private static final double[] SORTED = { 1, 2, 2, 3 };

	/**
	 * Min: first index at or above, the length past the end; max: last at or below, -1 before the
	 * start.
	 */
	@Test
	public void sortedArraySearchAtTheEdges() {
		assertEquals(0, CalculationTools.getMinIndexInSortedArray(SORTED, 0));
		assertEquals(1, CalculationTools.getMinIndexInSortedArray(SORTED, 2));
		assertEquals(4, CalculationTools.getMinIndexInSortedArray(SORTED, 3.5));
		assertEquals(-1, CalculationTools.getMaxIndexInSortedArray(SORTED, 0.5));
		assertEquals(2, CalculationTools.getMaxIndexInSortedArray(SORTED, 2));
		assertEquals(3, CalculationTools.getMaxIndexInSortedArray(SORTED, 9));
	}

	/** Closest value above or below, clamped to the last or first index when there is none. */
	@Test
	public void closestIndexAboveAndBelow() {
		double[] q = { 0.1, 0.2, 0.3 };
		assertEquals(1, CalculationTools.getClosestIndexToSuperiorValue(q, 0.15));
		assertEquals(2, CalculationTools.getClosestIndexToSuperiorValue(q, 0.5));
		assertEquals(1, CalculationTools.getClosestIndexToInferiorValue(q, 0.25));
		assertEquals(0, CalculationTools.getClosestIndexToInferiorValue(q, 0.05));
	}

	/** NaN is skipped and the first wins on ties; the map forms give the frame id. */
	@Test
	public void extremumWithIndex() {
		double[] values = { Double.NaN, 5, 1, 5, 1 };
		assertArrayEquals(new double[] { 5, 1 }, CalculationTools.getMaximumValueWithIndex(values), 0);
		assertArrayEquals(new double[] { 1, 2 }, CalculationTools.getMinimumValueWithIndex(values), 0);
		Map<Integer, Double> byFrame = new LinkedHashMap<>();
		byFrame.put(7, 4d);
		byFrame.put(9, Double.NaN);
		byFrame.put(12, 8d);
		assertArrayEquals(new double[] { 8, 12 }, CalculationTools.getMaximumValueWithIndex(byFrame), 0);
		assertArrayEquals(new double[] { 4, 7 }, CalculationTools.getMinimumValueWithIndex(byFrame), 0);
	}

	/**
	 * The dynamic maximum is the best mean of 3 consecutive values, placed at the window's centre,
	 * not the lone spike at 1; a window outside [1, length] is rejected.
	 */
	@Test
	public void dynamicMaximum() throws Exception {
		double[] values = { 0, 10, 0, 0, 6, 6, 6, 0 };
		assertArrayEquals(new double[] { 6, 5 }, CalculationTools.getDynamicMaximumValueWithIndex(values, 3), 0);
		for (int window : new int[] { 0, 9 }) {
			try {
				CalculationTools.getDynamicMaximumValueWithIndex(values, window);
				fail();
			} catch (CalculationInputException expected) {
			}
		}
	}
}
