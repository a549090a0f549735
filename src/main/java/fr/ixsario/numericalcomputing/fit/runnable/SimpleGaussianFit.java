/*
 * Fits a single Gaussian using a ConstantBackgroundCurveFitter in place of the base class's
 * default fitter, with standard deviations computed and locked parameters allowed. Unlike the
 * other fits, initial guesses come from that fitter, not from the function class, so the user need
 * not supply them.
 */
package fr.ixsario.numericalcomputing.fit.runnable;

import fr.ixsario.numericalcomputing.fit.fitter.ConstantBackgroundCurveFitter;
import fr.ixsario.numericalcomputing.fit.fitter.ICurveFitter;
import fr.ixsario.numericalcomputing.fit.function.SimpleGaussianFunction;

public class SimpleGaussianFit extends ALockableCommonsMathFit<SimpleGaussianFunction> {

    private static final String NAME = "Gaussian";

    @Override
    protected String getRunnableName() {
        return NAME;
    }

    @Override
    protected double[] guess() {
        // The guess is delegated to the fitter built in generateCurveFitter, so it depends on that
        // fitter already existing.
        return fitter.guess(observations.toList());
    }

    @Override
    protected ICurveFitter generateCurveFitter() {
        // The fitter is given the evaluation limit from getMaxEval and is bound to the current fit
        // function. Because of that binding, fitFunction must be created before this method runs.
        ICurveFitter curveFitter = new ConstantBackgroundCurveFitter(getMaxEval());
        curveFitter.setParametricUnivariateFunction(fitFunction);
        return curveFitter;
    }

    @Override
    protected SimpleGaussianFunction generateFitFunction() {
        return new SimpleGaussianFunction();
    }

    @Override
    protected boolean withStandardDeviationComputing() {
        return true;
    }

    @Override
    public boolean areInitialGuessesMandatory() {
        return false;
    }

    @Override
    public boolean allowLockedParameters() {
        return true;
    }

    @Override
    public SimpleGaussianFit clone() {
        return (SimpleGaussianFit) super.clone();
    }
}
