package fr.ixsario.numericalcomputing.fit.function;

import fr.ixsario.numericalcomputing.fit.FitUtils;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.util.List;

import org.apache.commons.math3.fitting.WeightedObservedPoint;

/**
 * An {@link AbstractLockableFunction} that defines the Guinier function<br/>
 * <code>Y = I<sub>0</sub>exp( (-1/3) X² R<sub>g</sub>² )</code>
 */
public class GuinierFunction extends AbstractLockableFunction {

    /**
     * Name constant for <code>I<sub>0</sub></code> parameter
     */
    public static final String I0 = "I0";
    /**
     * Name constant for <code>R<sub>g</sub></code> parameter
     */
    public static final String RG = "Rg";
    /**
     * Name constant for the R<sub>g</sub> standard deviation
     */
    public static final String RG_STD_DEV = "Rg_StdDev";
    /**
     * Name constant for the maximum value that is usable to compute <code>R<sub>g</sub></code>
     */
    public static final String Q_MAX_RG = "QmaxRg";

    /**
     * Computes the value returned by the Guinier function for the given arguments:<br/>
     * <code>I<sub>0</sub>exp( (-1/3) X² R<sub>g</sub>² )</code>
     * 
     * @param x The X value
     * @param i0 The <code>I<sub>0</sub></code> parameter value
     * @param rg The <code>R<sub>g</sub></code> parameter value
     * @return a <code>double</code>. NaN if the parameters were NaN
     */
    public static double guinier(double x, double i0, double rg) {
        double result;
        // Any NaN input yields NaN directly, without evaluating the exponential.
        if (Double.isNaN(x) || Double.isNaN(i0) || Double.isNaN(rg)) {
            result = Double.NaN;
        } else {
            // For example, x = 0.1 and rg = 10 give (x * rg)² = 1, so the result is i0 *
            // exp(-1/3), about 0.7165 * i0.
            result = i0 * Math.exp((-1.0 / 3.0) * CalculationTools.square((x * rg)));
        }
        return result;
    }

    /**
     * Returns the [<code>I<sub>0</sub></code> <code>R<sub>g</sub></code>] parameters that the guinier function should
     * ideally have to fit the given points<br/>
     * Algorithm:<br/>
     * <ul>
     * <li>Do a linear regression on the logarithm of each Y value and the square of each corresponding X value
     * <li><code>R<sub>g</sub><sup>2</sup></code> = 3*(-slope)
     * <li><code>I<sub>0</sub></code> = exp( b ) where b is the intercept
     * </ul>
     * A value that can't be computed is replaced by <code>1e-10</code>.
     * 
     * @param points The 2D points
     * @return A 2-element array if points is not <code>null</code>, <code>null</code> otherwise.<br/>
     *         In the returned array, the first element (with index 0) is efectively <code>I<sub>0</sub></code> and the
     *         2nd element (with index 1) is <code>R<sub>g</sub></code>
     * @see FitUtils#linearFit(double[], double[])
     */
    public static double[] linearGuinier(List<WeightedObservedPoint> points) {
        double[] result;
        // A null list gives null. An empty list still goes through the fit below.
        if (points == null) {
            result = null;
        } else {
            double i0 = Double.NaN;
            double rg = Double.NaN;
            double[] x2 = new double[points.size()];
            double[] ly = new double[points.size()];
            int i = 0;
            for (WeightedObservedPoint point : points) {
                // A Y of 0 gives -Infinity and a negative Y gives NaN; both are passed on to the
                // fit unchanged.
                ly[i] = Math.log(point.getY());
                x2[i++] = CalculationTools.square(point.getX());
            }
            // ln Y = ln I0 - (Rg²/3) X², so fitting ln Y against X² gives slope -Rg²/3 and
            // intercept ln I0. fit[0] is read as the slope and fit[1] as the intercept.
            double[] fit = FitUtils.linearFit(x2, ly);
            if (fit != null) {
                i0 = Math.exp(fit[1]);
                // A slope of -12 gives Rg = sqrt(36) = 6. A positive slope makes the root NaN,
                // which is replaced below.
                rg = Math.sqrt(-3 * fit[0]);
            }

            // Only NaN is replaced. An infinite I0 or Rg is returned as is. A null fit leaves both
            // values at 1e-10.
            if (Double.isNaN(i0)) {
                i0 = 1e-10;
            }
            if (Double.isNaN(rg)) {
                rg = 1e-10;
            }

            result = new double[] { i0, rg };
        }
        return result;
    }

    @Override
    public double value(double x, double... parameters) {
        double result;
        // Null or wrongly sized parameters yield NaN rather than an exception.
        if (parametersCheck(parameters)) {
            // Reset locked parameters offset internal offset
            reinitOffset();
            // get locked parameters corresponding actual value from the given parameters values
            double i0 = getValue(0, parameters);
            double rg = getValue(1, parameters);
            // Compute result
            result = guinier(x, i0, rg);
        } else {
            result = Double.NaN;
        }
        return result;
    }

    public double[] gradient(double x, double... parameters) {
        double[] gradient;
        if (parametersCheck(parameters)) {
            // Initialize the returned array
            gradient = new double[parameters.length];
            // Reset locked parameters offset internal offset
            reinitOffset();
            double i0 = getValue(0, parameters);
            double rg = getValue(1, parameters);

            // Pre-compute to avoid re-computing next time
            double gi0 = Math.exp(((-1.0 / 3.0) * CalculationTools.square((x * rg))));

            // dG/dI0 = exp( (-1/3) X² R² )
            // dG/drg = I0 * dG/dI0 * (-2/3 * x² rg)
            double grg = i0 * gi0 * (-2.0 / 3.0) * CalculationTools.square(x) * rg;
            // Effectively add dG/dI0 and dG/drg to the returned array at the index closest to i0, rg original index
            effectiveGradient(0, gradient, gi0);
            effectiveGradient(1, gradient, grg);
        } else {
            // A failed parameter check gives null, not an array.
            gradient = null;
        }
        return gradient;
    }

    @Override
    public double valueNoLock(double x, double... parameters) {
        return guinier(x, parameters[0], parameters[1]);
    }

    @Override
    public double[] gradientNoLock(double x, double... parameters) {
        // There is no length or null check here. parameters must hold at least I0 and Rg.
        double i0 = parameters[0];
        double rg = parameters[1];
        double gi0 = Math.exp(((-1.0 / 3.0) * CalculationTools.square((x * rg))));
        double grg = i0 * gi0 * (-2.0 / 3.0) * CalculationTools.square(x) * rg;
        return new double[] { gi0, grg };
    }

    @Override
    protected final String[] buildInitialGuessesNames() {
        // The order must match the indexes 0 (I0) and 1 (Rg) used by value and gradient.
        return new String[] { I0, RG };
    }

    @Override
    protected String buildCharacterStringFunction(String[] guesses) {
        StringBuilder sb = new StringBuilder(30);
        sb.append("Y = ").append(guesses[0]).append("exp( (-1/3) X² ").append(guesses[1]).append("² )");
        return sb.toString();
    }

    /**
     * Checks that the parameters are not null and respect the amount necessary to compute values
     * 
     * @param param The parameters to check
     * @return A <code>boolean</code>. <code>true</code> all given parameters are correct, <code>false</code> otherwise
     */
    protected boolean parametersCheck(double... param) {
        return param != null && param.length == getExpectedParameterLength();
    }

    @Override
    public GuinierFunction clone() {
        return (GuinierFunction) super.clone();
    }

}
