/*
 * Runs each fit as a host would: it fills x, y, min, max and optional guesses through FitUtils,
 * calls run(), then reads named results. The data are made from known parameters, so every result
 * can be compared with its true value. Besides plain fitting, the tests cover hitting the
 * evaluation limit, which gives NaN results and no convergence, fits with standard deviations
 * switched off, and a covariance judged singular. The static helpers are also used by
 * AbstractRunnableFitTest.
 */
package fr.ixsario.numericalcomputing.fit.runnable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.lib.project.expression.Exp4jExpressionParser;
import fr.ixsario.numericalcomputing.fit.FitUtils;
import fr.ixsario.numericalcomputing.fit.function.AutoGuinierFunction;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.util.function.DoubleUnaryOperator;

import org.junit.Test;

/**
 * Each fit run as a host runs it, on data made from known parameters.
 */
public class RunnableFitTest {

    /**
     * Evenly spaced values start + i·step. For example, xs(101, 0, 0.1) runs from 0 to 10.
     */
    static double[] xs(int count, double start, double step) {
        double[] x = new double[count];
        for (int i = 0; i < count; i++) {
            x[i] = start + i * step;
        }
        return x;
    }

    /** f(x) plus a small deterministic noise of the given amplitude */
    static double[] ys(double[] x, double noise, DoubleUnaryOperator f) {
        double[] y = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            // sin(7i) stays within ±1, so the noise is bounded by the amplitude and every run sees
            // the same data.
            y[i] = f.applyAsDouble(x[i]) + noise * Math.sin(7 * i);
        }
        return y;
    }

    /** Fills x, y, the min and max indexes and, if not null, the initial guesses */
    static <T extends AbstractMacro> T fill(T fit, double[] x, double[] y, int min, int max, double... guesses)
            throws Exception {
        FitUtils.fillDoubleSpectrumMacroElement(FitUtils.getXParameter(fit), "x", x);
        FitUtils.fillDoubleSpectrumMacroElement(FitUtils.getYParameter(fit), "y", y);
        // The bounds are given as indexes, and the x array lets fillMinOrMax fill parameters that
        // expect x values instead.
        FitUtils.fillMinOrMax(fit, FitUtils.getMinParameter(fit), "min", "wrong min", (long) min, x, "x");
        FitUtils.fillMinOrMax(fit, FitUtils.getMaxParameter(fit), "max", "wrong max", (long) max, x, "x");
        // With no guesses passed, the guess parameter is left alone.
        if (guesses.length > 0) {
            FitUtils.fillDoubleSpectrumMacroElement(FitUtils.getGuessParameter(fit), "guesses", guesses);
        }
        return fit;
    }

    static double value(AbstractMacro fit, String name) {
        return FitUtils.getResultValue(fit, name).doubleValue();
    }

    /**
     * The names are split on single spaces and paired in order with the expected values. Each name
     * is also the assertion message.
     */
    static void assertValues(AbstractMacro fit, double tolerance, String names, double... expected) {
        String[] split = names.split(" ");
        for (int i = 0; i < split.length; i++) {
            assertEquals(split[i], expected[i], value(fit, split[i]), tolerance);
        }
    }

    static int curveLength(AbstractMacro fit) {
        // The first getValue gives the result element, and the second gives its array.
        return FitUtils.getFitCurveResult(fit).getValue().getValue().length;
    }

    static double[] error(AbstractMacro fit) {
        return FitUtils.getErrorResult(fit).getValue().getValue();
    }

    static double gauss(double x, double h, double mu, double sigma) {
        return h * Math.exp(-(x - mu) * (x - mu) / (2 * sigma * sigma));
    }

    static double lorentz(double x, double h, double x0, double gamma) {
        // The peak value at x0 is 2h/(πΓ). For example, h = 6 and Γ = 1 give about 3.82.
        return 2 * h / Math.PI * gamma / (4 * (x - x0) * (x - x0) + gamma * gamma);
    }

    static double sinc(double x, double x0, double l) {
        // At x = x0 this is 0/0, which gives NaN, so the data use x0 = 5.03, which is not on the
        // 0.1 grid.
        return Math.sin((x - x0) / l) / ((x - x0) / l);
    }

    @Test
    public void simpleGaussianFitGuessesAndFitsWithChiSquareOfTheResiduals() throws Exception {
        double[] x = xs(101, 0, 0.1);
        SimpleGaussianFit fit = fill(new SimpleGaussianFit(), x, ys(x, 0.05, t -> gauss(t, 10, 5, 0.8) + 2), 10, 90);
        fit.run();
        assertValues(fit, 0.05, "h μ σ a", 10, 5, 0.8, 2);
        assertTrue(fit.fitDidConverge());
        // The fitted curve covers all 101 x values, while the error array covers only the 81
        // points of the window 10 to 90.
        assertEquals(101, curveLength(fit));
        double[] error = error(fit);
        assertEquals(81, error.length);
        double sum = 0;
        for (double e : error) {
            sum += e * e;
        }
        // weights are 1 without a weights parameter
        assertEquals(sum, value(fit, "X²"), 1e-9);
        assertTrue(value(fit, "h_StdDev") > 0);
    }

    @Test
    public void gaussianSumFitWithTwoGaussians() throws Exception {
        double[] x = xs(101, 0, 0.1);
        GaussianSumFit fit = new GaussianSumFit();
        // The guesses are h, μ, σ for each Gaussian, then a, b, c for the quadratic background:
        // 3·2 + 3 = 9 values.
        fit.setGaussianNumber(2);
        fill(fit, x, ys(x, 0.01, t -> gauss(t, 8, 3, 0.5) + gauss(t, 5, 7, 0.7) + 0.01 * t * t + 0.1 * t + 1), 0,
                100, 7, 3.2, 0.6, 4, 6.8, 0.6, 0, 0, 1.5);
        fit.run();
        // The background a·x² + b·x + c was built with 0.01, 0.1 and 1.
        assertValues(fit, 0.05, "h1 μ1 σ1 h2 μ2 σ2 a b c", 8, 3, 0.5, 5, 7, 0.7, 0.01, 0.1, 1);
        assertEquals(9, fit.getGuessExpectedLenght());
    }

    @Test
    public void lorentzianFitGuessesAndFits() throws Exception {
        double[] x = xs(101, 0, 0.1);
        LorentzianFit fit = fill(new LorentzianFit(), x, ys(x, 0.01, t -> lorentz(t, 6, 5, 1) + 0.2 * t + 1), 0, 100);
        fit.run();
        // The background a·x + b was built with slope 0.2 and offset 1.
        assertValues(fit, 0.05, "h x0 Γ a b", 6, 5, 1, 0.2, 1);
    }

    @Test
    public void lorentzianSumFitWithTwoLorentzians() throws Exception {
        double[] x = xs(101, 0, 0.1);
        LorentzianSumFit fit = new LorentzianSumFit();
        fit.setLorentzianNumber(2);
        // The guesses are h, x0, Γ for each Lorentzian, then a and b for the linear background:
        // 3·2 + 2 = 8 values.
        fill(fit, x, ys(x, 0.01, t -> lorentz(t, 6, 3, 1) + lorentz(t, 4, 7, 0.6) - 0.1 * t + 2), 0, 100,
                5, 3.2, 0.8, 5, 6.8, 0.8, 0, 1.5);
        fit.run();
        assertValues(fit, 0.05, "h1 x01 Γ1 h2 x02 Γ2 a b", 6, 3, 1, 4, 7, 0.6, -0.1, 2);
    }

    @Test
    public void polynomialFitKeepsALockedCoefficient() throws Exception {
        // x all negative: 1.5 times the max x is below it, and the curve still covers the window
        double[] x = xs(40, -4, 0.1);
        // x runs from −4 to −0.1 without noise. The guesses are 0, 0 and 0.5, and a2 starts at its
        // true value.
        PolynomialFit fit = fill(new PolynomialFit(2), x, ys(x, 0, t -> 1.5 - 2 * t + 0.5 * t * t), 0, 39, 0, 0,
                0.5);
        LongSpectrumMacroElement locks = new LongSpectrumMacroElement();
        // The flag 1 locks a2 at its guess. a0 and a1 are then fitted exactly, and the deviation
        // of the locked a2 comes out as 0.
        locks.setValue(new long[] { 0, 0, 1 });
        FitUtils.getLockedGuessParameter(fit).setValue(locks);
        fit.run();
        assertValues(fit, 1e-6, "a0 a1 a2 a2_StdDev", 1.5, -2, 0.5, 0);
        assertEquals(40, curveLength(fit));
    }

    @Test
    public void negativeDegreeStartPolynomialFitStartsAtOneOverX() throws Exception {
        // x runs from 1 to 5, which keeps away from 0, where the 1/x term diverges. The guesses
        // are for a-1, a0 and a1.
        double[] x = xs(41, 1, 0.1);
        NegativeDegreeStartPolynomialFit fit = fill(new NegativeDegreeStartPolynomialFit(-1, 1), x,
                ys(x, 0, t -> 2 / t + 1 + 0.5 * t), 0, 40, 1, 1, 1);
        fit.run();
        assertValues(fit, 1e-6, "a-1 a0 a1", 2, 1, 0.5);
    }

    @Test
    public void sineCardinalFit() throws Exception {
        double[] x = xs(101, 0, 0.1);
        double[] y = ys(x, 0.01, t -> 4 * sinc(t, 5.03, 0.7) + 0.1 * t + 1);
        // The guesses are c, x0, L, a, b, with x0 slightly off the true 5.03.
        SineCardinalFit fit = fill(new SineCardinalFit(), x, y, 0, 100, 3.5, 5.1, 0.6, 0, 1.2);
        fit.run();
        assertValues(fit, 0.02, "c x0 L a b", 4, 5.03, 0.7, 0.1, 1);
        // x0 starts on the point x = 5, where sin(u)/u takes its limit 1
        fit = fill(new SineCardinalFit(), x, y, 0, 100, 3.5, 5, 0.6, 0, 1.2);
        fit.run();
        assertValues(fit, 0.02, "c x0 L a b", 4, 5.03, 0.7, 0.1, 1);
    }

    @Test
    public void squareSineCardinalFit() throws Exception {
        double[] x = xs(101, 0, 0.1);
        // x0 starts on the point x = 5
        SquareSineCardinalFit fit = fill(new SquareSineCardinalFit(), x,
                ys(x, 0.01, t -> 4 * Math.pow(sinc(t, 5.03, 0.7), 2) + 0.1 * t + 1), 0, 100, 3.5, 5, 0.6, 0, 1.2);
        fit.run();
        assertValues(fit, 0.02, "c x0 L a b", 4, 5.03, 0.7, 0.1, 1);
    }

    @Test
    public void guinierFitGuessesAndGivesTheQRgRange() throws Exception {
        // q runs from 0.01 to 0.05, and Rg² = 625 gives Rg 25. So QminRg = 0.01·25 = 0.25, QmaxRg
        // = 0.05·25 = 1.25, and X² is 0 without noise.
        double[] x = xs(41, 0.01, 0.001);
        GuinierFit fit = fill(new GuinierFit(), x, ys(x, 0, q -> 100 * Math.exp(-q * q * 625 / 3)), 0, 40);
        fit.run();
        assertValues(fit, 1e-6, "I0 Rg QminRg QmaxRg", 100, 25, 0.25, 1.25);
        assertEquals(0, value(fit, "X²"), 1e-12);
        // A cloned AutoGuinierFunction with I0 100, Rg 25 and the further arguments 3 and 1.2
        // gives the plain Guinier value at the first q.
        assertEquals(100 * Math.exp(-x[0] * x[0] * 625 / 3), new AutoGuinierFunction().clone().value(x[0], 100, 25, 3,
                1.2), 1e-9);
    }

    /**
     * On a sphere of radius 40 (Rg 30.98), whose Guinier Rg depends on the q range, the reported Rg
     * is the fit on the reported window, at qmax = 1.2 / Rg, and not the fit on the whole range.
     */
    @Test
    public void autoGuinierFitFitsTheQRangeItMovesToOnePointTwoOverRg() throws Exception {
        // q runs from 0.003 to 0.09, so qRg reaches about 2.8, well past the Guinier range where
        // the sphere curve departs from the Guinier form.
        double[] x = xs(175, 0.003, 0.0005);
        double[] y = ys(x, 0, q -> 1000 * Math.pow(3 * (Math.sin(q * 40) - q * 40 * Math.cos(q * 40)) / Math.pow(q * 40, 3), 2));
        AutoGuinierFit fit = fill(new AutoGuinierFit(), x, y, 0, 174);
        fit.run();
        double rg = value(fit, "Rg");
        // The reported window ends at qRg = 1.2, and its start is a third of its end.
        assertEquals(1.2, value(fit, "QmaxRg"), 1e-9);
        assertEquals(value(fit, "Qmax_Auto") / 3, value(fit, "Qmin_Auto"), 1e-9);
        // The auto q bounds are converted back to indexes, so an ordinary Guinier fit on exactly
        // that window can be compared with the reported Rg.
        GuinierFit window = fill(new GuinierFit(), x, y,
                CalculationTools.getMinIndexInSortedArray(x, value(fit, "Qmin_Auto")),
                CalculationTools.getMaxIndexInSortedArray(x, value(fit, "Qmax_Auto")));
        window.run();
        assertEquals(value(window, "Rg"), rg, rg / 100);
        GuinierFit whole = fill(new GuinierFit(), x, y, 0, 174);
        whole.run();
        // The fit on the whole range differs by more than 1 %, which shows the reported Rg is not
        // the whole-range fit.
        assertTrue(Math.abs(value(whole, "Rg") - rg) > rg / 100);
    }

    @Test
    public void customRunnableFitWithGradientsAndAnAdditionalResult() throws Exception {
        // There is one gradient per parameter, in the order a, b, c: exp(−bX), −aX·exp(−bX) and 1.
        // tau = 1/b is an extra named result, expected to be 1/0.7, about 1.43.
        CustomRunnableFit fit = new CustomRunnableFit("decay", "a*exp(-b*X)+c", "a exp(-bX) + c",
                new String[] { "exp(-b*X)", "-a*X*exp(-b*X)", "1" }, new String[] { "a", "b", "c" },
                new String[] { "tau" }, new String[] { "1/b" }, Exp4jExpressionParser.class);
        double[] x = xs(101, 0, 0.1);
        fill(fit, x, ys(x, 0.01, t -> 5 * Math.exp(-0.7 * t) + 1), 0, 100, 4, 0.5, 0.5);
        fit.run();
        assertValues(fit, 0.02, "a b c tau", 5, 0.7, 1, 1 / 0.7);
        // The window 0 to 100 covers every point, so the error array has all 101 values.
        assertEquals(101, error(fit).length);
    }

    @Test
    public void reachingTheEvaluationLimitGivesNaNWithoutError() throws Exception {
        double[] x = xs(101, 0, 0.1);
        SimpleGaussianFit fit = new SimpleGaussianFit() {
            @Override
            protected int getMaxEval() {
                // Two evaluations are too few to converge, so the fit is cut short.
                return 2;
            }
        };
        fill(fit, x, ys(x, 0.05, t -> gauss(t, 10, 5, 0.8) + 2), 0, 100).run();
        assertTrue(Double.isNaN(value(fit, "h")));
        assertTrue(Double.isNaN(value(fit, "X²")));
        assertFalse(fit.fitDidConverge());
    }

    @Test
    public void reachingTheEvaluationLimitInAutoGuinierPassesGivesNaNWithoutError() throws Exception {
        double[] x = xs(41, 0.01, 0.001);
        AutoGuinierFit fit = new AutoGuinierFit() {
            @Override
            protected int getMaxEval() {
                return 2;
            }
        };
        // The noise amplitude here is 1. The cut-short passes leave Rg NaN, while Qmax_Auto stays
        // at x[40], the end of the given window.
        fill(fit, x, ys(x, 1, q -> 100 * Math.exp(-q * q * 625 / 3)), 0, 40).run();
        assertTrue(Double.isNaN(value(fit, "Rg")));
        assertEquals(x[40], value(fit, "Qmax_Auto"), 0);
    }

    @Test
    public void withoutStandardDeviationsEachGuessTakesOneResult() throws Exception {
        double[] x = xs(101, 0, 0.1);
        SimpleGaussianFit fit = new SimpleGaussianFit() {
            @Override
            protected boolean withStandardDeviationComputing() {
                return false;
            }
        };
        fill(fit, x, ys(x, 0.05, t -> gauss(t, 10, 5, 0.8) + 2), 0, 100).run();
        assertValues(fit, 0.05, "h μ σ a", 10, 5, 0.8, 2);
        assertEquals(101, curveLength(fit));
    }

    @Test
    public void aSingularCovarianceGivesInfiniteDeviations() throws Exception {
        double[] x = xs(101, 0, 0.1);
        SimpleGaussianFit fit = fill(new SimpleGaussianFit(), x, ys(x, 0.05, t -> gauss(t, 10, 5, 0.8) + 2), 0, 100);
        // Raising the threshold to 1e10 makes the covariance count as singular. The parameters are
        // still fitted, but each deviation is reported as positive infinity.
        fit.updateCovarianceSingularityThreshold(1e10);
        fit.run();
        assertFalse(fit.standardDeviationWasComputed());
        assertEquals(10, value(fit, "h"), 0.05);
        assertEquals(Double.POSITIVE_INFINITY, value(fit, "h_StdDev"), 0);
    }
}
