package fr.ixsario.numericalcomputing.fit.function;

import java.util.List;
import java.util.Map;

import org.apache.commons.math3.fitting.WeightedObservedPoint;

/**
 * An {@link ALorentzianFunction} with one Lorentzian on a line: <br>
 * <code>Y = (2h / &pi;) &Gamma; / (4(X - x0)<sup>2</sup> + &Gamma;<sup>2</sup>) + aX + b</code>, with the
 * parameters h, x0, &Gamma;, a, b
 */
public class LorentzianFunction extends ALorentzianFunction {

    /**
     * Guesses the parameters of one Lorentzian on a line
     * 
     * @param points The observed points
     * @return <code>{h, x0, &Gamma;, a, b}</code>, or <code>null</code> if it can't be guessed
     */
    public static double[] guess(List<WeightedObservedPoint> points) {
        return guess1Lorentzian(points);
    }

    @Override
    public int getLorentzianCount() {
        return 1;
    }

    @Override
    protected void updateFunction(int lorentzNb, Map<Integer, Double> previousLockedValues) {
        // There is always exactly one Lorentzian: only the locked values are refreshed.
        fillLockedValues(previousLockedValues);
    }

    @Override
    public double value(double x, double... parameters) {
        validateParameters(parameters);
        reinitOffset();
        double h = getValue(H_INDEX, parameters);
        double x0 = getValue(X0_INDEX, parameters);
        double gamma = getValue(GAMMA_INDEX, parameters);
        double a = getValue(A_INDEX, parameters);
        double b = getValue(B_INDEX, parameters);
        return lorentzian(x, h, gamma, x0) + a * x + b;
    }

    @Override
    public double[] gradient(double x, double... parameters) {
        validateParameters(parameters);
        reinitOffset();
        double[] gradient = new double[parameters.length];
        double h = getValue(H_INDEX, parameters);
        double x0 = getValue(X0_INDEX, parameters);
        double gamma = getValue(GAMMA_INDEX, parameters);
        effectiveGradient(H_INDEX, gradient, getHGradient(x, h, gamma, x0));
        effectiveGradient(X0_INDEX, gradient, getX0Gradient(x, h, gamma, x0));
        effectiveGradient(GAMMA_INDEX, gradient, getGammaGradient(x, h, gamma, x0));
        effectiveGradient(A_INDEX, gradient, x);
        effectiveGradient(B_INDEX, gradient, 1);
        return gradient;
    }

    @Override
    public double valueNoLock(double x, double... parameters) {
        return lorentzian(x, parameters[H_INDEX], parameters[GAMMA_INDEX], parameters[X0_INDEX])
                + parameters[A_INDEX] * x + parameters[B_INDEX];
    }

    @Override
    public double[] gradientNoLock(double x, double... parameters) {
        double h = parameters[H_INDEX];
        double x0 = parameters[X0_INDEX];
        double gamma = parameters[GAMMA_INDEX];
        double[] gradient = new double[parameters.length];
        gradient[H_INDEX] = getHGradient(x, h, gamma, x0);
        gradient[X0_INDEX] = getX0Gradient(x, h, gamma, x0);
        gradient[GAMMA_INDEX] = getGammaGradient(x, h, gamma, x0);
        gradient[A_INDEX] = x;
        gradient[B_INDEX] = 1;
        return gradient;
    }

    @Override
    public LorentzianFunction clone() {
        return (LorentzianFunction) super.clone();
    }

}
