/*
 * Specializes the commons-math fit for functions whose parameters can be locked. Guess names,
 * descriptions, defaults and the expected count all come from the AbstractLockableFunction.
 * updateFitFunction turns lock flags into a map of fixed values on the function, and
 * refactorGuesses reshapes guesses when locking is allowed. The result list holds one slot per
 * guess name (two with standard deviation) followed by the standard results, and fillResults
 * writes into the same slots in the same order before recording executedOnce and refreshing the
 * macro name.
 */
package fr.ixsario.numericalcomputing.fit.runnable;

import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.numericalcomputing.fit.FitUtils;
import fr.ixsario.numericalcomputing.fit.fitter.ICurveFitter;
import fr.ixsario.numericalcomputing.fit.fitter.ParametricCurveFitter;
import fr.ixsario.numericalcomputing.fit.function.AbstractLockableFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.fitting.WeightedObservedPoints;

/**
 * An abstract class adapted from {@link ACommonsMathFit} for fits with lockable parameters
 */
public abstract class ALockableCommonsMathFit<T extends AbstractLockableFunction> extends ACommonsMathFit<T> {

    protected boolean executedOnce;

    public ALockableCommonsMathFit() {
	this(true);
	executedOnce = false;
    }

    /**
     * Passing false skips init(): the function, fitter and observations stay as the superclass
     * constructor built them, and a subclass may call init() once its own fields are set.
     */
    public ALockableCommonsMathFit(boolean init) {
	// With init true, the function, fitter and buffer are generated twice: once by the superclass
	// no-argument constructor, then again here, this time together with the result list.
	if (init) {
	    init();
	}
    }

    /**
     * The order matters: the fitter is built from fitFunction, and generateResults reads the
     * function's guess names.
     */
    protected final void init() {
	fitFunction = generateFitFunction();
	fitter = generateCurveFitter();
	// Built directly rather than through generateObservedPoints, so an override of that hook has
	// no effect here.
	observations = new WeightedObservedPoints();
	// super
	results = generateResults();
    }

    protected abstract String getRunnableName();

    @Override
    public boolean standardDeviationWasComputed() {
	return fitter.getComputedStandardDeviation() != null && fitter.getComputedStandardDeviation().length > 0;
    }

    @Override
    public String getFitFunction() {
	return fitFunction.getFitFunctionAsString();
    }

    @Override
    public String getInitialGuessesDescription() {
	return fitFunction.getGuessesDescription();
    }

    @Override
    public int getGuessExpectedLenght() {
	String[] names = fitFunction.getGuessesNames();
	// Falls back to the function's parameter length when it defines no guess names.
	return names == null ? fitFunction.getExpectedParameterLength() : names.length;
    }

    @Override
    public String getGuessName(int index, int lockableLength) {
	String name;
	// Null when there is no function, the function has no names, or the index is past the last
	// name.
	if ((fitFunction == null) || (fitFunction.getGuessesNames() == null)
		|| (index >= fitFunction.getGuessesNames().length)) {
	    name = null;
	} else {
	    name = fitFunction.getGuessesNames()[index];
	}
	return name;
    }

    @Override
    public double getDefaultValue(int index) {
	double res = Double.NaN;
	if ((fitFunction != null) && (fitFunction.getGuessesNames() != null)
		&& (index < fitFunction.getGuessesNames().length)) {
	    // Default looked up by guess name on the function; NaN in the same cases where
	    // getGuessName gives null.
	    res = fitFunction.getGuessInitialValue(fitFunction.getGuessesNames()[index]);
	}
	return res;
    }

    @Override
    protected String computeName() {
	// Uses getRunnableName instead of the class name, for example "X (LMA)".
	return new StringBuilder(getRunnableName()).append(" (").append(getOptimizerMethod()).append(')')
		.toString();
    }

    @Override
    protected MacroInteractable<?>[] generateParameters() {
	return generateParameters(true, true, allowLockedParameters());
    }

    @Override
    protected ICurveFitter generateCurveFitter() {
	return new ParametricCurveFitter(fitFunction);
    }

    @Override
    protected MacroInteractable<?>[] generateResults() {
	List<MacroInteractable<?>> fitResultsList = new ArrayList<>();
	MacroInteractable<?>[] results;
	try {
	    // guesses
	    if ((fitFunction != null) && (fitFunction.getGuessesNames() != null)) {
		String[] guessNames = fitFunction.getGuessesNames();
		for (String name : guessNames) {
		    fitResultsList.add(new MacroInteractableSingle(name, name, name, MacroElementType.SCALAR_FLOAT));
		    if (withStandardDeviationComputing()) {
			fitResultsList.add(new MacroInteractableSingle(name + "_StdDev", name + "_StdDev",
				name + "_StdDev", MacroElementType.SCALAR_FLOAT));
		    }
		}
	    }
	    fitResultsList.addAll(retrieveStandardResults());

	    results = fitResultsList.toArray(new MacroInteractable[fitResultsList.size()]);
	} catch (MacroCompatibilityException e) {
	    // A failure while collecting the standard results leaves no result list at all.
	    results = null;
	}
	return results;
    }

