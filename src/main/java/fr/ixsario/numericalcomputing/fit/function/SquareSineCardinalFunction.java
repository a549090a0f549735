/*
 * Squares the sine cardinal term: Y = c·(sin u/u)² + a·x + b with u = (x − x0)/L. It overrides
 * value, valueNoLock and the three peak derivative getters. Because of that, the inherited
 * gradient and gradientNoLock return this curve's derivatives, and dY/da = x and dY/db = 1 are
 * reused unchanged.
 */
package fr.ixsario.numericalcomputing.fit.function;

import fr.ixsario.numericalcomputing.tools.CalculationTools;

public class SquareSineCardinalFunction extends SineCardinalFunction {

    public static final String SQUARE_SINE_CARDINAL = "c*( sin( (x-x0)/L )/( (x-x0)/L ) )\u00b2 + a*x + b"; //$NON-NLS-1$

    protected double squareSineCardinal(double x, double c, double x0, double L, double a, double b) {
        return c * CalculationTools.square(basicSineCardinal(x, x0, L)) + a * x + b;
    }

    @Override
    protected double getCGrad(double x, double c, double x0, double L, double a, double b) {
        // d(c f²)/dc = f², where f = sin u/u is what the parent getter returns; at x == x0 this is
        // 1.
        return CalculationTools.square(super.getCGrad(x, c, x0, L, a, b));
    }

    @Override
    protected double getX0Grad(double x, double c, double x0, double L, double a, double b) {
        // Chain rule: d(c f²)/dx0 = 2 c f f′. The parent getter already returns c f′ for x0, so it
        // is multiplied by 2f. With u = 1, L = 2, c = 2: 2 × 0.301 × 0.8415 ≈ 0.507. At x == x0
        // the parent returns 0, so this does too.
        return 2 * super.getX0Grad(x, c, x0, L, a, b) * basicSineCardinal(x, x0, L);
    }

    @Override
    protected double getLGrad(double x, double c, double x0, double L, double a, double b) {
        // Same chain rule for L: twice the parent's c f′ with respect to L, times f.
        return 2 * super.getLGrad(x, c, x0, L, a, b) * basicSineCardinal(x, x0, L);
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

        return squareSineCardinal(x, c, x0, L, a, b);
    }

    @Override
    public double valueNoLock(double x, double... parameters) {
        double c = parameters[C_INDEX];
        double x0 = parameters[X0_INDEX];
        double L = parameters[L_INDEX];
        double a = parameters[A_INDEX];
        double b = parameters[B_INDEX];

        return squareSineCardinal(x, c, x0, L, a, b);
    }

    @Override
    protected String buildCharacterStringFunction(String[] guesses) {
        return SQUARE_SINE_CARDINAL;
    }

    @Override
    public SquareSineCardinalFunction clone() {
        return (SquareSineCardinalFunction) super.clone();
    }

}
