/*
 * Accumulates intensity per 2θ bin. At the end of the loop it passes the sums to CalculationTools
 * for mean intensity and sigma, converts the axis to degrees if needed, and computes q for each
 * bin from the wavelength. initData must run before filling because it allocates the sum, surface
 * and q arrays. Bins start as NaN, so a bin that no pixel reaches stays NaN in the sums.
 */
package fr.ixsario.numericalcomputing.tools.theta;

import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.util.Arrays;

/**
 * Result rows are mean intensity, sigma, 2θ in degrees, and q. The q row is null when q was not
 * allocated.
 */
public class TiltedCirclesRepartitor extends ATwoThetaDataRepartitor {

	protected double[][] result;
	protected double[] spectrumResult;
	protected double[] totalSurface;
	protected double[] q;
	protected final double gain;
	protected final double detectorBasedUncertainty;
	protected final double lambda;
	protected boolean computeQ;

	public TiltedCirclesRepartitor(final double pixelSize, final double distance, final double cosDelta,
	        final double sinDelta, final double cosGamma, final double sinGamma, final double gain,
	        final double detectorBasedUncertainty, final double lambda, final double[] twoThetaArray,
	        final double twoThetaArrayStep, final double[] twoThetaFlatMatrix, final int dimX, final int dimZ) {
		super(pixelSize, distance, cosDelta, sinDelta, cosGamma, sinGamma, twoThetaArray, twoThetaArrayStep,
		        twoThetaFlatMatrix, dimX, dimZ);
		this.gain = gain;
		this.detectorBasedUncertainty = detectorBasedUncertainty;
		this.lambda = lambda;
		computeQ = true;
	}

	@Override
	protected void fillSpectrum(final int index, final double intensity, final double x1, final double y1,
	        final double z1, final double norm) {
		// The first hit replaces the NaN start value and later hits add to it: intensities 3 and
		// then 4 give 7.
		if (Double.isNaN(spectrumResult[index])) {
			spectrumResult[index] = intensity;
		}
		else {
			spectrumResult[index] += intensity;
		}
		// Each hit also adds the pixel's spherical correction to the bin's surface, which is
		// passed with the sums to the mean and sigma calculation.
		totalSurface[index] += CalculationTools.getEwaldSphericalCorrection(distance, norm);
	}

	@Override
	public ITwoThetaCalculator<?> thetaLoopDone() {
		twoThetaRepatitionDone = true;
		final double[] sigma = CalculationTools.calculateMeanIntensityAndSigma(spectrumResult, totalSurface, gain,
		        detectorBasedUncertainty);
		//converti en degrée
		if (twoThetaAlreadyInDegrees) {
			// conversion des x en q
			if (isComputeQ()) {
				// The axis is already in degrees, so each value is converted back to radians for
				// q.
				for (int i = 0; i < twoThetaArray.length; i++) {
					q[i] = CalculationTools.getQFrom2ThetaRadians(Math.toRadians(twoThetaArray[i]), lambda);
				}
			}
		}
		else {
			// conversion des x en q
			if (isComputeQ()) {
				// The axis is still in radians, so q uses the raw value before the entry is
				// converted to degrees in place; within each iteration q must come first.
				for (int i = 0; i < twoThetaArray.length; i++) {
					q[i] = CalculationTools.getQFrom2ThetaRadians(twoThetaArray[i], lambda);
					twoThetaArray[i] = Math.toDegrees(twoThetaArray[i]);
				}
			}
			else {
				for (int i = 0; i < twoThetaArray.length; i++) {
					twoThetaArray[i] = Math.toDegrees(twoThetaArray[i]);
				}
			}
			// The axis is now in degrees, and a later loop must not convert it again.
			setTwoThetaAlreadyInDegrees(true);
		}

		// The rows are these arrays themselves. The axis row is the same array the bounds
		// calculator handed over, so the in-place conversion to degrees also changes that array.
		result[0] = spectrumResult;
		result[1] = sigma;
		result[2] = twoThetaArray;
		result[3] = q;

		return null;
	}

	public double[][] getData() {
		return result;
	}

	@Override
	public double getMinTheta() {
		return min2theta;
	}

	@Override
	public void initData() {
		// Runs again whenever the axis changes, so every bin array matches its length; when
		// computeQ is off, q keeps whatever array it already had.
		result = new double[4][];
		spectrumResult = new double[twoThetaArray.length];
		Arrays.fill(spectrumResult, Double.NaN);
		totalSurface = new double[twoThetaArray.length];
		if (isComputeQ()) {
			q = new double[twoThetaArray.length];
		}
	}

	public double[] getQ() {
		return q;
	}

	public void setQ(double[] q) {
		this.q = q;
	}

	public boolean isComputeQ() {
		return computeQ;
	}

	/**
	 * Checked both when allocating in initData and when filling q at the end of the loop.
	 */
	public void setComputeQ(boolean computeQ) {
		this.computeQ = computeQ;
	}
}
