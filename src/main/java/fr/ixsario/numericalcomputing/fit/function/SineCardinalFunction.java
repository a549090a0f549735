/*
 * Models a sine cardinal peak over a linear background, Y = c·sin(u)/u + a·x + b with u = (x −
 * x0)/L, together with its partial derivatives for fitting. The locked path (value, gradient)
 * calls validateParameters, resets the offset and reads the five parameters through getValue in
 * index order. The gradient path then places each derivative with effectiveGradient. The NoLock
 * forms index the array directly. Each derivative comes from its own overridable getter, and all
 * getters share one argument list, so a subclass can change the curve by overriding the getters
 * and the value methods while both gradient methods stay unchanged.
 */
package fr.ixsario.numericalcomputing.fit.function;

import fr.ixsario.numericalcomputing.tools.CalculationTools;

public class SineCardinalFunction extends AbstractLockableFunction {

    /**
     * Three parameters shape the sine cardinal term (c, x0, L) and two shape the linear background
     * (a, b), five in all.
     */
    public static final int SINE_PARAM_COUNT = 3;
    public static final int BACKGROUND_PARAM_COUNT = 2;
    public static final int PARAM_COUNT = SINE_PARAM_COUNT + BACKGROUND_PARAM_COUNT;
    public static final String C = "c";
    public static final String X0 = "x0";
    public static final String L = "L";
    public static final String A = "a";
    public static final String B = "b";
    /**
     * The order matches the index constants below: the name at position i is the one for
     * parameters[i].
     */
    protected static final String[] PARAMETER_NAMES = { C, X0, L, A, B };
    public static final String SINE_CARDINAL = "c*sin( (x-x0)/L )/( (x-x0)/L ) + a*x + b"; //$NON-NLS-1$

    /**
     * Fixed positions in the parameter array; value, gradient and their NoLock forms all read and
     * write with them.
     */
    public static final int C_INDEX = 0;
    public static final int X0_INDEX = 1;
    public static final int L_INDEX = 2;
    public static final int A_INDEX = 3;
    public static final int B_INDEX = 4;

    /**
     * Reduced abscissa u; for x = 3, x0 = 1, L = 2 it is 1.
     */
    protected double getSubFonction(double x, double x0, double L) {
        return (x - x0) / L;
    }

    protected double basicSineCardinal(double x, double x0, double L) {
        double ratio = getSubFonction(x, x0, L);
        // At x == x0 the limit 1 stands in for 0/0.
        return ratio == 0 ? 1 : Math.sin(ratio) / ratio;
    }

    /**
     * With x = 3, x0 = 1, L = 2, c = 2, a = 0.5, b = 1: sin(1)/1 ≈ 0.8415, so Y ≈ 1.683 + 1.5 + 1
     * = 4.183.
     */
    protected double sineCardinal(double x, double c, double x0, double L, double a, double b) {
        return c * basicSineCardinal(x, x0, L) + a * x + b;
    }

    /**
     * dY/dc = sin(u)/u. The unused arguments keep one signature for all getters so subclasses can
     * override them. At x == x0 the limits are used: 1 for dY/dc, 0 for dY/dx0 and dY/dL.
     */
    protected double getCGrad(double x, double c, double x0, double L, double a, double b) {
        return basicSineCardinal(x, x0, L);
    }

    /**
     * The derivative of sin u/u with respect to u is (u cos u − sin u)/u²; multiplied by −1/L it
     * becomes c(sin u − u cos u)/(u²L). For u = 1, L = 2, c = 2 this is 2(0.8415 − 0.5403)/2 ≈
     * 0.301.
     */
    protected double getX0Grad(double x, double c, double x0, double L, double a, double b) {
        double ratio = getSubFonction(x, x0, L);
        // chain rule: d((x-x0)/L)/dx0 = -1/L
        return ratio == 0 ? 0 : c * (Math.sin(ratio) - ratio * Math.cos(ratio)) / (CalculationTools.square(ratio) * L);
    }

    /**
     * Since du/dL = −u/L, the derivative is c(sin u − u cos u)/(uL), and with uL = x − x0 it
     * splits into the form returned here. The u == 0 test also avoids the 0/0 that sin u/(x − x0)
     * would give. For x − x0 = 2, L = 2, c = 2 it gives ≈ 0.301.
     */
    protected double getLGrad(double x, double c, double x0, double L, double a, double b) {
        double ratio = getSubFonction(x, x0, L);
        return ratio == 0 ? 0 : c * (Math.sin(ratio) / (x - x0) - Math.cos(ratio) / L);
    }

