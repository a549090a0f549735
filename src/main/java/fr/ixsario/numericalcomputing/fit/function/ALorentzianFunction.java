package fr.ixsario.numericalcomputing.fit.function;

import fr.ixsario.numericalcomputing.fit.FitUtils;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.util.List;
import java.util.Map;

import org.apache.commons.math3.fitting.WeightedObservedPoint;

/**
 * A {@link CloneableParametricUnivariateFunction} that represents a set of Lorentz functions whose
 * values are added<br />
 * Each of the Lorentz functions, which represent a peak, follows this equation:<br/>
 * y = (2<b>h</b> / &pi;) . squareDiv(x) with:
 * <ul>
 * <li>h: amplitude</li>
 * <li>squareDiv(x): <b>&Gamma;</b> / (4(x-<b>x0</b>)<sup>2</sup> + <b>&Gamma;</b>
 * <sup>2</sup>)</li>
 * <li>x0: center of the peak</li>
 * <li>&Gamma;: full width at half maximum</li>
 * </ul>
 * The sum of these functions may be added to a line: y = <b>a</b> x + <b>b</b><br />
 */
public abstract class ALorentzianFunction extends AbstractLockableFunction {

    // Number of expected parameters for one lorentzian
    public static final int LORENTZ_PARAM_COUNT = 3;

    // Number of expected parameters to add for a line added to the lorentzian(s)
    public static final int BACKGROUND_PARAM_COUNT = 2;

    // Number of expected parameters for a unique lorentzian
    public static final int PARAM_COUNT = LORENTZ_PARAM_COUNT + BACKGROUND_PARAM_COUNT;

    // Label for heights of the lorentzian(s)
    public static final String H = "h";
    // Label for peak positions of the lorentzian(s)
    public static final String X0 = "x0";
    // label for widths of the lorentzian(s)
    public static final String GAMMA = "\u0393";

    // Label for slope of the line
    public static final String A = "a";
    // Label for intercept of the line
    public static final String B = "b";

    // First index in parameters dealing with lorentzians
    protected static final int H_INDEX = 0;
    /**
     * Offsets inside each peak triplet; peak i starts at i * LORENTZ_PARAM_COUNT.
     */
    protected static final int X0_INDEX = H_INDEX + 1;
    protected static final int GAMMA_INDEX = X0_INDEX + 1;
    /**
     * Fixed slots that follow a single triplet, i.e. the five-parameter layout built by
     * guess1Lorentzian.
     */
    protected static final int A_INDEX = 3;
    protected static final int B_INDEX = 4;

    /**
     * At x = x0 this equals 1 / Γ; with Γ = 0 and x = x0 it gives 0/0 = NaN.
     */
    protected double squareDiv(double x, double gamma, double x0) {
        return gamma / (4 * CalculationTools.square(x - x0) + CalculationTools.square(gamma));
    }

    /**
     * Returns the number of lorentzians represented by these parameters
     * 
     * @param paramCount Number of parameters
     * @return An <code>int</code>
     */
    public int countLorentzians(int paramCount) {
        // Integer division: 8 parameters give 2 lorentzians, and lengths not of the form 3n + 2
        // round down.
        return (paramCount - BACKGROUND_PARAM_COUNT) / LORENTZ_PARAM_COUNT;
    }

    /**
     * Returns the length of needed guesses for some lorentzians
     * 
     * @param lorentzNb Lorentzian count
     * @return An <code>int</code>
     */
    public final int computeGuessLength(int lorentzNb) {
        return LORENTZ_PARAM_COUNT * lorentzNb + BACKGROUND_PARAM_COUNT;
    }

    /**
     * Returns the number of lorentzians for a given guess length
     * 
     * @param guessLength The number of parameters for which you want the number of lorentzians
     * @return An <code>int</code>
     */
    public final int computeLorentzianCount(int guessLength) {
        return (guessLength - BACKGROUND_PARAM_COUNT) / LORENTZ_PARAM_COUNT;
    }

