/*
 * Adapts commons-math3 curve fitting to the runnable fit framework. A fit function, an
 * ICurveFitter built around it and a WeightedObservedPoints buffer are created at construction and
 * shared by every later step. prepareFit loads the non-NaN points of the window minIndex..maxIndex
 * into the buffer. fit then pushes the guesses into the function, hands the function to the fitter
 * and runs it with an evaluation cap, and clearAfterFit empties the buffer. Result indices place
 * the parameter slots first (twice as many when standard deviations are reported), followed by
 * seven fixed slots. Failures are rethrown as MacroCompatibilityException, except evaluation-limit
 * overruns, which treatRunException reports as no error.
 */
package fr.ixsario.numericalcomputing.fit.runnable;

import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.numericalcomputing.fit.fitter.ICurveFitter;
import fr.ixsario.numericalcomputing.fit.fitter.ParametricCurveFitter;
import fr.ixsario.numericalcomputing.fit.function.CloneableParametricUnivariateFunction;

import java.util.List;

import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.fitting.WeightedObservedPoints;
import org.apache.commons.math3.optim.ConvergenceChecker;
import org.apache.commons.math3.optim.PointVectorValuePair;
import org.apache.commons.math3.optim.SimplePointChecker;

/**
 * An abstract class adapted from {@link AbstractRunnableFit} for commons math3 fits
 */
public abstract class ACommonsMathFit<T extends CloneableParametricUnivariateFunction> extends AbstractRunnableFit {

    /**
     * Suffix that computeName shows in parentheses unless getOptimizerMethod is overridden.
     */
    protected static final String DEFAULT_OPTIMIZER_METHOD = "LMA";

    protected T fitFunction;
    protected ICurveFitter fitter;
    protected WeightedObservedPoints observations;

    public ACommonsMathFit() {
	this(true);
    }

    /**
     * With init false all three fields stay null, and a subclass must set them before prepareFit
     * or fit dereference them. The order matters because the default generateCurveFitter reads
     * fitFunction, so the function has to exist first.
     */
    public ACommonsMathFit(boolean init) {
	if (init) {
	    fitFunction = generateFitFunction();
	    fitter = generateCurveFitter();
	    observations = generateObservedPoints();
	}
    }

    @Override
    protected String computeName() {
	return appendOptimzerMethod(new StringBuilder(getClass().getSimpleName())).toString();
    }

    /**
     * A null builder is replaced by an empty one. For a class named Foo, computeName yields "Foo
     * (LMA)".
     */
    protected StringBuilder appendOptimzerMethod(StringBuilder builder) {
	if (builder == null) {
	    builder = new StringBuilder();
	}
	return builder.append(" (").append(getOptimizerMethod()).append(')');
    }

    protected String getOptimizerMethod() {
	return DEFAULT_OPTIMIZER_METHOD;
    }

    @Override
    public boolean standardDeviationWasComputed() {
	return fitter.getComputedStandardDeviation() != null && fitter.getComputedStandardDeviation().length > 0;
    }

    protected ConvergenceChecker<PointVectorValuePair> generateConvergenceChecker() {
        // The relative threshold is 1e-4 and the absolute threshold is -1. Because the checker
        // compares each coordinate change against the larger of the two, only the relative test
        // can succeed. The override only delegates.
        return new SimplePointChecker<PointVectorValuePair>(1.0e-4, -1) {

	    @Override
            public boolean converged(final int iteration, final PointVectorValuePair previous, final PointVectorValuePair current) {
		return super.converged(iteration, previous, current);

	    }
	};
    }

    protected ICurveFitter generateCurveFitter() {
	return new ParametricCurveFitter(fitFunction);
    }

    protected abstract T generateFitFunction();

    protected WeightedObservedPoints generateObservedPoints() {
	return new WeightedObservedPoints();
    }

    protected abstract boolean withStandardDeviationComputing();

