package fr.ixsario.numericalcomputing.fit.function;

import org.apache.commons.math3.analysis.ParametricUnivariateFunction;

/**
 * An {@link ParametricUnivariateFunction} that can be cloned
 */
public interface CloneableParametricUnivariateFunction extends ParametricUnivariateFunction, Cloneable {
    
    /**
     * Clone the current function
     */
    CloneableParametricUnivariateFunction clone();

}
