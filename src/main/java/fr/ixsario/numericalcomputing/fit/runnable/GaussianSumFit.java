package fr.ixsario.numericalcomputing.fit.runnable;

import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.fit.fitter.ICurveFitter;
import fr.ixsario.numericalcomputing.fit.fitter.PolynomialBackgroundGaussianFitter;
import fr.ixsario.numericalcomputing.fit.function.AbstractGaussianFunction;
import fr.ixsario.numericalcomputing.fit.function.GaussianSumFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Adaptation of a Commons math {@link CurveFitter} and {@link WeightedObservedPoints} to the {@link AbstractRunnableFit} and
 * {@link ISoleilFitter}
 * 
 * Allows locking the values of the Gaussian parameters
 */
public class GaussianSumFit extends ALockableCommonsMathFit<AbstractGaussianFunction> {

	// Constants --------------------------------------------------------------
	/** Macro name for this {@link GaussianSumFit} */
	private static final String NAME = "GaussianSum";
	/** Fixed part of this {@link GaussianSumFit} text, after the number of Gaussian's */
	private static final String SEPARATED_NAME = " Gaussians Sum";
	/** Standard {@link GaussianSumFit#getRunnableName()} when only one Gaussian is executed */
	private static final String SINGLE_NAME = "Gaussian";

	@Override
	public String getGuessLengthName(MessageManager manager) {
		return manager.getMessage("ImPro.Fit.Gaussian.Number");
	}

	@Override
	public int getDynamicNumber() {
		return getGaussianNumber();
	}

	@Override
	public void setDynamicNumber(int nb) {
		setGaussianNumber(nb);
	}

	@Override
	public int getGuessCountAccordingToDynamicNumber(int gaussianNumber) {
		return fitFunction.computeGuessLength(gaussianNumber);
	}

	@Override
	public int getDynamicNumberAccordingToGuessCount(int guessLength) {
		return fitFunction.computeGuassianCount(guessLength);
	}

	/**
	 * Getter for the number of Gaussian's in this {@link GaussianSumFit}
	 * 
	 * @return An int, >= 1
	 */
	public int getGaussianNumber() {
		// A missing function reports one Gaussian.
		return fitFunction == null ? 1 : fitFunction.getGaussianNumber();
	}

	/**
	 * Explicitly updates the number of Gaussian's in this {@link GaussianSumFit}
	 * 
	 * @param gaussianNumber The new number of Gaussian's, >= 1
	 */
	public void setGaussianNumber(int gaussianNumber) {
		// Locks are reset. Results are rebuilt because their count depends on the number of
		// Gaussians. fitFunction must not be null here.
		fitFunction.updateFunction(gaussianNumber, null);
		results = generateResults();
	}

	@Override
	public boolean areInitialGuessesMandatory() {
		// Guesses are optional only for a single Gaussian, the one case guess() can estimate.
		return (fitFunction == null) || (fitFunction.getGaussianNumber() != 1);
	}

	@Override
	public boolean allowLockedParameters() {
		return true;
	}

	@Override
	protected void updateFitFunction(double[] values, boolean[] isLocked) {
		// Locks are applied only when both arrays match the expected guess length. Any other input
		// clears all locked values.
		if ((values != null) && (isLocked != null) && (values.length == isLocked.length)
				&& (values.length == getGuessExpectedLenght())) {
			Map<Integer, Double> lockedValuesMap = new HashMap<>();
			int length = values.length;
			for (int i = 0; i < length; i++) {
				if (isLocked[i]) {
					lockedValuesMap.put(Integer.valueOf(i), Double.valueOf(values[i]));
				}
			}
			// This assumes three values per Gaussian plus three others. For example, 9 values give
			// (9 - 3) / 3 = 2 Gaussians. Keys in the map are guess indexes.
			fitFunction.updateFunction((length - 3) / 3, lockedValuesMap);
		} else {
			fitFunction.fillLockedValues(null);
		}
	}

	/**
	 * @return true : for the -over- in "Fit +/- Fit_Error"
	 */
	@Override
	protected boolean withStandardDeviationComputing() {
		return true;
	}

	@Override
	protected ICurveFitter generateCurveFitter() {
		ICurveFitter curveFitter = new PolynomialBackgroundGaussianFitter(getMaxEval());
		// This reads fitFunction, so the function must already be generated when the fitter is
		// created.
		curveFitter.setParametricUnivariateFunction(fitFunction);
		return curveFitter;
	}

	@Override
	protected AbstractGaussianFunction generateFitFunction() {
		return new GaussianSumFunction(1);
	}

	/**
	 * Guesses the parameters for the {@link #fitFunction} with a single Gaussian
	 * 
	 * @return A double[] of size of the number of Gaussian parameters, or null if there is more than one Gaussian
	 */
	@Override
	protected double[] guess() {
		// Automatic guessing covers only one Gaussian; any other count returns null.
		return fitFunction.getGaussianNumber() != 1 ? null : fitter.guess(observations.toList());
	}

	@Override
	protected String getRunnableName() {
		String name = NAME;
		// Before the first execution the name stays "GaussianSum". Afterwards, 3 gives "3
		// Gaussians Sum" and 1 gives "Gaussian".
		if (executedOnce) {
			int nb = getGaussianNumber();
			if (nb > 1) {
				// Preferred display
				name = new StringBuilder(Integer.toString(nb)).append(SEPARATED_NAME).toString();
			} else if (nb == 1) {
				name = SINGLE_NAME;
			}
		}
		return name;
	}

	@Override
	public GaussianSumFit clone() {
		return (GaussianSumFit) super.clone();
	}

}
