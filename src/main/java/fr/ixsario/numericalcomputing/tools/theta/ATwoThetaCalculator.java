/*
 * Base for 2θ calculators. It keeps the geometry values (distance and the cosines and sines of the
 * detector angles) and adapts the generic abscissa interface to the 2θ one. By default there is no
 * simplified algorithm, so the simplified call does the full work. The abscissa calls drop the
 * wavelength, origins, sigma type and the other extra arguments and forward to the theta methods,
 * and the end of an abscissa loop is the end of a theta loop.
 */
package fr.ixsario.numericalcomputing.tools.theta;

import fr.ixsario.numericalcomputing.tools.SigmaType;
import fr.ixsario.numericalcomputing.tools.abscissa.AbscissaType;
import fr.ixsario.numericalcomputing.tools.abscissa.IAbscissaCalculator;

public abstract class ATwoThetaCalculator<D> implements ITwoThetaCalculator<D> {

	protected final double distance;
	protected final double cosDelta;
	protected final double sinDelta;
	protected final double cosGamma;
	protected final double sinGamma;

	public ATwoThetaCalculator(final double distance, final double cosDelta, final double sinDelta,
	        final double cosGamma, final double sinGamma) {
		super();
		this.distance = distance;
		this.cosDelta = cosDelta;
		this.sinDelta = sinDelta;
		this.cosGamma = cosGamma;
		this.sinGamma = sinGamma;
	}

	@Override
	public boolean hasSimplifiedAlgorithm() {
		// ATwoThetaDataRepartitor overrides this to report true once its first pass has cached the
		// bins.
		return false;
	}

	@Override
	public void computeThetaDataSimplified(final int x, final int z, final double x1, final double y1,
	        final double z1, final double norm, final double intensity) {
		// By default the simplified pass is the full computation.
		computeThetaData(x, z, x1, y1, z1, norm, intensity);
	}

	/**
	 * Forwards to computeThetaData; the other arguments are fixed at construction.
	 */
	@Override
	public void computeAbscissaData(final int x, final int z, final int matrixOriginX, final int matrixOriginZ,
	        final double x1, final double y1, final double z1, final double norm, final double intensity,
	        final double wavelength, final double poniX, final double poniZ, final SigmaType sigmaType,
	        final boolean xValuesRefined, final boolean pixelSplitting, final AbscissaType stepAbscissaType) {
		computeThetaData(x, z, x1, y1, z1, norm, intensity);
	}

	@Override
	public void computeAbscissaDataSimplified(final int x, final int z, final int matrixOriginX,
	        final int matrixOriginZ, final double x1, final double y1, final double z1, final double norm,
	        final double intensity, final double wavelength, final double poniX, final double poniZ,
	        final SigmaType sigmaType, final boolean xValuesRefined, final boolean pixelSplitting,
	        final AbscissaType stepAbscissaType) {
		// Goes through the simplified theta path, so a subclass that overrides it gets its
		// shortcut here too.
		computeThetaDataSimplified(x, z, x1, y1, z1, norm, intensity);
	}

	@Override
	public IAbscissaCalculator<?> abscissaLoopDone(final double wavelength, final AbscissaType stepAbscissaType) {
		// Wavelength and step type are ignored; the result is whatever the theta loop end returns,
		// which may be null.
		return thetaLoopDone();
	}

}
