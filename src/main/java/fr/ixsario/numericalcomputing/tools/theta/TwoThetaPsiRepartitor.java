/*
 * Spreads detector intensities into a psi-by-two-theta grid and averages them. initData must run
 * first to size polarData and polarCount. fillSpectrum then adds each pixel's intensity and weight
 * to one cell. thetaLoopDone turns those sums into weighted means and puts the two-theta axis in
 * degrees, after which getData returns the grid.
 */
package fr.ixsario.numericalcomputing.tools.theta;

import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

public class TwoThetaPsiRepartitor extends ATwoThetaDataRepartitor {
    protected final double psiStep;
    protected double[][] polarData;
    protected double[][] polarCount;

    public TwoThetaPsiRepartitor(final double pixelSize, final double distance, final double cosDelta,
	    final double sinDelta, final double cosGamma, final double sinGamma, final double[] twoThetaArray,
	    final double twoThetaArrayStep, final double[] twoThetaFlatMatrix, final int dimX, final int dimZ,
	    final double psiStep) {
	super(pixelSize, distance, cosDelta, sinDelta, cosGamma, sinGamma, twoThetaArray, twoThetaArrayStep,
		twoThetaFlatMatrix, dimX, dimZ);
	// A NaN, zero or negative step becomes 1, so the psi index and the row count in initData both
	// work from a positive step.
	this.psiStep = (Double.isNaN(psiStep) || (psiStep <= 0)) ? 1d : psiStep;
    }

    @Override
    protected void fillSpectrum(final int twoThetaIndiceInArray, final double intensity, final double x1,
	    final double y1, final double z1, final double norm) {
	final int psiIndex = CalculationTools.getPsiIndex(x1, y1, z1, psiStep);
	// A negative index from either lookup leaves the pixel out of the grid.
	if (psiIndex > -1 && twoThetaIndiceInArray > -1) {
	    polarData[psiIndex][twoThetaIndiceInArray] += intensity;
	    // polarCount holds summed Ewald-correction weights rather than a plain pixel count, and
	    // thetaLoopDone uses it as the divisor.
	    polarCount[psiIndex][twoThetaIndiceInArray] += CalculationTools.getEwaldSphericalCorrection(distance, norm);
	}
    }

    @Override
    public ITwoThetaCalculator<?> thetaLoopDone() {
	twoThetaRepatitionDone = true;
	for (int psiIndice = 0; psiIndice < polarData.length; psiIndice++) {
	    for (int twoThetaIndice = 0; twoThetaIndice < polarData[psiIndice].length; twoThetaIndice++) {
		final double divider = polarCount[psiIndice][twoThetaIndice];
		// Cells that no pixel reached become NaN, and a weight of exactly 1 needs no division.
		// Example: an intensity sum of 6 with a weight sum of 3 gives 2.
		if (divider == 0) {
		    polarData[psiIndice][twoThetaIndice] = Double.NaN;
		} else if (divider != 1) {
		    polarData[psiIndice][twoThetaIndice] /= divider;
		}
	    }
	}
	if (!isTwoThetaAlreadyInDegrees()) {
	    for (int twoThetaIndice = 0; twoThetaIndice < twoThetaArray.length; twoThetaIndice++) {
		twoThetaArray[twoThetaIndice] = Math.toDegrees(twoThetaArray[twoThetaIndice]);
	    }
	    // The axis is now in degrees, and a later loop must not convert it again.
	    setTwoThetaAlreadyInDegrees(true);
	}
	return null;
    }

    @Override
    public double[][] getData() {
	return polarData;
    }

    @Override
    public void initData() {
	final int psiLenght = NumberArrayUtils.recoverLength(0d, 360d - psiStep, psiStep);
	polarData = new double[psiLenght][twoThetaArray.length];
	polarCount = new double[psiLenght][twoThetaArray.length];
    }

}
