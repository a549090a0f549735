/*
 * Fits a sine cardinal function through the lockable fit base class, with standard deviations
 * computed and locked parameters allowed. No automatic guess is provided, so users must always
 * supply initial guesses.
 */
package fr.ixsario.numericalcomputing.fit.runnable;

import fr.ixsario.numericalcomputing.fit.function.SineCardinalFunction;

public class SineCardinalFit extends ALockableCommonsMathFit<SineCardinalFunction> {

    private static final String NAME = "SineCardinal";

    @Override
    protected String getRunnableName() {
        return NAME;
    }

    @Override
    protected SineCardinalFunction generateFitFunction() {
        return new SineCardinalFunction();
    }

    @Override
    protected boolean withStandardDeviationComputing() {
        return true;
    }

    @Override
    public boolean areInitialGuessesMandatory() {
        return true;
    }

    @Override
    public boolean allowLockedParameters() {
        return true;
    }

    @Override
    public SineCardinalFit clone() {
        return (SineCardinalFit) super.clone();
    }

}