    /**
     * Background names always take the last two slots, after every triplet.
     */
    protected void fillNamesWithBackground(String[] names) {
        names[names.length - 2] = A;
        names[names.length - 1] = B;
    }

    @Override
    protected final String[] buildInitialGuessesNames() {
        final int lorentzNb = getLorentzianCount();
        String[] names = new String[computeGuessLength(lorentzNb)];
        // Several peaks get 1-based suffixes (h1, x01, Γ1, h2, ...); a single peak keeps bare
        // names; zero peaks leave only a and b.
        if (lorentzNb > 1) {
            for (int i = 0; i < lorentzNb; i++) {
                final int index = i + 1;
                names[i * LORENTZ_PARAM_COUNT + H_INDEX] = H + index;
                names[i * LORENTZ_PARAM_COUNT + X0_INDEX] = X0 + index;
                names[i * LORENTZ_PARAM_COUNT + GAMMA_INDEX] = GAMMA + index;
            }
        } else if (lorentzNb == 1) {
            names[H_INDEX] = H;
            names[X0_INDEX] = X0;
            names[GAMMA_INDEX] = GAMMA;
        }
        fillNamesWithBackground(names);
        return names;
    }

    public abstract int getLorentzianCount();

    protected abstract void updateFunction(int lorentzNb, Map<Integer, Double> previousLockedValues);

    protected double lorentzian(double x, double h, double gamma, double x0) {
        // Value at x = x0 is 2h / (πΓ); e.g. h = π and Γ = 2 give 1.
        return 2 * h / Math.PI * squareDiv(x, gamma, x0);
    }

    /**
     * Partial derivative with respect to h, so h itself does not appear.
     */
    protected double getHGradient(double x, double h, double gamma, double x0) {
        return 2 / Math.PI * squareDiv(x, gamma, x0);
    }

    /**
     * Derivative with respect to Γ: (2h/π)(4(x-x0)² - Γ²) / (4(x-x0)² + Γ²)², zero where 4(x-x0)²
     * equals Γ².
     */
    protected double getGammaGradient(double x, double h, double gamma, double x0) {
        final double fourXMinusX0Squared = 4 * CalculationTools.square(x - x0);
        final double gamma2 = CalculationTools.square(gamma);
        return 2 * h / Math.PI * (fourXMinusX0Squared - gamma2)
                / CalculationTools.square(fourXMinusX0Squared + gamma2);
    }

    /**
     * Derivative with respect to x0; the denominator is ((x-x0)² + Γ²/4)², so this equals
     * 16Γh(x-x0) / (π(4(x-x0)² + Γ²)²).
     */
    protected double getX0Gradient(double x, double h, double gamma, double x0) {
        double xMinusX0 = x - x0;
        double gamma2sur4 = CalculationTools.square(gamma) / 4;

        return gamma * h / Math.PI * xMinusX0
                / (Math.pow(xMinusX0, 4) + 2 * gamma2sur4 * CalculationTools.square(xMinusX0)
                        + CalculationTools.square(gamma2sur4));
    }

