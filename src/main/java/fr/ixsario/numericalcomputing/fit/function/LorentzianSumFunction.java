package fr.ixsario.numericalcomputing.fit.function;

import java.util.List;
import java.util.Map;

import org.apache.commons.math3.fitting.WeightedObservedPoint;

/**
 * An {@link ALorentzianFunction} with a sum of Lorentzians on a line, with the parameters h, x0,
 * &Gamma; of each Lorentzian, then a and b
 */
public class LorentzianSumFunction extends ALorentzianFunction {

    // Number of Lorentzians in the function
    private volatile int lorentzianCount;

    /**
     * @param lorentzianCount The number of Lorentzians
     */
    public LorentzianSumFunction(int lorentzianCount) {
        super();
        updateFunction(lorentzianCount, null);
    }

    @Override
    public int getLorentzianCount() {
        return lorentzianCount;
    }

    @Override
    public void updateFunction(int lorentzNb, Map<Integer, Double> previousLockedValues) {
        // The count is stored first so that the names are rebuilt for it.
        this.lorentzianCount = lorentzNb;
        rebuildGuessesNames();
        fillLockedValues(previousLockedValues);
    }

    /**
     * Guesses the parameters when there is exactly one Lorentzian
     * 
     * @param points The observed points
     * @return <code>{h, x0, &Gamma;, a, b}</code>, or <code>null</code> with another count or if it
     *         can't be guessed
     */
    public double[] guess(List<WeightedObservedPoint> points) {
        return lorentzianCount == 1 ? guess1Lorentzian(points) : null;
    }

    @Override
    public double value(double x, double... parameters) {
        validateParameters(parameters);
        reinitOffset();
        double result = 0;
        for (int i = 0; i < lorentzianCount; i++) {
            int start = i * LORENTZ_PARAM_COUNT;
            double h = getValue(start + H_INDEX, parameters);
            double x0 = getValue(start + X0_INDEX, parameters);
            double gamma = getValue(start + GAMMA_INDEX, parameters);
            result += lorentzian(x, h, gamma, x0);
        }
        // a and b are always the last two parameters
        double a = getValue(getGuessLength() - 2, parameters);
        double b = getValue(getGuessLength() - 1, parameters);
        return result + a * x + b;
    }

    @Override
    public double[] gradient(double x, double... parameters) {
        validateParameters(parameters);
        reinitOffset();
        double[] gradient = new double[parameters.length];
        for (int i = 0; i < lorentzianCount; i++) {
            int start = i * LORENTZ_PARAM_COUNT;
            double h = getValue(start + H_INDEX, parameters);
            double x0 = getValue(start + X0_INDEX, parameters);
            double gamma = getValue(start + GAMMA_INDEX, parameters);
            effectiveGradient(start + H_INDEX, gradient, getHGradient(x, h, gamma, x0));
            effectiveGradient(start + X0_INDEX, gradient, getX0Gradient(x, h, gamma, x0));
            effectiveGradient(start + GAMMA_INDEX, gradient, getGammaGradient(x, h, gamma, x0));
        }
        effectiveGradient(getGuessLength() - 2, gradient, x);
        effectiveGradient(getGuessLength() - 1, gradient, 1);
        return gradient;
    }

    @Override
    public double valueNoLock(double x, double... parameters) {
        double result = 0;
        for (int i = 0; i < lorentzianCount; i++) {
            int start = i * LORENTZ_PARAM_COUNT;
            result += lorentzian(x, parameters[start + H_INDEX], parameters[start + GAMMA_INDEX],
                    parameters[start + X0_INDEX]);
        }
        return result + parameters[parameters.length - 2] * x + parameters[parameters.length - 1];
    }

    @Override
    public double[] gradientNoLock(double x, double... parameters) {
        double[] gradient = new double[parameters.length];
        for (int i = 0; i < lorentzianCount; i++) {
            int start = i * LORENTZ_PARAM_COUNT;
            double h = parameters[start + H_INDEX];
            double x0 = parameters[start + X0_INDEX];
            double gamma = parameters[start + GAMMA_INDEX];
            gradient[start + H_INDEX] = getHGradient(x, h, gamma, x0);
            gradient[start + X0_INDEX] = getX0Gradient(x, h, gamma, x0);
            gradient[start + GAMMA_INDEX] = getGammaGradient(x, h, gamma, x0);
        }
        gradient[parameters.length - 2] = x;
        gradient[parameters.length - 1] = 1;
        return gradient;
    }

    @Override
    public LorentzianSumFunction clone() {
        return (LorentzianSumFunction) super.clone();
    }

}
