package fr.ixsario.numericalcomputing.tools.theta;

/**
 * Stores the detector geometry. By default there is no faster second-pass path, so the simplified
 * call falls back to the full computation.
 */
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
		return false;
	}

	@Override
	public void computeThetaDataSimplified(final int x, final int z, final double x1, final double y1,
	        final double z1, final double norm, final double intensity) {
		computeThetaData(x, z, x1, y1, z1, norm, intensity);
	}

}
