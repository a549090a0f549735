/*
 * First pass of a two-pass 2θ integration. For each pixel it stores 2θ in radians, from
 * CalculationTools.get2Theta, in a flat dimX·dimZ matrix and tracks the non-NaN minimum and
 * maximum. When the loop ends it builds an evenly stepped 2θ axis between those bounds and has the
 * subclass create a repartitor that shares the flat matrix and the axis; thetaLoopDone returns
 * that repartitor so the caller can run a second pass with it. initData must run before the pixel
 * loop so the bounds start at ±infinity.
 */
package fr.ixsario.numericalcomputing.tools.theta;

import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

public abstract class ATwoThetaBoundsCalculator extends ATwoThetaCalculator<double[]> {

	/**
	 * Second-pass calculator built from the axis; null while there is no axis.
	 */
	private ATwoThetaDataRepartitor resultCalculator;
	protected final double pixelSize;
	protected final double poniX;
	protected final double poniZ;
	protected final int dimX;
	protected final int dimZ;
	protected final double[] twoThetaFlatMatrix;
	/**
	 * Running 2θ bounds in radians, reset by initData.
	 */
	protected double min2Theta;
	protected double max2Theta;
	protected double[] twoThetaArray;
	protected double twoThetaStep;
	protected boolean stepInDegrees;

	public ATwoThetaBoundsCalculator(final double pixelSize, final double distance, final double cosDelta,
	        final double sinDelta, final double cosGamma, final double sinGamma, final double poniX, final double poniZ,
	        final int dimX, final int dimZ, final double step) {
		super(distance, cosDelta, sinDelta, cosGamma, sinGamma);
		this.pixelSize = pixelSize;
		this.poniX = poniX;
		this.poniZ = poniZ;
		// A negative dimension becomes 0, which gives an empty flat matrix.
		this.dimX = dimX < 0 ? 0 : dimX;
		this.dimZ = dimZ < 0 ? 0 : dimZ;
		twoThetaFlatMatrix = new double[this.dimX * this.dimZ];
		twoThetaStep = step;
		updateTwoThetaStep();
		resultCalculator = null;
	}

	@Override
	public ITwoThetaCalculator<?> thetaLoopDone() {
		buildTwoThetaArray();
		return resultCalculator;
	}

	@Override
	public void computeThetaData(final int x, final int z, final double x1, final double y1, final double z1,
	        final double norm, final double intensity) {
		final double theta2 = CalculationTools.get2Theta(y1, norm);
		if (!Double.isNaN(theta2)) {
			if (theta2 > max2Theta) {
				max2Theta = theta2;
			}
			if (theta2 < min2Theta) {
				min2Theta = theta2;
			}
		}
		// Row-major index, so x must be below dimX; NaN values are stored as well, though the
		// bounds ignore them.
		twoThetaFlatMatrix[z * dimX + x] = theta2;
	}

	@Override
	public double[] getData() {
		return twoThetaArray;
	}

	@Override
	public double getMinTheta() {
		return min2Theta;
	}

	@Override
	public void initData() {
		min2Theta = Double.POSITIVE_INFINITY;
		max2Theta = Double.NEGATIVE_INFINITY;
		twoThetaArray = null;
	}

	protected void updateTwoThetaStep() {
		// A NaN, infinite or zero step falls back to the default step, which is taken as radians;
		// any other value, negative included, is kept and taken as degrees.
		if ((Double.isNaN(twoThetaStep)) || (Double.isInfinite(twoThetaStep)) || (twoThetaStep == 0)) {
			twoThetaStep = CalculationTools.getDefault2ThetaStep(pixelSize, distance);
			stepInDegrees = false;
		}
		else {
			stepInDegrees = true;
		}
	}

	public double getTwoThetaStep() {
		return twoThetaStep;
	}

	/**
	 * Re-validates the step and rebuilds the axis and the repartitor from the current bounds, so
	 * these should come from a finished loop.
	 */
	public void setTwoThetaStep(double twoThetaStep) {
		this.twoThetaStep = twoThetaStep;
		updateTwoThetaStep();
		buildTwoThetaArray();
	}

	protected void buildTwoThetaArray() {
		final double minimum, maximum;
		// The bounds are held in radians; they are converted when the step is in degrees so that
		// axis and step share a unit.
		if (stepInDegrees) {
			minimum = Math.toDegrees(min2Theta);
			maximum = Math.toDegrees(max2Theta);
		}
		else {
			minimum = min2Theta;
			maximum = max2Theta;
		}
		// Only a non-negative length builds an axis. Its top is set to min + length·step so it
		// lands on the step grid: min 10, step 0.5 and length 4 give a top of 12.
		final int length = NumberArrayUtils.recoverLength(minimum, maximum, twoThetaStep);
		if (length > -1) {
			final double effectiveMax = minimum + (length * twoThetaStep);
			twoThetaArray = NumberArrayUtils.buildArray(minimum, twoThetaStep, effectiveMax);
		}
		else {
			twoThetaArray = null;
		}
		// Every rebuild replaces the repartitor, so any data held by the previous one is dropped.
		resetResultCalculator();
	}

	/**
	 * Null until an axis has been built.
	 */
	public double[][] getResultCalculatorData() {
		final double[][] result;
		if (resultCalculator == null) {
			result = null;
		}
		else {
			result = resultCalculator.getData();
		}
		return result;
	}

	public ITwoThetaCalculator<double[][]> getResultCalculator() {
		return resultCalculator;
	}

	public void resetResultCalculator() {
		if (twoThetaArray == null) {
			resultCalculator = null;
		}
		else {
			resultCalculator = generateResultCalculator();
			// Tells the repartitor whether the axis is in degrees, so it can convert the stored
			// radians to match.
			resultCalculator.setTwoThetaAlreadyInDegrees(stepInDegrees);
		}
	}

	protected abstract ATwoThetaDataRepartitor generateResultCalculator();

}
