package fr.ixsario.numericalcomputing.fit.function;

import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.exception.NotStrictlyPositiveException;
import org.apache.commons.math3.exception.NullArgumentException;

/**
 * An {@link AbstractLockableFunction} that defines a sum of Gaussians and polynom degree 2: <br/>
 * <code>Y = h<sub>1</sub> exp( -(X - &mu;<sub>1</sub>)<sup>2</sup>/(2&sigma;<sub>1</sub><sup>2</sup>) ) + ... + h<sub>n</sub> exp( -(X - &mu;<sub>n</sub>)<sup>2</sup>/(2&sigma;<sub>n</sub><sup>2</sup>) ) + aX<sup>2</sup> + bX + c</code>
 */
public class GaussianSumFunction extends AbstractGaussianFunction {

    // The string that represents the parametric equation of this function
    protected static final String FUNCTION = "<HTML><BODY>Y = <b>h<sub>1</sub></b> exp( -(X - <b>&mu;<sub>1</sub></b>)<sup>2</sup>/(2<b>σ<sub>1</sub></b><sup>2</sup>) ) + ... + <b>h<sub>n</sub></b> exp( -(X - <b>&mu;<sub>n</sub></b>)<sup>2</sup>/(2<b>σ<sub>n</sub></b><sup>2</sup>) ) + <b>a</b>X<sup>2</sup> + <b>b</b>X + <b>c</b></BODY></HTML>";

    // Number of Gaussians in the function
    private volatile int gaussianNumber;

    /**
     * With no Gaussians and no locked values, only the a, b and c terms exist.
     */
    public GaussianSumFunction() {
        super();
        updateFunction(0, null);
    }

    /**
     * Constructor
     * 
     * @param gaussianNumber The number of Gaussians this {@link GaussianSumFunction} is composed of
     */
    public GaussianSumFunction(int gaussianNumber) {
        super();
        updateFunction(gaussianNumber, null);
    }

    @Override
    public void updateFunction(int gaussianNumber, Map<Integer, Double> lockedParametersValuesByIndexes) {
        // The count is stored first so that the guess-name rebuild below sees the new number of
        // Gaussians.
        this.gaussianNumber = gaussianNumber;
        // Rebuild guesses names, as their number has changed
        rebuildGuessesNames();
        // Reset locked values
        fillLockedValues(lockedParametersValuesByIndexes);
    }

    @Override
    protected void validateParameters(double[] param) throws NullArgumentException, DimensionMismatchException,
            NotStrictlyPositiveException {
        // Do the standard validation first
        super.validateParameters(param);
        // Find sigma values from param
        reinitOffset();
        // Parameters come as one [h, mu, sigma] triple per Gaussian, with a, b and c after them.
        // For example, 2 Gaussians use indexes 0 to 5 for the triples and 6, 7 and 8 for a, b and
        // c.
        for (int i = 0; i < gaussianNumber; i++) {
            // Find Gaussian parameter indexes
            int peakIndex = 3 * i;
            int sigmaIndex = peakIndex + 2;
            // peak and mean can legally be anything, so just retrieve them (which does a validation too)
            getValue(peakIndex, param);
            getValue(peakIndex + 1, param);
            double sigma = getValue(sigmaIndex, param);
            // A sigma of 0 would put 0 in the denominator of 1/(2 sigma²). Negative sigma is
            // rejected too. value and gradient turn this exception into infinite results.
            if (sigma <= 0) {
                throw new NotStrictlyPositiveException(sigma);
            }
        }
        // don't need to add validation on a, b and c
    }

    @Override
    public double value(double x, double... param) throws NullArgumentException, DimensionMismatchException,
            NotStrictlyPositiveException {

        double result;
        // Only NotStrictlyPositiveException is caught here. Null or wrongly sized parameters still
        // propagate as exceptions.
        try {
            // Validate parameters, using super class behaviour
            validateParameters(param);
            // Validation already read the parameters through getValue, so the offset is reset
            // before they are read again.
            reinitOffset();
            // Start computing
            double gaussianSum = 0;
            for (int i = 0; i < gaussianNumber; i++) {
                // Find Gaussian parameter indexes
                int peakIndex = 3 * i;
                int meanIndex = peakIndex + 1;
                int sigmaIndex = peakIndex + 2;
                // Find values corresponding to the indexes
                double peak = getValue(peakIndex, param);
                double mean = getValue(meanIndex, param);
                double sigma = getValue(sigmaIndex, param);
                // Compute the Gaussian
                double currentGaussian = gaussianValue(x - mean, peak, 1 / (2 * sigma * sigma));
                // Add the current Gaussian to the sum of Gaussians
                gaussianSum += currentGaussian;
            }
            // get a, b and c from param
            double a = getValue(getGuessLength() - 3, param);
            // a, b and c are always the last three guesses, whatever the number of Gaussians. With
            // n Gaussians they sit at 3n, 3n+1 and 3n+2.
            double b = getValue(getGuessLength() - 2, param);
            double c = getValue(getGuessLength() - 1, param);

            // the square offset is independant of the amount of Gaussians
            result = gaussianSum + (a * CalculationTools.square(x)) + (b * x) + c;
        } catch (NotStrictlyPositiveException nspE) {
            // Computed sigma is not strictly positive: result is infinite
            result = Double.POSITIVE_INFINITY;
        }
        return result;
    }

