import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.numericalcomputing.fit.FitUtils;
import fr.ixsario.numericalcomputing.fit.runnable.SimpleGaussianFit;

/**
 * Fits a Gaussian with SimpleGaussianFit the way a host does: it fills the x, y, min and max
 * parameters, calls run() and reads the results.
 */
public class SimpleGaussianFitExample {

    public static void main(String[] args) throws Exception {
        // h = 10, mu = 5, sigma = 0.8 on a background of 2, with a small deterministic noise
        int count = 101;
        double[] x = new double[count];
        double[] y = new double[count];
        for (int i = 0; i < count; i++) {
            x[i] = 0.1 * i;
            y[i] = 10 * Math.exp(-Math.pow(x[i] - 5, 2) / (2 * 0.8 * 0.8)) + 2 + 0.05 * Math.sin(7 * i);
        }

        SimpleGaussianFit fit = new SimpleGaussianFit();
        FitUtils.fillDoubleSpectrumMacroElement(FitUtils.getXParameter(fit), "x", x);
        FitUtils.fillDoubleSpectrumMacroElement(FitUtils.getYParameter(fit), "y", y);
        // min and max are indexes into x: the whole range
        FitUtils.fillMinOrMax(fit, FitUtils.getMinParameter(fit), "min", "wrong min", 0L, x, "x");
        FitUtils.fillMinOrMax(fit, FitUtils.getMaxParameter(fit), "max", "wrong max", (long) (count - 1), x, "x");
        // No initial guesses: the fit guesses them from the data
        fit.run();

        System.out.println(fit.getMacro());
        for (MacroInteractable<?> result : fit.getResults()) {
            IMacroElement<?> element = ((MacroInteractableSingle<?>) result).getValue();
            Object value = element == null ? null : element.getValue();
            if (value instanceof double[]) {
                value = ((double[]) value).length + " values";
            }
            System.out.println(result.getDescription() + " = " + value);
        }
    }
}
