package fr.ixsario.numericalcomputing.fit.function;

import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.exception.NotStrictlyPositiveException;
import org.apache.commons.math3.exception.NullArgumentException;

/**
 * An {@link AbstractLockableFunction} that defines the equation: <br>
 * <code>Y = h*exp( -(X - &mu;)<sup>2</sup>/(2&sigma;<sup>2</sup>) ) + a</code>
 */
public class SimpleGaussianFunction extends AbstractGaussianFunction {

    // String representing the function
    protected static final String SIMPLE_FUNCTION = "<HTML><BODY>Y = <b>h</b> exp( -(X - <b>&mu;</b>)<sup>2</sup>/(2<b>σ</b><sup>2</sup>) ) + <b>a</b></BODY></HTML>";

    /**
     * Degree 0 leaves the constant a as the only background term.
     */
    @Override
    protected int getDegree() {
        return 0;
    }

    @Override
    protected void fillNamesWithBackground(String[] names) {
        // a is the last of the 4 names, at index 3.
        names[names.length - 1] = A;
    }

    @Override
    protected void validateParameters(double[] param) throws NullArgumentException, DimensionMismatchException,
            NotStrictlyPositiveException {
        // Do the standard validation first
        super.validateParameters(param);
        // Get sigma value from param
        reinitOffset();
        // Parameters are laid out as [h, mu, sigma, a], with sigma at index 2.
        int peakIndex = 0;
        int sigmaIndex = peakIndex + 2;
        // peak and mean can legally be anything, so just retrieve them (which does a validation too)
        getValue(peakIndex, param);
        getValue(peakIndex + 1, param);
        double sigma = getValue(sigmaIndex, param);
        // A sigma of 0 would divide by 0 in 1/(2 sigma²). value and gradient convert this
        // exception into infinite results.
        if (sigma <= 0) {
            throw new NotStrictlyPositiveException(sigma);
        }
        // Nothing to validate in background component
    }

    @Override
    public double value(double x, double... param) throws NullArgumentException, DimensionMismatchException,
            NotStrictlyPositiveException {
        double result;
        try {
            // Make sure param is valid
            validateParameters(param);
            // Reset locked parameters offset internal offset
            reinitOffset();
            // Find parameter values
            double peak = getValue(0, param);
            double mean = getValue(1, param);
            double sigma2 = CalculationTools.square(getValue(2, param));
            double a = getValue(3, param);
            // Compute the value for the x given as parameter
            result = gaussianValue(x - mean, peak, 1 / (2 * sigma2)) + a;
        } catch (NotStrictlyPositiveException nspE) {
            // Computed sigma is not strictly positive: result is infinite
            result = Double.POSITIVE_INFINITY;
        }

        return result;
    }

    @Override
    public double valueNoLock(double x, double... parameters) {
        // Find parameter values
        double peak = parameters[0];
        double mean = parameters[1];
        double sigma2 = CalculationTools.square(parameters[2]);
        double a = parameters[3];
        // There is no validation here, so a sigma of 0 is not caught and parameters needs at least
        // 4 values.
        return gaussianValue(x - mean, peak, 1 / (2 * sigma2)) + a;
    }

    public double[] gradient(double x, double... parameters) {
        double[] gradient;
        try {
            // Make sure param is valid
            validateParameters(parameters);
            reinitOffset();
            // Initialize the returned array
            gradient = new double[parameters.length];
            // Find parameter values
            double peak = getValue(0, parameters);
            double diff = x - getValue(1, parameters);// (x - mu)
            double sigma = getValue(2, parameters);
            // Pre-compute terms repeatedly used in all derivative calculations
            double i2s2 = 1 / (2 * CalculationTools.square(sigma));
            // simple Gaussian
            double gradPeak = gaussianValue(diff, 1, i2s2);
            // dG/dmu
            double gradMean = peak * gradPeak * 2 * i2s2 * diff;
            // dG/dsigma : is based on dG/dmu
            double gradSigma = gradMean * diff / sigma;
            // a is in the parameters but not in the Gaussian : dG/da = 1
            double gradA = 1;

            // Effectively add the partial derivatives
            // Be careful not to confuse parameters indexes with Gaussian's arguments indexes
            effectiveGradient(0, gradient, gradPeak);
            effectiveGradient(1, gradient, gradMean);
            effectiveGradient(2, gradient, gradSigma);
            effectiveGradient(3, gradient, gradA);
        } catch (NotStrictlyPositiveException nspE) {
            // Computed sigma is not strictly positive: all partial derivatives are undefined (cannot have 0 in a
            // denominator)
            gradient = new double[parameters.length];
            // A non-positive sigma makes all entries infinite.
            Arrays.fill(gradient, Double.POSITIVE_INFINITY);
        }
        return gradient;
    }

    @Override
    public double[] gradientNoLock(double x, double... parameters) {
        // The returned gradient
        double[] result = new double[parameters.length];

        // Find parameter values
        double peak = parameters[0];
        // x - mu
        double diff = x - parameters[1];
        double sigma = parameters[2];

        // Pre-compute terms repeatedly used in all derivative calculations
        double i2s2 = 1 / (2 * CalculationTools.square(sigma));
        // simple Gaussian
        double gradPeak = gaussianValue(diff, 1, i2s2);
        // dG/dmu
        double gradMean = peak * gradPeak * 2 * i2s2 * diff;
        // dG/dsigma : is based on dG/dmu
        double gradSigma = gradMean * diff / sigma;
        // a is in the parameters but not in the Gaussian : dG/da = 1
        double gradA = 1;

        // Add the partial derivatives that were just computed
        result[0] = gradPeak;
        result[1] = gradMean;
        result[2] = gradSigma;
        result[3] = gradA;

        return result;
    }

    @Override
    public void updateFunction(int gaussianNumber, Map<Integer, Double> lockedParametersValuesByIndexes) {
        // The Gaussian count is ignored because this function always has exactly one Gaussian.
        // Only the locked values are refreshed.
        fillLockedValues(lockedParametersValuesByIndexes);
    }

    @Override
    public int getGaussianNumber() {
        return 1;
    }

    @Override
    protected String buildCharacterStringFunction(String[] guesses) {
        // The guess names are ignored, and the fixed equation string is always returned.
        return SIMPLE_FUNCTION;
    }

    @Override
    public SimpleGaussianFunction clone() {
        return (SimpleGaussianFunction) super.clone();
    }

}