    @Override
    public void prepareFit(final double[] xCoordinates, final double[] yCoordinates, final double[] weights, double min, int minIndex,
            double max, int maxIndex, boolean adaptedWeights) {
        // Cleared first so points from an earlier prepareFit do not pile up with the new window.
        observations.clear();
	if (adaptedWeights) {
	    double x;
	    double y;
	    double w;
	    // with adapted weights, weights[0] pairs with x[minIndex]
	    for (int index = minIndex; index <= maxIndex; index++) {
		x = xCoordinates[index];
		y = yCoordinates[index];
		// Weights are indexed from the window start. With minIndex 3 and maxIndex 5, weights[0..2]
		// pair with x[3..5]. In the other branch, weights share the coordinate indices and must
		// reach maxIndex.
		w = weights[index - minIndex];

		// A point with NaN in x, y or weight is skipped, so the buffer can hold fewer than
		// maxIndex - minIndex + 1 points, or none.
		if (!Double.isNaN(x) && !Double.isNaN(y) && !Double.isNaN(w)) {
		    observations.add(w, x, y);
		}
	    }
	} else {
	    double x;
	    double y;
	    double w;
	    for (int index = minIndex; index <= maxIndex; index++) {
		x = xCoordinates[index];
		y = yCoordinates[index];
		w = weights[index];

		if (!Double.isNaN(x) && !Double.isNaN(y) && !Double.isNaN(w)) {
		    observations.add(w, x, y);
		}
	    }
	}
    }

    @Override
    protected double[] computeFittedDataOnFitException(Exception e) {
        double[] fittedData;
        // Fallback result: an all-NaN array sized like the parameter list, so result filling still
        // gets one value per parameter.
        List<WeightedObservedPoint> points = observations.toList();
        if (points == null) {
            fittedData = null;
        } else {
            fittedData = new double[getGuessExpectedLenght()];
            for (int i = 0; i < fittedData.length; i++) {
		fittedData[i] = Double.NaN;
	    }
	}
	return fittedData;
    }

    @Override
    protected void clearAfterFit() {
	observations.clear();
    }

    protected int getMaxEval() {
	return 10000;
    }

    protected double[] guess() {
	int count = getGuessExpectedLenght();
	// Zero-filled starting point with at least one element. A count of 0 gives {0.0}, and a count
	// of 3 gives {0.0, 0.0, 0.0}.
	return new double[count < 1 ? 1 : count];
    }

    @Override
    protected final double[] fit(double... guess) throws MacroCompatibilityException {
	if ((guess == null) || (guess.length == 0)) {
	    // automatic initial guess
	    guess = guess();
	}
	// The function is updated before being handed to the fitter. Null lock flags mean no parameter
	// is held fixed.
	updateFitFunction(guess, null);
	fitter.setParametricUnivariateFunction(fitFunction);
	double[] fittedData;
	try {
	    int maxEval = getMaxEval();
	    // The same cap is passed for both limits. A non-positive cap means effectively unbounded,
	    // via Integer.MAX_VALUE.
	    if (maxEval > 0) {
		fittedData = fitter.fit(observations.toList(), maxEval, maxEval, guess);
	    } else {
                fittedData = fitter.fit(observations.toList(), Integer.MAX_VALUE, Integer.MAX_VALUE, guess);
	    }
	} catch (Exception e) {
	    // Any other exception is wrapped, so callers only ever see MacroCompatibilityException.
	    if (e instanceof MacroCompatibilityException) {
		throw (MacroCompatibilityException) e;
	    } else {
		throw new MacroCompatibilityException(e.getMessage(), e);
	    }
	}
	return fittedData;
    }

    @Override
    public final double[] fit(double[] initialGuesses, boolean[] guessesAreLocked) throws MacroCompatibilityException {
	// Unlike the varargs fit, lock flags reach updateFitFunction and refactorGuesses may reshape
	// the guess array before fitting. When the guess is automatic, the lock flags are ignored.
	double[] guess = initialGuesses;
	if ((guess == null) || (guess.length == 0)) {
	    // automatic initial guess
	    guess = guess();
	    updateFitFunction(guess, null);
	} else {
	    updateFitFunction(guess, guessesAreLocked);
	    // modify guesses values if guessesAreLocked != null
	    if (guessesAreLocked != null) {
		guess = refactorGuesses(guess, guessesAreLocked);
	    }
	}
	fitter.setParametricUnivariateFunction(fitFunction);
	double[] fittedData;
	try {
	    int maxEval = getMaxEval();
	    if (maxEval > 0) {
                fittedData = fitter.fit(observations.toList(), maxEval, maxEval, guess);
	    } else {
                fittedData = fitter.fit(observations.toList(), Integer.MAX_VALUE, Integer.MAX_VALUE, guess);
	    }
	} catch (Exception e) {
	    if (e instanceof MacroCompatibilityException) {
		throw (MacroCompatibilityException) e;
	    } else {
		throw new MacroCompatibilityException(e.getMessage(), e);
	    }
	}
	return fittedData;
    }

