/*
 * Selects pixels by momentum transfer q instead of by 2θ: the 2θ, in radians, is turned into q
 * with the wavelength and accepted when q lies within refValue ± deltaValue.
 */
package fr.ixsario.numericalcomputing.tools.theta;

import fr.ixsario.numericalcomputing.tools.CalculationTools;

public class QConstCalculator extends TwoThetaConstCalculator {

	protected double lambda;

	public QConstCalculator(final double refValue, final double deltaValue, final double psiStep, final double distance,
	        final double cosDelta, final double sinDelta, final double cosGamma, final double sinGamma,
	        final double lambda, final double gain, final double detectorBasedUncertainty) {
		super(refValue, deltaValue, psiStep, distance, cosDelta, sinDelta, cosGamma, sinGamma, gain,
		        detectorBasedUncertainty);
		this.lambda = lambda;
	}

	@Override
	protected boolean isValidTwoTheta(double twoTheta) {
		boolean inRange;
		double q = CalculationTools.getQFrom2ThetaRadians(twoTheta, lambda);
		// A NaN q rejects the pixel.
		if (Double.isNaN(q)) {
			inRange = false;
		}
		else {
			// The bounds are inclusive: with refValue 2 and deltaValue 0.1, q values of 1.9 and
			// 2.1 both pass.
			inRange = (refValue - deltaValue <= q && q <= refValue + deltaValue);
		}
		return inRange;
	}

}
