/*
 * Fits a squared sine cardinal function through the lockable fit base class, with standard
 * deviations computed and locked parameters allowed. There is no guess override here, so initial
 * guesses are always reported as mandatory.
 */
package fr.ixsario.numericalcomputing.fit.runnable;

import fr.ixsario.numericalcomputing.fit.function.SquareSineCardinalFunction;

public class SquareSineCardinalFit extends ALockableCommonsMathFit<SquareSineCardinalFunction> {

    private static final String NAME = "SquareSineCardinal";

    @Override
    protected String getRunnableName() {
        return NAME;
    }

    @Override
    protected SquareSineCardinalFunction generateFitFunction() {
        return new SquareSineCardinalFunction();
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
    public SquareSineCardinalFit clone() {
        return (SquareSineCardinalFit) super.clone();
    }

}