    protected void updateFitFunction(double[] guessValues, boolean[] guessesAreLocked) {
	// nothing to do here
    }

    protected double[] refactorGuesses(double[] initialGuess, boolean[] guessesAreLocked) {
	// nothing to do here
	return initialGuess;
    }

    @Override
    public void updateCovarianceSingularityThreshold(double newThreshold) {

	fitter.setCovarianceSingularityThreshold(newThreshold);

    }

    @Override
    protected int getCurveResultIndex() {
	int res;
	// Example with 3 parameters and standard deviations: slots 0..5 hold values and deviations,
	// the curve is at 6, and chi-square is at 12. Without deviations, the same run is 3..9.
	if (withStandardDeviationComputing()) {
	    res = 2 * getGuessExpectedLenght();
	} else {
	    res = getGuessExpectedLenght();
	}
	return res;
    }

    @Override
    protected int getErrorResultIndex() {
	int res;
	if (withStandardDeviationComputing()) {
	    res = 2 * getGuessExpectedLenght() + 1;
	} else {
	    res = getGuessExpectedLenght() + 1;
	}
	return res;
    }

    @Override
    protected int getCurveStartResultIndex() {
	int res;
	if (withStandardDeviationComputing()) {
	    res = 2 * getGuessExpectedLenght() + 2;
	} else {
	    res = getGuessExpectedLenght() + 2;
	}
	return res;
    }

    @Override
    protected int getErrorStartResultIndex() {
	int res;
	if (withStandardDeviationComputing()) {
	    res = 2 * getGuessExpectedLenght() + 3;
	} else {
	    res = getGuessExpectedLenght() + 3;
	}
	return res;
    }

    @Override
    protected int getDisplayStartResultIndex() {
	int res;
	if (withStandardDeviationComputing()) {
	    res = 2 * getGuessExpectedLenght() + 4;
	} else {
	    res = getGuessExpectedLenght() + 4;
	}
	return res;
    }

    @Override
    protected int getCurveEndResultIndex() {
	int res;
	if (withStandardDeviationComputing()) {
	    res = 2 * getGuessExpectedLenght() + 5;
	} else {
	    res = getGuessExpectedLenght() + 5;
	}
	return res;
    }

    @Override
    protected int getChiSquareResultIndex() {
	int res;
	if (withStandardDeviationComputing()) {
	    res = 2 * getGuessExpectedLenght() + 6;
	} else {
	    res = getGuessExpectedLenght() + 6;
	}
	return res;
    }

    @Override
    protected MacroCompatibilityException treatRunException(Exception e) {
	MacroCompatibilityException res;
	// if no error or too much evaluations, all results on NaN but no error
	if (e == null || e instanceof TooManyEvaluationsException
		|| e.getCause() instanceof TooManyEvaluationsException) {
	    // A null return means no error is raised, for a missing exception or an evaluation
	    // overrun, whether direct or wrapped as the cause.
	    res = null;
	} else {
	    res = super.treatRunException(e);
	}
	return res;
    }

    @Override
    public boolean fitDidConverge() {
	int evaluations = fitter.getEvaluations();
	int maxEval = getMaxEval();
	// A fit counts as converged only if the fitter used no more evaluations than the limit, when
	// there is one.
	return maxEval <= 0 || (evaluations) <= maxEval;
    }

    @Override
    public double getTheoreticalValue(double x, double... parameters) throws MacroCompatibilityException {
	double result;
	// NaN when no function exists; exceptions from evaluation are wrapped.
	if (fitFunction == null) {
	    result = Double.NaN;
	} else {
	    try {
		result = fitFunction.value(x, parameters);
	    } catch (Exception e) {
		throw new MacroCompatibilityException(e.getMessage(), e);
	    }
	}
	return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ACommonsMathFit<T> clone() {
        // The copy gets its own function clone, a fresh fitter built around that clone
        // (generateCurveFitter reads clone.fitFunction), and a fresh buffer refilled with this
        // instance's points. Fitting the copy therefore never changes the fitter or buffer of the
        // original.
        ACommonsMathFit<T> clone = (ACommonsMathFit<T>) super.clone();
	clone.fitFunction = (T) fitFunction.clone();
	clone.fitter = clone.generateCurveFitter();
	clone.observations = clone.generateObservedPoints();
	List<WeightedObservedPoint> points = observations.toList();
	if (points != null) {
	    for (WeightedObservedPoint point : points) {
		clone.observations.add(point);
	    }
	}
	return clone;
    }

}