    @Override
    protected String buildCharacterStringFunction(final String[] guesses) {
        StringBuilder builder = new StringBuilder();
        builder.append("<HTML><BODY>Y = ");
        // Exactly five guesses use unsuffixed names, matching the names built for one peak.
        if (guesses.length == BACKGROUND_PARAM_COUNT + LORENTZ_PARAM_COUNT) {
            builder.append("(2<b>").append(H).append("</b> / \u03c0) <b>").append(GAMMA)
                    .append("</b> / ( 4(x-<b>").append(X0)
                    .append("</b>)<sup>2</sup> + <b>").append(GAMMA).append("</b><sup>2</sup> )");
        } else {
            int numberPeak = 1;
            // Steps over peak triplets only; the last two guesses are the line appended after the
            // loop.
            for (int i = 0; i < guesses.length - BACKGROUND_PARAM_COUNT; i += LORENTZ_PARAM_COUNT) {
                if (numberPeak > 1) {
                    builder.append(" + ");
                }
                builder.append("(2<b>").append(H).append("<sub>").append(numberPeak)
                        .append("</sub></b> / \u03c0) <b>").append(GAMMA).append("<sub>")
                        .append(numberPeak).append("</sub></b> / ( 4(x-<b>").append(X0)
                        .append("<sub>").append(numberPeak)
                        .append("</sub></b>)<sup>2</sup> + <b>").append(GAMMA).append("<sub>")
                        .append(numberPeak).append("</sub></b><sup>2</sup> )");
                numberPeak++;
            }
        }

        builder.append(" + <b>").append(A).append("</b>X + <b>").append(B).append("</b></BODY></HTML>");
        return builder.toString();
    }

    protected static double getMean(double a, double b) {
        return (a + b) / 2;
    }

