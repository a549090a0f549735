package fr.ixsario.numericalcomputing.fit.function;

import java.util.Map;

import org.apache.commons.math3.util.FastMath;

/**
 * An abstraction of {@link CloneableParametricUnivariateFunction} that represents different kind of
 * gaussian distributions<br />
 * y = gaussians + polynomial
 */
public abstract class AbstractGaussianFunction extends AbstractLockableFunction {

	// Label for amplitude of the gaussian
	public static final String PEAK = "h";
	// Label for mean points of the gaussian
	public static final String MEAN = "\u03bc";
	// label for sigma of the gaussian
	public static final String SIGMA = "\u03c3";

	// Labels for constant, linear and quadratic parameters of the polynomial
	public static final String A = "a";
	public static final String B = "b";
	public static final String C = "c";

	/**
	 * Computes norm · exp(-xMinusMean² · i2s2); at xMinusMean = 0 it returns norm.
	 */
	protected static double gaussianValue(final double xMinusMean, final double norm, final double i2s2) {
		return norm * FastMath.exp(-xMinusMean * xMinusMean * i2s2);
	}

	/**
	 * Returns the length of needed guesses for some gaussians
	 * 
	 * @param gaussianNb Gaussian count
	 * @return An <code>int</code>
	 */
	public final int computeGuessLength(int gaussianNb) {
		// Three parameters per gaussian plus getDegree() + 1 polynomial coefficients; with the
		// default degree 2, two gaussians need 9.
		return 3 * gaussianNb + getDegree() + 1;
	}

	/**
	 * Returns the number of gaussians for a given guess length
	 * 
	 * @param guessLength The number of parameters for which you want the number of gaussians
	 * @return An <code>int</code>
	 */
	public int computeGuassianCount(int guessLength) {
		// Inverse of computeGuessLength with integer division, so extra parameters round down.
		return (guessLength - getDegree() - 1) / 3;
	}

	protected int getDegree() {
		return 2;
	}

	@Override
	protected final String[] buildInitialGuessesNames() {
		final int gaussNb = getGaussianNumber();
		final int numberOfParametersPerGaussian = 3;
		String[] names = new String[computeGuessLength(gaussNb)];
		if (gaussNb > 1) {
			for (int i = 0; i < gaussNb; i++) {
				names[i * numberOfParametersPerGaussian] = PEAK + (i + 1);
				names[i * numberOfParametersPerGaussian + 1] = MEAN + (i + 1);
				names[i * numberOfParametersPerGaussian + 2] = SIGMA + (i + 1);
			}
		} else if (gaussNb == 1) {
			names[0] = PEAK;
			names[1] = MEAN;
			names[2] = SIGMA;
		}
		fillNamesWithBackground(names);
		return names;
	}

	/**
	 * Always names the last three slots, which matches the default degree of 2.
	 */
	protected void fillNamesWithBackground(String[] names) {
		names[names.length - 3] = A;
		names[names.length - 2] = B;
		names[names.length - 1] = C;
	}

	@Override
	public double getGuessInitialValue(String guess) {
		double val = Double.NaN;
		if (guess != null) {
			// startsWith also matches numbered names such as h2 or σ3; any other name gets NaN.
			if (guess.equals(A) || guess.equals(B) || guess.equals(C)) {
				val = POLYNOMIAL_PARAMETERS_DEFAULT_VALUE;
			} else if (guess.startsWith(PEAK) || guess.startsWith(MEAN) || guess.startsWith(SIGMA)) {
				val = GUESS_DEFAULT_INITIAL_VALUE;
			}
		}
		return val;
	}

	public abstract int getGaussianNumber();

	public abstract void updateFunction(int gaussianNumber, Map<Integer, Double> previousLockedValues);

	protected static final double POLYNOMIAL_PARAMETERS_DEFAULT_VALUE = 0d;

	@Override
	public AbstractGaussianFunction clone() {
		return (AbstractGaussianFunction) super.clone();
	}

}
