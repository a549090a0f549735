/*
 * Chooses a gradient algorithm by integer code. getImpl builds a new XGradient, YGradient or
 * AbsoluteGradient for codes 0, 1 or 2, stores it in a static field that getCurrentImpl returns,
 * and throws IllegalArgumentException for any other code.
 */
package fr.ixsario.numericalcomputing.matrix.gradient;

public class GradientManagerFactory {
	public static final int GARDIANT_X = 0;
	public static final int GARDIANT_Y = 1;
	public static final int GARDIANT_ABS = 2;

	private static AgradientAlgorithm currentImpl = null;

	private static GradientManagerFactory instance = null;

	public GradientManagerFactory(final int type) {
		getImpl(type);
	}

	public static AgradientAlgorithm getImpl(final int typeOfImpl) {
		switch (typeOfImpl) {
		case GARDIANT_X:
			currentImpl = new XGradient();
			break;
		case GARDIANT_Y:
			currentImpl = new YGradient();
			break;
		case GARDIANT_ABS:
			currentImpl = new AbsoluteGradient();
			break;
		default:
			throw new IllegalArgumentException(
					"Expected either gradientX(1),gradientY(2) or gradientAbsolute (3), got " + typeOfImpl + " instead.");
		}
		return currentImpl;
	}

	public static AgradientAlgorithm getCurrentImpl() {
		return currentImpl;
	}

	public static GradientManagerFactory getInstance() {
		return instance;
	}

	/**
	 * Only the first call builds the instance and sets the current algorithm. Later calls ignore
	 * type and leave getCurrentImpl unchanged.
	 */
	public static GradientManagerFactory getInstance(final int type) {
		if (instance == null) {
			instance = new GradientManagerFactory(type);
		}
		return instance;
	}
}
