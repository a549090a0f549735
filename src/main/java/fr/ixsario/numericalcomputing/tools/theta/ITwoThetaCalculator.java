/*
 * Per-pixel 2θ calculation: initData before a loop, computeThetaData for each pixel (or
 * computeThetaDataSimplified when hasSimplifiedAlgorithm is true), then thetaLoopDone, which may
 * return a calculator for another pass.
 */
package fr.ixsario.numericalcomputing.tools.theta;

import fr.ixsario.numericalcomputing.tools.abscissa.IAbscissaCalculator;

public interface ITwoThetaCalculator<D> extends IAbscissaCalculator<D> {

	public void initData();

	public void computeThetaData(final int x, final int z, final double x1, final double y1, final double z1,
	        final double norm, final double intensity);

	public boolean hasSimplifiedAlgorithm();

	public void computeThetaDataSimplified(final int x, final int z, final double x1, final double y1, final double z1,
	        final double norm, final double intensity);

	public ITwoThetaCalculator<?> thetaLoopDone();

	public D getData();

	public double getMinTheta();

}
