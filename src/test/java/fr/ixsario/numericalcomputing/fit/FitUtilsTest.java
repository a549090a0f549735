/*
 * Checks the FitUtils helpers that hosts and fits rely on: which macros count as valid fits, how
 * the sigma parameter is found, the linear fit with and without a caller buffer, the conversion of
 * errors into weights, and the removal of locked guesses. Each test builds its own inputs, so they
 * share no state and can run in any order.
 */
package fr.ixsario.numericalcomputing.fit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.expression.Exp4jExpressionParser;
import fr.ixsario.numericalcomputing.fit.runnable.AutoGuinierFit;
import fr.ixsario.numericalcomputing.fit.runnable.CustomRunnableFit;
import fr.ixsario.numericalcomputing.fit.runnable.GaussianSumFit;
import fr.ixsario.numericalcomputing.fit.runnable.GuinierFit;
import fr.ixsario.numericalcomputing.fit.runnable.LorentzianFit;
import fr.ixsario.numericalcomputing.fit.runnable.LorentzianSumFit;
import fr.ixsario.numericalcomputing.fit.runnable.NegativeDegreeStartPolynomialFit;
import fr.ixsario.numericalcomputing.fit.runnable.PolynomialFit;
import fr.ixsario.numericalcomputing.fit.runnable.SimpleGaussianFit;
import fr.ixsario.numericalcomputing.fit.runnable.SineCardinalFit;
import fr.ixsario.numericalcomputing.fit.runnable.SquareSineCardinalFit;

import org.apache.commons.lang.ArrayUtils;
import org.junit.Test;

public class FitUtilsTest {

    @Test
    public void everyRealFitIsAValidFitMacroAndOneWithoutYIsNot() throws Exception {
        // Covers each concrete fit class, two of them with constructor arguments, plus a custom
        // fit for the line a*X+b that gives one gradient expression per parameter ("X" for a, "1"
        // for b) and no additional results.
        AbstractMacro[] fits = { new AutoGuinierFit(), new GuinierFit(), new GuinierFit(true), new PolynomialFit(2),
                new NegativeDegreeStartPolynomialFit(-1, 1), new GaussianSumFit(), new LorentzianFit(),
                new LorentzianSumFit(), new SimpleGaussianFit(), new SineCardinalFit(), new SquareSineCardinalFit(),
                new CustomRunnableFit("line", "a*X+b", "aX + b", new String[] { "X", "1" },
                        new String[] { "a", "b" }, null, null, Exp4jExpressionParser.class) };
        for (AbstractMacro fit : fits) {
            // The macro text is the assertion message, so a failure shows which fit was rejected.
            assertTrue(fit.getMacro(), FitUtils.isValidFitMacro(fit));
        }
        // Anonymous subclass that removes the second generated parameter, so the macro lacks an
        // input that isValidFitMacro requires.
        GuinierFit withoutY = new GuinierFit() {
            @Override
            protected MacroInteractable<?>[] generateParameters() {
                return (MacroInteractable<?>[]) ArrayUtils.remove(super.generateParameters(), 1);
            }
        };
        assertFalse(FitUtils.isValidFitMacro(withoutY));
    }

    @Test
    public void theSigmaParameterIsFoundByItsOwnName() throws Exception {
        // The lookup goes by the parameter's own name. A Guinier fit's weights parameter is not a
        // sigma parameter, while a float spectrum parameter named "sigma" is.
        assertFalse(FitUtils.isSigmaParameter(FitUtils.getWeightsParameter(new GuinierFit())));
        assertTrue(FitUtils.isSigmaParameter(
                new MacroInteractableSingle<>("sigma", "sigma", "sigma", MacroElementType.SPECTRUM_FLOAT)));
    }

    @Test
    public void linearFitOnExactPoints() {
        double[] x = { 0, 1, 2, 3 }, y = { 1, 3, 5, 7 };
        // For y = 2x + 1 on exact points, the plain overload returns the slope 2, then the
        // intercept 1.
        assertArrayEquals(new double[] { 2, 1 }, FitUtils.linearFit(x, y), 1e-12);
        double[] buffer = new double[4];
        // The buffer overload hands back the array it was given. With the flag false, the two
        // coefficients are written at indexes 2 and 3, and indexes 0 and 1 stay 0.
        assertSame(buffer, FitUtils.linearFit(x, y, buffer, false));
        assertArrayEquals(new double[] { 0, 0, 2, 1 }, buffer, 1e-12);
    }

    @Test
    public void computeWeightsCapsAZeroErrorAndKeepsNaN() {
        // Each weight is 1/σ²: 2 gives 0.25, and −4 gives 0.0625 because squaring removes the
        // sign. A zero error would give an infinite weight and is capped at Double.MAX_VALUE,
        // while NaN passes through. A tolerance of 0 requires exact values.
        assertArrayEquals(new double[] { 0.25, Double.MAX_VALUE, Double.NaN, 0.0625 },
                FitUtils.computeWeights(new double[] { 2, 0, Double.NaN, -4 }), 0);
    }

    @Test
    public void refactorGuessesDropsTheLockedOnes() {
        double[] guesses = { 1, 2, 3, 4 };
        // A true flag marks a locked guess. Positions 1 and 3 are dropped, so only the guesses 1
        // and 3 at positions 0 and 2 remain.
        assertArrayEquals(new double[] { 1, 3 },
                FitUtils.refactorGuesses(guesses, new boolean[] { false, true, false, true }), 0);
        // all locked, or flags of another length: the guesses come back as they are
        assertSame(guesses, FitUtils.refactorGuesses(guesses, new boolean[] { true, true, true, true }));
        assertSame(guesses, FitUtils.refactorGuesses(guesses, new boolean[] { true }));
    }
}
