/*
 * Drives SimpleGaussianFit.run() on one shared noisy Gaussian, using the builders and readers of
 * RunnableFitTest. The first test expects a MacroCompatibilityException with an exact message for
 * each kind of inconsistent input. The second swaps the min and max parameters for float ones and
 * checks the window, error length and centre that run() reports.
 */
package fr.ixsario.numericalcomputing.fit.runnable;

import static fr.ixsario.numericalcomputing.fit.runnable.RunnableFitTest.fill;
import static fr.ixsario.numericalcomputing.fit.runnable.RunnableFitTest.gauss;
import static fr.ixsario.numericalcomputing.fit.runnable.RunnableFitTest.xs;
import static fr.ixsario.numericalcomputing.fit.runnable.RunnableFitTest.ys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import fr.ixsario.ij.macro.element.LongScalarMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.numericalcomputing.fit.FitUtils;

import java.util.Arrays;

import org.junit.Test;

/**
 * What run() checks before fitting, and the x values it accepts as bounds.
 */
public class AbstractRunnableFitTest {

    /**
     * 101 points from 0 to 10 in steps of 0.1.
     */
    private static final double[] X = xs(101, 0, 0.1);
    /**
     * A Gaussian of height 10, centre 5 and width 0.8 on a baseline of 2, with noise of amplitude
     * 0.05.
     */
    private static final double[] Y = ys(X, 0.05, t -> gauss(t, 10, 5, 0.8) + 2);

    /**
     * The message must match exactly, so any change of wording in run() fails here. fail sits
     * inside the try, so a run that returns normally raises an AssertionError, which this catch
     * does not intercept.
     */
    private static void assertRunFails(AbstractRunnableFit fit, String message) {
        try {
            fit.run();
            fail("no exception");
        } catch (MacroCompatibilityException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void runRejectsInconsistentData() throws Exception {
        // 100 y values against 101 x values.
        assertRunFails(fill(new SimpleGaussianFit(), X, new double[100], 0, 99),
                "x and y coordinates do not have the same length!");
        // A single point is below the Gaussian's minimum, and the count appears in the message.
        assertRunFails(fill(new SimpleGaussianFit(), new double[1], new double[1], 0, 0),
                "Not enough values to compute Gaussian (LMA): 1");
        // A window whose min equals its max is rejected.
        assertRunFails(fill(new SimpleGaussianFit(), X, Y, 50, 50), "incompatible min and max values");

        SimpleGaussianFit fit = fill(new SimpleGaussianFit(), X, Y, 0, 100);
        // The min is set directly to 101, one past the last index, which bypasses fillMinOrMax, so
        // run() itself must reject it.
        LongScalarMacroElement min = new LongScalarMacroElement();
        min.setValue(101L);
        @SuppressWarnings("unchecked")
        MacroInteractableSingle<LongScalarMacroElement> minParameter = (MacroInteractableSingle<LongScalarMacroElement>) FitUtils
                .getMinParameter(fit);
        minParameter.setValue(min);
        assertRunFails(fit, "incompatible min index");

        // weights cover either all points or the fit window only
        fit = fill(new SimpleGaussianFit(), X, Y, 10, 90);
        // The window 10 to 90 holds 81 points and the data 101. A length of 82 matches neither, so
        // run() refuses the weights.
        FitUtils.fillDoubleSpectrumMacroElement(FitUtils.getWeightsParameter(fit), "w", new double[101 - 20 + 1]);
        assertRunFails(fit, "wrong weights");
    }

    @Test
    public void minAndMaxGivenAsXValuesAreMappedToIndexes() throws Exception {
        SimpleGaussianFit fit = new SimpleGaussianFit();
        // A host whose bounds are x values, not indexes
        fit.getParameters()[2] = new MacroInteractableSingle<>("min x", "min", "min", MacroElementType.SCALAR_FLOAT);
        fit.getParameters()[3] = new MacroInteractableSingle<>("max x", "max", "max", MacroElementType.SCALAR_FLOAT);
        fill(fit, X, Y, 20, 80);
        // weights of the window length
        double[] weights = new double[61];
        // Unit weights, so the weighting does not shift the fit. The length 61 matches the window
        // from 20 to 80.
        Arrays.fill(weights, 1);
        FitUtils.fillDoubleSpectrumMacroElement(FitUtils.getWeightsParameter(fit), "w", weights);
        fit.run();
        // The bounds end up as indexes 20 to 80: the error starts at 20, covers 61 points, and the
        // fit still finds μ near 5.
        assertEquals(20, FitUtils.getResultValue(fit, "error start").intValue());
        assertEquals(61, RunnableFitTest.error(fit).length);
        assertEquals(5, RunnableFitTest.value(fit, "μ"), 0.01);
    }
}
