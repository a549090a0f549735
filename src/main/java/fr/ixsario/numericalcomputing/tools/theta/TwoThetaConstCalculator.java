/*
 * Azimuthal profile of one 2θ ring. Each pixel whose 2θ, in degrees, lies within refValue ±
 * deltaValue adds its intensity to a psi bin, with the bins built from 0 in psiStep increments up
 * to 360 − psiStep. Each bin also sums the spherical correction of its pixels, and at the end of
 * the loop both sums go to CalculationTools for mean intensity and sigma. initData must run before
 * the loop to allocate the bins; the result rows are intensity, sigma and psi.
 */
package fr.ixsario.numericalcomputing.tools.theta;

import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

public class TwoThetaConstCalculator extends ATwoThetaCalculator<double[][]> {

	protected final double refValue;
	protected final double deltaValue;
	protected final double psiStep;
	protected double[] spectrumResult;
	protected double[] count;
	protected final double[] psi;
	protected double[][] result;
	double gain;
	double detectorBasedUncertainty;

	public TwoThetaConstCalculator(final double refValue, final double deltaValue, final double psiStep,
	        final double distance, final double cosDelta, final double sinDelta, final double cosGamma,
	        final double sinGamma, final double gain, final double detectorBasedUncertainty) {
		super(distance, cosDelta, sinDelta, cosGamma, sinGamma);
		this.refValue = refValue;
		// A NaN delta becomes 0 and a negative one its absolute value, so the window is never
		// inverted: -0.5 gives refValue ± 0.5.
		this.deltaValue = Double.isNaN(deltaValue) ? 0 : Math.abs(deltaValue);
		// A NaN, zero or negative psi step falls back to 1, which gives 360 bins from 0 to 359.
		this.psiStep = ((Double.isNaN(psiStep)) || (psiStep <= 0)) ? 1 : psiStep;
		psi = NumberArrayUtils.buildArray(0.0, this.psiStep, 360 - this.psiStep);
		this.gain = gain;
		this.detectorBasedUncertainty = detectorBasedUncertainty;
	}

	@Override
	public void initData() {
		spectrumResult = new double[psi.length];
		count = new double[psi.length];
	}

	@Override
	public void computeThetaData(final int x, final int z, final double x1, final double y1, final double z1,
	        final double norm, final double intensity) {
		// Pixels outside the window or with NaN intensity are skipped.
		if (isValidTwoTheta(CalculationTools.get2Theta(y1, norm)) && !Double.isNaN(intensity)) {
			final int psiIndex = CalculationTools.getPsiIndex(x1, y1, z1, psiStep);
			// A negative psi index drops the pixel.
			if (psiIndex > -1) {
				spectrumResult[psiIndex] += intensity;
				count[psiIndex] += CalculationTools.getEwaldSphericalCorrection(distance, norm);
			}
		}
	}

	protected boolean isValidTwoTheta(final double twoTheta) {
		boolean inRange;
		if (Double.isNaN(twoTheta)) {
			inRange = false;
		}
		else {
			final double degrees = Math.toDegrees(twoTheta);
			// The bounds are inclusive and in degrees: with refValue 30 and deltaValue 0.5, both
			// 29.5 and 30.5 pass.
			inRange = (!Double.isNaN(degrees) && (refValue - deltaValue <= degrees && degrees <= refValue
			        + deltaValue));
		}
		return inRange;
	}

	@Override
	public ITwoThetaCalculator<?> thetaLoopDone() {
		final double[] sigma = CalculationTools.calculateMeanIntensityAndSigma(spectrumResult, count, gain,
		        detectorBasedUncertainty);
		// A new result array is built at each loop end; getData returns null before the first one.
		result = new double[][] { spectrumResult, sigma, psi };
		return null;
	}

	@Override
	public double[][] getData() {
		return result;
	}

	@Override
	public double getMinTheta() {
		// The rows are indexed by psi, so there is no 2θ origin and 0 is returned.
		return 0;
	}

}
