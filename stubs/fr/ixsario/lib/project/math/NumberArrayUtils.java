/*
 * Stand-in for the maker's library class fr.ixsario.lib.project.math.NumberArrayUtils, which can
 * not be had. Only the members the project calls, written from their callers.
 */
package fr.ixsario.lib.project.math;

/**
 * Evenly spaced arrays a[i] = min + i * step, both ends included.
 */
public final class NumberArrayUtils {

	private NumberArrayUtils() {
	}

	/**
	 * @return The number of points from min to max in step steps, both ends included, so (10, 11.5,
	 *         0.5) gives 4; -1 when it can not be computed (NaN or infinite input, zero step, max
	 *         before min in the step's direction).
	 */
	public static int recoverLength(double min, double max, double step) {
		double intervals = (max - min) / step;
		if (Double.isNaN(intervals) || Double.isInfinite(intervals) || (step == 0)
				|| Double.isInfinite(min) || Double.isInfinite(max)) {
			return -1;
		}
		long count = Math.round(intervals) + 1;
		return (count < 1) || (count >= Integer.MAX_VALUE) ? -1 : (int) count;
	}

	/**
	 * @return {min, min + step, ...} with recoverLength(min, max, step) values; empty, never null,
	 *         when that length can not be computed.
	 */
	public static double[] buildArray(double min, double step, double max) {
		int length = recoverLength(min, max, step);
		double[] array = new double[Math.max(length, 0)];
		for (int i = 0; i < array.length; i++) {
			array[i] = min + i * step;
		}
		return array;
	}

	/**
	 * @return The step of an evenly spaced array from its first and last values; NaN for one value.
	 */
	public static double recoverStep(double first, double last, int length) {
		return (last - first) / (length - 1.0);
	}

	/**
	 * @return The index of the array point nearest to value, or -1 for a NaN or infinite input, a
	 *         zero step or a value more than half a step before the first point.
	 */
	public static int getIndexInArray(double value, double min, double step) {
		double position = (value - min) / step;
		if (Double.isNaN(position) || Double.isInfinite(position) || (step == 0)) {
			return -1;
		}
		long index = Math.round(position);
		return (index < 0) || (index > Integer.MAX_VALUE) ? -1 : (int) index;
	}
}