    /**
     * The background is linear, so dY/da is x and dY/db below is 1, whatever the other arguments
     * are.
     */
    protected double getAGrad(double x, double c, double x0, double L, double a, double b) {
        return x;
    }

    protected double getBGrad(double x, double c, double x0, double L, double a, double b) {
        return 1;
    }

    @Override
    public double value(double x, double... parameters) {
        validateParameters(parameters);
        // Reset locked parameters offset internal offset
        reinitOffset();
        // get locked parameters corresponding actual value from the given parameters values
        double c = getValue(C_INDEX, parameters);
        double x0 = getValue(X0_INDEX, parameters);
        double L = getValue(L_INDEX, parameters);
        double a = getValue(A_INDEX, parameters);
        double b = getValue(B_INDEX, parameters);

        return sineCardinal(x, c, x0, L, a, b);
    }

    @Override
    public double valueNoLock(double x, double... parameters) {
        double c = parameters[C_INDEX];
        double x0 = parameters[X0_INDEX];
        double L = parameters[L_INDEX];
        double a = parameters[A_INDEX];
        double b = parameters[B_INDEX];

        return sineCardinal(x, c, x0, L, a, b);
    }

    /**
     * Each getter is called virtually, so a subclass that overrides getCGrad, getX0Grad or
     * getLGrad gets its own derivatives here without overriding this method. The array has
     * parameters.length entries, and effectiveGradient decides where each derivative is stored.
     */
    public double[] gradient(double x, double... parameters) {
        validateParameters(parameters);

        // Initialize the returned array
        double[] gradient = new double[parameters.length];

        // Reset locked parameters offset internal offset
        reinitOffset();
        // get locked parameters corresponding actual value from the given parameters values
        double c = getValue(C_INDEX, parameters);
        double x0 = getValue(X0_INDEX, parameters);
        double L = getValue(L_INDEX, parameters);
        double a = getValue(A_INDEX, parameters);
        double b = getValue(B_INDEX, parameters);

        double cGrad = getCGrad(x, c, x0, L, a, b);
        double x0Grad = getX0Grad(x, c, x0, L, a, b);
        double lGrad = getLGrad(x, c, x0, L, a, b);
        double aGrad = getAGrad(x, c, x0, L, a, b);
        double bGrad = getBGrad(x, c, x0, L, a, b);

        effectiveGradient(C_INDEX, gradient, cGrad);
        effectiveGradient(X0_INDEX, gradient, x0Grad);
        effectiveGradient(L_INDEX, gradient, lGrad);
        effectiveGradient(A_INDEX, gradient, aGrad);
        effectiveGradient(B_INDEX, gradient, bGrad);

        return gradient;
    }

    /**
     * Unlike gradient, each derivative is written straight to its fixed index, so all five entries
     * are set.
     */
    @Override
    public double[] gradientNoLock(double x, double... parameters) {
        // Initialize the returned array
        double[] gradient = new double[parameters.length];

        double c = parameters[C_INDEX];
        double x0 = parameters[X0_INDEX];
        double L = parameters[L_INDEX];
        double a = parameters[A_INDEX];
        double b = parameters[B_INDEX];

        double cGrad = getCGrad(x, c, x0, L, a, b);
        double x0Grad = getX0Grad(x, c, x0, L, a, b);
        double lGrad = getLGrad(x, c, x0, L, a, b);
        double aGrad = getAGrad(x, c, x0, L, a, b);
        double bGrad = getBGrad(x, c, x0, L, a, b);

        gradient[C_INDEX] = cGrad;
        gradient[X0_INDEX] = x0Grad;
        gradient[L_INDEX] = lGrad;
        gradient[A_INDEX] = aGrad;
        gradient[B_INDEX] = bGrad;

        return gradient;
    }

    @Override
    protected String[] buildInitialGuessesNames() {
        return PARAMETER_NAMES;
    }

    @Override
    protected String buildCharacterStringFunction(String[] guesses) {
        return SINE_CARDINAL;
    }

    @Override
    public SineCardinalFunction clone() {
        return (SineCardinalFunction) super.clone();
    }

}
