package fr.ixsario.numericalcomputing.fit.function;

import java.util.Map;

import org.apache.commons.math3.util.FastMath;

/**
 * An {@link AbstractLockableFunction} that defines a polynomial, which may start at a negative
 * degree: <br>
 * <code>Y = a<sub>start</sub>X<sup>start</sup> + ... + a<sub>degree</sub>X<sup>degree</sup></code><br>
 * Its parameters are the coefficients in ascending degree order.
 */
public class PolynomialFunction extends AbstractLockableFunction {

    // Label for the coefficients, followed by their degree
    public static final String COEFFICIENT = "a";

    private int negativeDegreeStart;
    private int degree;

    /**
     * @param degree The polynomial degree, the polynomial starting at degree 0
     */
    public PolynomialFunction(int degree) {
        super();
        updateFunction(0, degree, null);
    }

    public int getDegree() {
        return degree;
    }

    public int getNegativeDegreeStart() {
        return negativeDegreeStart;
    }

    /**
     * Returns the number of coefficients from a start degree to a degree, e.g. 3 from -1 to 1
     */
    public int calculateLength(int negativeDegreeStart, int degree) {
        return degree - negativeDegreeStart + 1;
    }

    /**
     * Returns the degree for a number of coefficients, with the current start degree
     */
    public int calculateDegree(int guessLength) {
        return guessLength - 1 + getNegativeDegreeStart();
    }

    /**
     * Updates the degrees and the locked values
     * 
     * @param negativeDegreeStart The lowest degree
     * @param degree The highest degree
     * @param lockedParametersValuesByIndexes The locked values by parameter index, or <code>null</code>
     */
    public void updateFunction(int negativeDegreeStart, int degree,
            Map<Integer, Double> lockedParametersValuesByIndexes) {
        this.negativeDegreeStart = negativeDegreeStart;
        this.degree = degree;
        rebuildGuessesNames();
        fillLockedValues(lockedParametersValuesByIndexes);
    }

    /**
     * Updates the degree and the locked values, keeping the start degree
     */
    public void updateFunction(int degree, Map<Integer, Double> lockedParametersValuesByIndexes) {
        updateFunction(negativeDegreeStart, degree, lockedParametersValuesByIndexes);
    }

    @Override
    public double value(double x, double... param) {
        validateParameters(param);
        reinitOffset();
        double result = 0;
        // coefficient i goes with degree negativeDegreeStart + i
        for (int i = 0; i < getGuessLength(); i++) {
            result += getValue(i, param) * FastMath.pow(x, negativeDegreeStart + i);
        }
        return result;
    }

    @Override
    public double[] gradient(double x, double... param) {
        validateParameters(param);
        reinitOffset();
        double[] gradient = new double[param.length];
        for (int i = 0; i < getGuessLength(); i++) {
            effectiveGradient(i, gradient, FastMath.pow(x, negativeDegreeStart + i));
        }
        return gradient;
    }

    @Override
    public double valueNoLock(double x, double... parameters) {
        double result = 0;
        for (int i = 0; i < parameters.length; i++) {
            result += parameters[i] * FastMath.pow(x, negativeDegreeStart + i);
        }
        return result;
    }

    @Override
    public double[] gradientNoLock(double x, double... parameters) {
        double[] gradient = new double[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            gradient[i] = FastMath.pow(x, negativeDegreeStart + i);
        }
        return gradient;
    }

    @Override
    protected String[] buildInitialGuessesNames() {
        // Runs from the parent constructor too, with both degrees still 0
        String[] names = new String[calculateLength(negativeDegreeStart, degree)];
        for (int i = 0; i < names.length; i++) {
            names[i] = COEFFICIENT + (negativeDegreeStart + i);
        }
        return names;
    }

    @Override
    protected String buildCharacterStringFunction(String[] guesses) {
        StringBuilder builder = new StringBuilder("<HTML><BODY>Y = ");
        for (int i = 0; i < guesses.length; i++) {
            int power = negativeDegreeStart + i;
            if (i > 0) {
                builder.append(" + ");
            }
            builder.append("<b>").append(guesses[i]).append("</b>");
            if (power == 1) {
                builder.append('X');
            } else if (power != 0) {
                builder.append("X<sup>").append(power).append("</sup>");
            }
        }
        return builder.append("</BODY></HTML>").toString();
    }

    @Override
    public PolynomialFunction clone() {
        return (PolynomialFunction) super.clone();
    }

}
