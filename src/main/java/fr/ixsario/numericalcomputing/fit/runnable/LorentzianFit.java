/*
 * Fits a single Lorentzian through the lockable fit base class, with standard deviations computed
 * and locked parameters allowed. Initial guesses are derived from the observations by
 * LorentzianFunction.guess, so the user need not supply them.
 */
package fr.ixsario.numericalcomputing.fit.runnable;

import fr.ixsario.numericalcomputing.fit.function.LorentzianFunction;

public class LorentzianFit extends ALockableCommonsMathFit<LorentzianFunction> {

    private static final String NAME = "Lorentzian";

    @Override
    protected LorentzianFunction generateFitFunction() {
        return new LorentzianFunction();
    }

    @Override
    public boolean allowLockedParameters() {
        return true;
    }

    @Override
    public boolean areInitialGuessesMandatory() {
        return false;
    }

    @Override
    protected boolean withStandardDeviationComputing() {
        return true;
    }

    @Override
    protected double[] guess() {
        // The guess uses all current observation points.
        return LorentzianFunction.guess(observations.toList());
    }

    @Override
    protected String getRunnableName() {
        return NAME;
    }

    @Override
    public LorentzianFit clone() {
        return (LorentzianFit) super.clone();
    }
}
