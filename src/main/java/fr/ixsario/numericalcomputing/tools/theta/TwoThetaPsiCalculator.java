/*
 * Sets up a two-theta calculation that also splits results by psi angle. The constructor passes
 * the detector geometry to the parent and builds a psi axis. generateResultCalculator then creates
 * a TwoThetaPsiRepartitor from the parent's two-theta axis, its flat matrix and the psi step.
 */
package fr.ixsario.numericalcomputing.tools.theta;

import fr.ixsario.lib.project.math.NumberArrayUtils;

public class TwoThetaPsiCalculator extends ATwoThetaBoundsCalculator {
    protected final double psiStep;
    protected final double[] psi;

    public TwoThetaPsiCalculator(final double pixelSize, final double distance, final double cosDelta,
	    final double sinDelta, final double cosGamma, final double sinGamma, final double poniX, final double poniZ,
	    final int dimX, final int dimZ, final double twoThetaStep, final double psiStep) {
	super(pixelSize, distance, cosDelta, sinDelta, cosGamma, sinGamma, poniX, poniZ, dimX, dimZ, twoThetaStep);
	this.psiStep = psiStep;
	// Psi axis running from 0 up to 360 minus one step, in psiStep increments.
	psi = NumberArrayUtils.buildArray(0d, psiStep, 360d - psiStep);

    }

    @Override
    public ATwoThetaDataRepartitor generateResultCalculator() {
	return new TwoThetaPsiRepartitor(pixelSize, distance, cosDelta, sinDelta, cosGamma, sinGamma, twoThetaArray,
		twoThetaStep, twoThetaFlatMatrix, dimX, dimZ, psiStep);
    }

    public double[] getPsi() {
	return psi;
    }
}