    @Override
    public double valueNoLock(double x, double... parameters) {
        // There is no validation or lock handling here. parameters must hold 3n+3 values, and a
        // sigma of 0 is not caught.
        double gaussianSum = 0;
        for (int i = 0; i < gaussianNumber; i++) {
            // Find Gaussian parameter indexes
            int peakIndex = 3 * i;
            int meanIndex = peakIndex + 1;
            int sigmaIndex = peakIndex + 2;
            // Find values corresponding to the indexes
            double sigma2 = CalculationTools.square(parameters[sigmaIndex]);
            // Compute the Gaussian
            double currentGaussian = gaussianValue(x - parameters[meanIndex], parameters[peakIndex], 1 / (2 * sigma2));
            // Add the current Gaussian to the sum of Gaussians
            gaussianSum += currentGaussian;
        }

        // Get a, b and c
        return gaussianSum + (parameters[parameters.length - 3] * CalculationTools.square(x))
                + (parameters[parameters.length - 2] * x) + parameters[parameters.length - 1];
    }

    public double[] gradient(double x, double... param) throws NullArgumentException, DimensionMismatchException,
            NotStrictlyPositiveException {
        // Same index layout as value. Each Gaussian contributes three partial derivatives, and the
        // polynomial contributes three more.
        double[] gradient;
        try {
            // Validate parameters, using super class behaviour
            validateParameters(param);
            // Reset again because validateParameters consumed the offset while reading values.
            reinitOffset();
            gradient = new double[param.length];
            // Start computing
            for (int i = 0; i < gaussianNumber; i++) {
                // Get Gaussian parameters indexes and values
                int peakIndex = 3 * i;
                int meanIndex = peakIndex + 1;
                int sigmaIndex = peakIndex + 2;
                double peak = getValue(peakIndex, param);
                double diff = x - getValue(meanIndex, param);// (x - mu)
                double sigma = getValue(sigmaIndex, param);
                // Pre-compute terms repeatedly used in all derivative calculations
                double i2s2 = 1 / (2 * CalculationTools.square(sigma));
                // simple Gaussian
                double gradPeak = gaussianValue(diff, 1, i2s2);
                // dG/dmu
                double gradMean = peak * gradPeak * 2 * i2s2 * diff;
                // dG/dsigma : is based on dG/dmu
                double gradSigma = gradMean * diff / sigma;

                // Effectively add the partial derivatives
                effectiveGradient(peakIndex, gradient, gradPeak);
                effectiveGradient(meanIndex, gradient, gradMean);
                effectiveGradient(sigmaIndex, gradient, gradSigma);
            }
            // get a, b and c from param
            // All 3 are already required, and they are positioned at the end
            effectiveGradient(getGuessLength() - 3, gradient, CalculationTools.square(x));
            effectiveGradient(getGuessLength() - 2, gradient, x);
            effectiveGradient(getGuessLength() - 1, gradient, 1);
        } catch (NotStrictlyPositiveException nspE) {
            // Computed sigma is not strictly positive: all partial derivatives are undefined (cannot have 0 in a
            // denominator)
            gradient = new double[param.length];
            // One non-positive sigma makes every entry infinite, not just that Gaussian's entries.
            Arrays.fill(gradient, Double.POSITIVE_INFINITY);
        }
        return gradient;
    }

    @Override
    public double[] gradientNoLock(double x, double... parameters) {
        // The returned gradient
        double[] result = new double[parameters.length];
        // Without locks, each derivative goes straight to its own index, and no entry is left
        // unset.
        for (int i = 0; i < gaussianNumber; i++) {
            // Get Gaussian parameters indexes and values
            int peakIndex = 3 * i;
            int meanIndex = peakIndex + 1;
            int sigmaIndex = peakIndex + 2;
            double peak = parameters[peakIndex];
            double diff = x - parameters[meanIndex];// (x - mu)
            double sigma = parameters[sigmaIndex];

            // Pre-compute terms repeatedly used in all derivative calculations
            double i2s2 = 1 / (2 * CalculationTools.square(sigma));
            // simple Gaussian
            double gradPeak = gaussianValue(diff, 1, i2s2);
            // dG/dmu
            double gradMean = peak * gradPeak * 2 * i2s2 * diff;
            // dG/dsigma : is based on dG/dmu
            double gradSigma = gradMean * diff / sigma;

            // Add partial derivatives to the result
            result[peakIndex] = gradPeak;
            result[peakIndex + 1] = gradMean;
            result[peakIndex + 2] = gradSigma;
        }

        // get a, b and c from param
        // All 3 are already required, and they are positioned at the end
        result[parameters.length - 3] = CalculationTools.square(x);
        result[parameters.length - 2] = x;
        result[parameters.length - 1] = 1;

        return result;
    }

    @Override
    public int getGaussianNumber() {
        return gaussianNumber;
    }

    @Override
    protected String buildCharacterStringFunction(String[] guesses) {
        StringBuilder sb = new StringBuilder("<HTML><BODY>Y = ");

        // 6 guesses means exactly one Gaussian (3) plus a, b and c, so subscripts are left out.
        if (guesses.length == 6) {
            sb.append("<b>h</b> exp( -(X - <b>&mu;</b>)<sup>2</sup>/(2<b>&sigma;</b><sup>2</sup>) )");
        } else {
            int i = 0;
            int index = 1;
            // i walks the Gaussian triples, stopping before the last three guesses (a, b, c).
            // index numbers the Gaussians from 1 for the subscripts.
            for (; i < guesses.length - 3; i += 3, index++) {
                if (index > 1) {
                    sb.append(" + ");
                }

                sb.append("<b>h<sub>").append(index).append("</sub></b>")//
                        .append("exp( -(X - <b>&mu;<sub>").append(index).append("</sub></b>)<sup>2</sup>")//
                        .append("/(2<b>&sigma;<sub>").append(index).append("</sub></b><sup>2</sup>) )");
            }
        }

        sb.append(" + <b>a</b>X<sup>2</sup> + <b>b</b>X + <b>c</b></BODY></HTML>");
        return sb.toString();
    }

    @Override
    public GaussianSumFunction clone() {
        return (GaussianSumFunction) super.clone();
    }

}
