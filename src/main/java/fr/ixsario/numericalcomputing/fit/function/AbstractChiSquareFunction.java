/*
 * Chi-square base type whose only member narrows clone() to this type, keeping the lockable-guess
 * machinery unchanged.
 */
package fr.ixsario.numericalcomputing.fit.function;

/**
 * Base class for chi-square {@link CloneableParametricUnivariateFunction}s
 */
public abstract class AbstractChiSquareFunction extends AbstractLockableFunction {

    @Override
    public AbstractChiSquareFunction clone() {
        // The inherited clone empties locked indexes and values, so callers must refill locks on
        // the copy.
        return (AbstractChiSquareFunction) super.clone();
    }


}
