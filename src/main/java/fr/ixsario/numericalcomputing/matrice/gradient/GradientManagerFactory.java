package fr.ixsario.numericalcomputing.matrice.gradient;

/**
 * All callers share one static current algorithm. Each getImpl call replaces it with a new
 * instance.
 */
public class GradientManagerFactory {
	/**
	 * Selects the X gradient algorithm
	 */
	public static final int GARDIANT_X = 0;
	/**
	 * Selects the Y gradient algorithm
	 */
	public static final int GARDIANT_Y = 1;
	/**
	 * Selects the absolute gradient algorithm
	 */
	public static final int GARDIANT_ABS = 2;

	private static AgradientAlgorithm currentImpl = null;
	private static GradientManagerFactory instance = null;

	/**
	 * Define the gradient implementation to use.
	 * 
	 * @param type
	 *            The gradient impl to use
	 */
	public GradientManagerFactory(final int type) {
		GradientManagerFactory.getImpl(type);
	}

	/**
	 * Get the gradient implementation instance
	 * 
	 * @param typeOfImpl
	 *            The gradient type
	 * @return The gradient implementation to use
	 * @throws IllegalArgumentException
	 *             Raised when the implementation type is not declared.
	 */
	public static AgradientAlgorithm getImpl(final int typeOfImpl)
			throws IllegalArgumentException {
		// Valid types are 0, 1 and 2. Any other value throws and leaves the current implementation
		// unchanged.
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
					"Expected either gradientX(1),gradientY(2) or gradientAbsolute (3), got "
							+ typeOfImpl + " instead.");
		}
		return currentImpl;
	}

	/**
	 * Return the current gradient implementation
	 * @return The current gradient implementation
	 */
	public static AgradientAlgorithm getCurrentImpl() {
		return currentImpl;
	} 

	/**
	 * Return the factory instance
	 * @return The factory instance, or null if not created yet
	 */
	public static GradientManagerFactory getInstance() {
		return instance;
	}

	/**
	 * Return the factory instance, creating it if needed
	 * @param type
	 *            The gradient type
	 * @return The factory instance
	 * @throws IllegalArgumentException
	 *             Raised when the implementation type is not declared.
	 */
	public static GradientManagerFactory getInstance(int type) {
		// Only the first call creates the instance, so any type passed on later calls is ignored.
		if (instance == null) {
			instance = new GradientManagerFactory(type);
		}
		return instance;
	}
}
