/*
 * Computes the Guinier intensity I0*exp(-(x*Rg)^2/3) and its gradient for a fitter, and derives
 * starting values for I0 and Rg from a straight-line fit of ln(y) against x^2. The checked value
 * and gradient paths verify the parameter count, reset the locked-parameter offset, then read I0
 * and Rg through getValue in index order. The NoLock variants skip all of that and read indices 0
 * and 1 directly.
 */
package fr.ixsario.numericalcomputing.fit.function;

import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.numericalcomputing.fit.FitUtils;

import java.util.List;

import org.apache.commons.math3.fitting.WeightedObservedPoint;

public class AutoGuinierFunction extends AbstractLockableFunction {

    public static final String I0 = "I0";
    public static final String RG = "Rg";
    public static final String QMAX_FACTOR = "Qmax Factor";
    public static final String QMIN_FACTOR = "Qmin Factor";
    public static final String RG_STD_DEV = "Rg_StdDev";
    public static final String Q_MAX_RG = "QmaxRg";
    public static final String Q_MIN_RG = "QminRg";

    public static double guinier(double x, double i0, double rg) {
        double result;
        // Any NaN input yields NaN rather than a value computed from it.
        if (Double.isNaN(x) || Double.isNaN(i0) || Double.isNaN(rg)) {
            result = Double.NaN;
        } else {
            result = i0 * Math.exp(-(1.0 / 3) * ObjectUtils.square((x * rg)));
        }
        return result;
    }

    /**
     * Example: a fitted slope of -300 and intercept 0 give Rg = sqrt(900) = 30 and I0 = exp(0) =
     * 1. A null list returns null, and non-positive y values feed NaN or negative infinity into
     * the line fit.
     */
    public static double[] linearGuinier(List<WeightedObservedPoint> points) {
        double result[];
        if (points == null) {
            result = null;
        } else {
            double i0 = Double.NaN;
            double rg = Double.NaN;
            double x2[] = new double[points.size()];
            double ly[] = new double[points.size()];
            int i = 0;
            for (WeightedObservedPoint point : points) {
                ly[i] = Math.log(point.getY());
                x2[i++] = ObjectUtils.square(point.getX());
            }
            // Linear regression of Guinier plot: ln(y)=ln(I0)-((Rg^2)/3.0)*X^2
            double[] fit = FitUtils.linearFit(x2, ly);
            if (fit != null) {
                i0 = Math.exp(fit[1]);
                // A positive slope makes the square root NaN, which the checks below replace.
                rg = Math.sqrt(-3.0 * fit[0]);
            }
            // A null fit or a NaN result becomes 1e-10, so the returned pair never holds NaN.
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
        // The array must be non-null and exactly the length the base class expects; any other
        // input gives NaN.
        if (parametersCheck(parameters)) {
            // Reset locked parameters offset
            reinitOffset();
            double i0 = getValue(0, parameters);
            double rg = getValue(1, parameters);
            result = guinier(x, i0, rg);
        } else {
            result = Double.NaN;
        }
        return result;
    }

    public double[] gradient(double x, double... parameters) {
        double[] gradient;
        if (parametersCheck(parameters)) {
            // The gradient is sized to the full parameter array, and effectiveGradient places the
            // two partials into it.
            gradient = new double[parameters.length];
            // Reset locked parameters offset
            reinitOffset();
            double i0 = getValue(0, parameters);
            double rg = getValue(1, parameters);
            double gi0 = Math
                    .exp(-(1.0 / 3) * ObjectUtils.square((x * rg)));
            // This is the derivative of -(x*Rg)^2/3 with respect to Rg, times the intensity.
            // Example: x=0.01, Rg=30, I0=1 gives gi0 ≈ 0.970 and grg ≈ -0.970*(2/3)*0.0001*30 ≈
            // -0.00194.
            double grg = i0 * gi0 * (-(2.0 / 3)) * ObjectUtils.square(x) * rg;
            effectiveGradient(0, gradient, gi0);
            effectiveGradient(1, gradient, grg);
        } else {
            gradient = null;
        }
        return gradient;
    }

    @Override
    public double valueNoLock(double x, double... parameters) {
        // There is no null or length check, so at least two parameters are required.
        return AutoGuinierFunction.guinier(x, parameters[0], parameters[1]);
    }

    @Override
    public double[] gradientNoLock(double x, double... parameters) {
        double i0 = parameters[0];
        double rg = parameters[1];
        double gi0 = Math
                .exp(-(1.0 / 3) * ObjectUtils.square((x * rg)));
        double grg = i0 * gi0 * (-(2.0 / 3)) * ObjectUtils.square(x)
                * rg;
        return new double[] { gi0, grg };
    }

    @Override
    protected final String[] buildInitialGuessesNames() {
        // Only I0 and Rg enter the formula, and the two factor names follow them.
        return new String[] { I0, RG, QMIN_FACTOR, QMAX_FACTOR };
    }

    @Override
    protected String buildCharacterStringFunction(String[] guesses) {
        StringBuilder sb = new StringBuilder(30);
        // Only the first two guesses are written into the formula text.
        sb.append("Y = ").append(guesses[0]).append("exp( (-1/3) X² ").append(guesses[1]).append("² )");
        return sb.toString();
    }

    protected boolean parametersCheck(double... param) {
        return param != null && param.length == getExpectedParameterLength();
    }

    @Override
    public AutoGuinierFunction clone() {
        return (AutoGuinierFunction) super.clone();
    }
}
