/*
 * Second pass of the 2θ integration. It takes the per-pixel 2θ values from the bounds pass and the
 * evenly stepped 2θ axis, maps each pixel to a bin of that axis, and hands the intensity to the
 * subclass's fillSpectrum. Each pixel's bin is cached in a parallel flat matrix, so once a full
 * loop has ended hasSimplifiedAlgorithm turns true and later loops read the cache instead of
 * recomputing. Setting a new axis clears the cache and has the subclass reset its data.
 */
package fr.ixsario.numericalcomputing.tools.theta;

import fr.ixsario.lib.project.math.NumberArrayUtils;

import java.util.Arrays;

public abstract class ATwoThetaDataRepartitor extends ATwoThetaCalculator<double[][]> {

	protected final int dimX;
	protected final int dimZ;
	protected final double[] twoThetaFlatMatrix;
	protected int[] twoThetaRepartitionFlatMatrix;
	protected double[] twoThetaArray;
	protected final double pixelSize;
	protected double min2theta;
	protected double twoThetaStep;
	protected boolean twoThetaAlreadyInDegrees;
	protected boolean twoThetaRepatitionDone;

	public ATwoThetaDataRepartitor(final double pixelSize, final double distance, final double cosDelta,
	        final double sinDelta, final double cosGamma, final double sinGamma, final double[] twoThetaArray,
	        final double twoThetaStep, final double[] twoThetaFlatMatrix, final int dimX, final int dimZ) {
		super(distance, cosDelta, sinDelta, cosGamma, sinGamma);
		this.pixelSize = pixelSize;
		this.twoThetaArray = twoThetaArray;
		// Reading element 0 requires a non-null, non-empty axis; that element is the origin of the
		// bin index.
		min2theta = twoThetaArray[0];
		this.dimX = dimX < 0 ? 0 : dimX;
		this.dimZ = dimZ < 0 ? 0 : dimZ;
		// The same array the bounds calculator fills, not a copy; its values are in radians.
		this.twoThetaFlatMatrix = twoThetaFlatMatrix;
		twoThetaRepartitionFlatMatrix = new int[twoThetaFlatMatrix.length];
		// -1 marks a pixel whose bin is not cached yet.
		Arrays.fill(twoThetaRepartitionFlatMatrix, -1);
		twoThetaAlreadyInDegrees = false;
		this.twoThetaStep = twoThetaStep;
		twoThetaRepatitionDone = false;
	}

	public boolean isTwoThetaAlreadyInDegrees() {
		return twoThetaAlreadyInDegrees;
	}

	public void setTwoThetaArray(final double[] twoThetaArray) {
		// A null or empty array is ignored, and the current axis is kept.
		if (twoThetaArray != null && twoThetaArray.length > 0) {
			this.twoThetaArray = twoThetaArray;
			min2theta = twoThetaArray[0];
			// The step is rebuilt from the first value, the last value and the count so it matches
			// the new axis; the cache is cleared because the old bins no longer apply.
			twoThetaStep = NumberArrayUtils.recoverStep(twoThetaArray[0], twoThetaArray[twoThetaArray.length - 1],
			        twoThetaArray.length);
			twoThetaRepartitionFlatMatrix = new int[twoThetaFlatMatrix.length];
			Arrays.fill(twoThetaRepartitionFlatMatrix, -1);
			twoThetaRepatitionDone = false;
			// Lets the subclass size its per-bin storage to the new axis.
			initData();
		}
	}

	public void setTwoThetaAlreadyInDegrees(final boolean twoThetaAlreadyInDegrees) {
		this.twoThetaAlreadyInDegrees = twoThetaAlreadyInDegrees;
		// Origin and step are re-read from the axis, so after TiltedCirclesRepartitor converts the
		// axis to degrees they are in degrees too; the cached bins are kept.
		min2theta = twoThetaArray[0];
		twoThetaStep = NumberArrayUtils.recoverStep(min2theta, twoThetaArray[twoThetaArray.length - 1],
		        twoThetaArray.length);
	}

	@Override
	public boolean hasSimplifiedAlgorithm() {
		return twoThetaRepatitionDone;
	}

	@Override
	public void computeThetaDataSimplified(final int x, final int z, final double x1, final double y1,
	        final double z1, final double norm, final double intensity) {
		// Reuses the bin that computeThetaData cached for this pixel. A pixel with no cached bin, NaN in
		// the earlier pass, goes through computeThetaData, and NaN intensities are skipped as there.
		final int index = twoThetaRepartitionFlatMatrix[z * dimX + x];
		if (index < 0) {
			computeThetaData(x, z, x1, y1, z1, norm, intensity);
		} else if (!Double.isNaN(intensity)) {
			fillSpectrum(index, intensity, x1, y1, z1, norm);
		}
	}

	@Override
	public void computeThetaData(final int x, final int z, final double x1, final double y1, final double z1,
	        final double norm, final double intensity) {
		// A pixel with NaN intensity is skipped and its cache entry is not written, so it is
		// computed again in later passes.
		if (!Double.isNaN(intensity)) {
			final int matrixIndex = z * dimX + x;
			double theta = twoThetaFlatMatrix[matrixIndex];
			// The stored 2θ is in radians; it is converted when the axis is in degrees so that
			// value and origin share a unit.
			if (isTwoThetaAlreadyInDegrees()) {
				theta = Math.toDegrees(theta);
			}
			// The index is not range-checked here. It is cached as it comes back, and a negative
			// one sends this pixel through the full computation in every later simplified pass.
			final int index = NumberArrayUtils.getIndexInArray(theta, min2theta, twoThetaStep);
			twoThetaRepartitionFlatMatrix[matrixIndex] = index;
			fillSpectrum(index, intensity, x1, y1, z1, norm);
		}
	}

	@Override
	public ITwoThetaCalculator<?> thetaLoopDone() {
		// Marks the cache as complete so later loops take the simplified path; no further
		// calculator follows.
		twoThetaRepatitionDone = true;
		return null;
	}

	protected abstract void fillSpectrum(int index, double intensity, double x1, double y1, double z1, double norm);

	@Override
	public double getMinTheta() {
		return min2theta;
	}

}
