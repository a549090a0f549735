/*
 * Supplies the tilted-circles repartitor to the bounds pass, handing it the shared flat 2θ matrix,
 * axis and step along with gain, detector uncertainty and wavelength. The setters only update
 * these fields. A repartitor takes their values when it is generated, which happens each time the
 * axis is rebuilt, at the end of a bounds loop or in setTwoThetaStep.
 */
package fr.ixsario.numericalcomputing.tools.theta;

/**
 * Bounds pass whose repartitor averages intensity per 2θ bin, using gain and uncertainty for sigma and
 * lambda for q.
 */
public class TiltedCirclesCalculator extends ATwoThetaBoundsCalculator {

	protected double gain;
	protected double lambda;
	protected double detectorBasedUncertainty;

	public TiltedCirclesCalculator(final double pixelSize, final double distance, final double cosDelta,
	        final double sinDelta, final double cosGamma, final double sinGamma, final double gain,
	        final double detectorBasedUncertainty, final double lambda, final double poniX, final double poniZ,
	        final int dimX, final int dimZ, final double twoThetaStep) {
		super(pixelSize, distance, cosDelta, sinDelta, cosGamma, sinGamma, poniX, poniZ, dimX, dimZ, twoThetaStep);
		this.gain = gain;
		this.lambda = lambda;
		this.detectorBasedUncertainty = detectorBasedUncertainty;
	}

	@Override
	protected ATwoThetaDataRepartitor generateResultCalculator() {
		// The values are passed when the repartitor is built, so later setter calls reach only
		// repartitors generated afterwards.
		return new TiltedCirclesRepartitor(pixelSize, distance, cosDelta, sinDelta, cosGamma, sinGamma, gain,
		        detectorBasedUncertainty, lambda, twoThetaArray, twoThetaStep, twoThetaFlatMatrix, dimX, dimZ);
	}

	public double getGain() {
		return gain;
	}

	/**
	 * Does not rebuild the axis or the repartitor; the new value is used from the next generation
	 * on.
	 */
	public void setGain(double gain) {
		this.gain = gain;
	}

	public double getLambda() {
		return lambda;
	}

	public void setLambda(double lambda) {
		this.lambda = lambda;
	}

	public double getDetectorBasedUncertainty() {
		return detectorBasedUncertainty;
	}

	public void setDetectorBasedUncertainty(double detectorBasedUncertainty) {
		this.detectorBasedUncertainty = detectorBasedUncertainty;
	}

}