    /**
     * Returns {h, x0, Γ, a, b} in PARAM_COUNT layout, or null for a null or empty list or when no
     * y exceeds negative infinity.
     */
    protected static double[] guess1Lorentzian(List<WeightedObservedPoint> points) {
        double[] xValues, yValues, currentGuess;
        if ((points == null) || points.isEmpty()) {
            currentGuess = null;
        } else {
            // Find maximum point
            double yMax = Double.NEGATIVE_INFINITY;
            double x0 = Double.NaN;
            int x0Index = -1;
            int firstValidIndex = -1;
            int lastValidIndex = -1;
            int index = 0;
            for (WeightedObservedPoint point : points) {
                final double y = point.getY();
                final double x = point.getX();
                // NaN never passes this test, and on ties the first maximum is kept.
                if (y > yMax) {
                    yMax = y;
                    x0 = x;
                    x0Index = index;
                }
                // The first and last points with both x and y not NaN bound the width search
                // below.
                if (!Double.isNaN(y)) {
                    if (!Double.isNaN(x)) {
                        if (firstValidIndex < 0) {
                            firstValidIndex = index;
                        }
                        lastValidIndex = index;
                    }
                }
                index++;
            }
            if (x0Index < 0) {
                // No Maximum found (only NaNs or nulls?)
                currentGuess = null;
            } else {
                final int count = points.size();
                // Points strictly between indexMin and indexMax are dropped so the line is fitted
                // to the peak's base; e.g. 12 points give delta 2, and a maximum at index 5 drops
                // indexes 4 to 6.
                final int delta = (int) (count * 0.20);
                currentGuess = new double[ALorentzianFunction.PARAM_COUNT];
                // indexMin equals indexMax only when delta is 0, i.e. with fewer than 5 points.
                final int indexMin = x0Index - delta;
                final int indexMax = x0Index + delta;
                // Get peak's base points
                if (indexMin == indexMax) {
                    // Too few points to exclude the peak: use all of them
                    xValues = new double[count];
                    yValues = new double[xValues.length];
                    index = 0;
                    for (WeightedObservedPoint point : points) {
                        xValues[index] = point.getX();
                        yValues[index] = point.getY();
                        index++;
                    }
                } else if (indexMin < 0) {
                    // Peak near the left edge: keep only points from indexMax on, or all points
                    // when indexMax runs past the end.
                    if (indexMax < count) {
                        xValues = new double[count - indexMax];
                        yValues = new double[xValues.length];
                        index = 0;
                        for (int i = indexMax; i < count; i++) {
                            WeightedObservedPoint point = points.get(i);
                            xValues[index] = point.getX();
                            yValues[index] = point.getY();
                            index++;
                        }
                    } else {
                        xValues = new double[count];
                        yValues = new double[xValues.length];
                        index = 0;
                        for (WeightedObservedPoint point : points) {
                            xValues[index] = point.getX();
                            yValues[index] = point.getY();
                            index++;
                        }
                    }
                } else if (indexMax < count) {
                    // Both sides available: keep indexes 0..indexMin and indexMax..count-1.
                    xValues = new double[count - (indexMax - indexMin - 1)];
                    yValues = new double[xValues.length];
                    index = 0;
                    for (WeightedObservedPoint point : points) {
                        xValues[index] = point.getX();
                        yValues[index] = point.getY();
                        if (index++ == indexMin) {
                            break;
                        }
                    }
                    for (int i = indexMax; i < count; i++) {
                        WeightedObservedPoint point = points.get(i);
                        xValues[index] = point.getX();
                        yValues[index] = point.getY();
                        index++;
                    }
                } else {
                    // Peak near the right edge: keep only indexes 0..indexMin.
                    xValues = new double[indexMin + 1];
                    yValues = new double[xValues.length];
                    index = 0;
                    for (WeightedObservedPoint point : points) {
                        xValues[index] = point.getX();
                        yValues[index] = point.getY();
                        if (index++ == indexMin) {
                            break;
                        }
                    }
                }
                // Create a first guess of the line linked to the peak
                currentGuess = FitUtils.linearFit(xValues, yValues, currentGuess, false);
                // Create second guess using the value of line and the maximum
                final double a = currentGuess[A_INDEX];
                double b = currentGuess[B_INDEX];

                double h;
                double gamma;
                // Reached only when every point with a non-NaN y has a NaN x.
                if ((firstValidIndex < 0) || (lastValidIndex < 0)) {
                    h = 0;
                    gamma = 0;
                } else {
                    // Compute an approximation of the peak's width
                    b = b * 0.99;
                    // Half height is midway between the maximum and the line at x0; e.g. yMax 10
                    // and a line value of 2 give 6. b is already lowered by 1% here and is
                    // returned lowered.
                    final double halfHeight = getMean(yMax, a * x0 + b);
                    double leftX = Double.NaN, rightX = Double.NaN;
                    // Walks outward from the maximum while points stay at or above half height;
                    // leftX and rightX end at the outermost such x values.
                    for (int leftIndex = x0Index; leftIndex >= firstValidIndex; leftIndex--) {
                        WeightedObservedPoint point = points.get(leftIndex);
                        final double py = point.getY();
                        final double px = point.getX();
                        // Written as a negation so a NaN y also stops the walk.
                        if (!(py >= halfHeight)) {
                            break;
                        }
                        leftX = px;
                    }
                    for (int rightIndex = x0Index; rightIndex <= lastValidIndex; rightIndex++) {
                        WeightedObservedPoint point = points.get(rightIndex);
                        final double py = point.getY();
                        final double px = point.getX();
                        if (!(py >= halfHeight)) {
                            break;
                        }
                        rightX = px;
                    }
                    if (Double.isNaN(leftX) || Double.isNaN(rightX)) {
                        // Peak's width could not be determined
                        gamma = 0;
                        h = 0;
                    } else {
                        // Distance between the outermost samples at or above half height
                        // approximates the full width at half maximum.
                        gamma = rightX - leftX;
                        // Inverts the peak value 2h / (πΓ): with Γ = 2 and a peak 5 above the
                        // line, h = 5π.
                        h = ((gamma * Math.PI) / 2) * (yMax - a * x0 - b);
                    }
                }
                // a comes straight from the linear fit; b carries the 1% reduction whenever the
                // width search ran.
                currentGuess[H_INDEX] = h;
                currentGuess[GAMMA_INDEX] = gamma;
                currentGuess[X0_INDEX] = x0;
                currentGuess[A_INDEX] = a;
                currentGuess[B_INDEX] = b;
            }
        }
        return currentGuess;
    }

    @Override
    public ALorentzianFunction clone() {
        // Cloning goes through AbstractLockableFunction, so the copy starts with no locked
        // guesses.
        return (ALorentzianFunction) super.clone();
    }

}