    @Override
    protected double[] computeFittedDataOnFitException(Exception e) {
        double[] fittedData;
        List<WeightedObservedPoint> points = observations.toList();
        if (points == null) {
            fittedData = null;
        } else {
            // Sized by the function's parameter length rather than the guess count, which differs
            // when guess names exist.
            fittedData = new double[fitFunction.getExpectedParameterLength()];
            for (int i = 0; i < fittedData.length; i++) {
		fittedData[i] = Double.NaN;
	    }
	}
	return fittedData;
    }

    @Override
    protected void fillResults(double[] fittedData, double[] xCoordinates, double[] yCoordinates, double min,
	    int minIndex, double max, int maxIndex) throws MacroCompatibilityException {
	// std result filling
	fillStandardResults(fittedData, xCoordinates, yCoordinates, min, minIndex, max, maxIndex,
		fitter.getChiSquare());

	// Three cases follow: valid data with matching deviations, valid data without them, and
	// invalid data.
	boolean validFitData = false;
	boolean validFitStandardDev = false;
	double[] stdDeviations = fitter.getComputedStandardDeviation();
	if (areValidFitFunctionParameters(fittedData)) {
	    validFitData = true;
	    // Deviations count only when there is exactly one per fitted value.
	    validFitStandardDev = stdDeviations != null && stdDeviations.length == fittedData.length;
	}
	String[] guessNames = fitFunction.getGuessesNames();
	if (guessNames != null) {
	    int index = 0;
	    // Each guess takes two result slots with its standard deviation, one without.
	    int step = withStandardDeviationComputing() ? 2 : 1;
	    if (validFitData && validFitStandardDev) {
		// beware of offset value while retrieving guess values
		fitFunction.reinitOffset();
		for (String name : guessNames) {
		    fillInteractableSingle((MacroInteractableSingle) results[step * index],
			    fitFunction.getValue(index, fittedData), name);
		    if (withStandardDeviationComputing()) {
			fillInteractableSingle((MacroInteractableSingle) results[step * index + 1],
				fitFunction.getStandardDeviation(index, stdDeviations), name + "_StdDev");
		    }
		    index++;
		}
	    } else if (validFitData) {
		// beware of offset value while retrieving guess values
		fitFunction.reinitOffset();
		for (String name : guessNames) {
		    fillInteractableSingle((MacroInteractableSingle) results[step * index],
			    fitFunction.getValue(index, fittedData), name);
		    if (withStandardDeviationComputing()) {
			// Missing deviations are reported as positive infinity, which tells a fit without
			// usable deviations apart from an invalid fit (NaN).
			fillInteractableSingle((MacroInteractableSingle) results[step * index + 1],
				Double.POSITIVE_INFINITY, name + "_StdDev");
		    }
		    index++;
		}
	    } else {
		for (String name : guessNames) {
		    fillInteractableSingle((MacroInteractableSingle) results[step * index], Double.NaN, name);
		    if (withStandardDeviationComputing()) {
			fillInteractableSingle((MacroInteractableSingle) results[step * index + 1], Double.NaN,
				name + "_StdDev");
		    }
		    index++;
		}
	    }
	}
	// Reached only when standard result filling did not throw.
	executedOnce = true;
	macro = computeName();
    }

    @Override
    protected void updateFitFunction(double[] guessValues, boolean[] guessesAreLocked) {
	// Locks apply only when both arrays match each other and the guess count. Otherwise null
	// clears them. For guesses {1, 2, 3} with locks {false, true, false}, the map is {1 → 2.0}.
	if ((guessValues != null) && (guessesAreLocked != null) && (guessValues.length == guessesAreLocked.length)
		&& (guessValues.length == getGuessExpectedLenght())) {
	    Map<Integer, Double> lockedValuesMap = new HashMap<>();
	    int length = guessValues.length;
	    for (int i = 0; i < length; i++) {
		if (guessesAreLocked[i]) {
		    lockedValuesMap.put(Integer.valueOf(i), Double.valueOf(guessValues[i]));
		}
	    }
	    fitFunction.fillLockedValues(lockedValuesMap);
	} else {
	    fitFunction.fillLockedValues(null);
	}
    }

    @Override
    protected double[] refactorGuesses(double[] initialGuess, boolean[] guessesAreLocked) {
	return allowLockedParameters() ? FitUtils.refactorGuesses(initialGuess, guessesAreLocked) : initialGuess;
    }

    @Override
    public double getTheoreticalValueNoException(double x, double... parameters) {
	double result;
	// Errors during evaluation give NaN instead of being thrown, unlike getTheoreticalValue.
	if (areValidFitFunctionParameters(parameters)) {
	    try {
		result = fitFunction.valueNoLock(x, parameters);
	    } catch (Exception e) {
		result = Double.NaN;
	    }
	} else {
	    result = Double.NaN;
	}
	return result;
    }

    @Override
    protected boolean areValidFitFunctionParameters(double... parameters) {
	return (parameters != null) && (parameters.length > 0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ALockableCommonsMathFit<T> clone() {
	// No need to deeply clone here
	return (ALockableCommonsMathFit<T>) super.clone();
    }

}
