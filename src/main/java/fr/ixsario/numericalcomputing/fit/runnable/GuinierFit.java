/*
 * Fits observations with a Guinier function through the lockable fit base class and publishes the
 * first two fitted parameters, held here as i0 and rg, each with its standard deviation. It also
 * publishes rg multiplied by the smallest and the largest observed x. generateResults fixes the
 * order of the result slots, and fillResults writes into that same order by index, so the two
 * methods must change together. Initial guesses come from GuinierFunction.linearGuinier, so the
 * user need not supply them. When automatic Q range mode is on, the two range factors are added as
 * extra trailing results.
 */
package fr.ixsario.numericalcomputing.fit.runnable;

import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.numericalcomputing.fit.function.GuinierFunction;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class GuinierFit extends ALockableCommonsMathFit<GuinierFunction> {

    protected static final String Q_MIN_RG = "QminRg";
    protected static final String Q_MAX_RG = "QmaxRg";
    /**
     * This constant and Q_MIN_FACTOR name result slots that exist only when isAutoQrange() is
     * true.
     */
    protected static final String Q_MAX_FACTOR = "Guinier_Zone_Qmax_Factor";
    protected static final String Q_MIN_FACTOR = "Guinier_Zone_Qmin_Factor";
    private static final String NAME = "Guinier";

    /**
     * The two factors are only copied into the results in automatic Q range mode; nothing in this
     * class uses them to limit the fitted points.
     */
    protected double qMaxFactor;
    protected double qMinFactor;
    /**
     * In this class qMinValue and qMaxValue are only stored and returned by their accessors.
     */
    protected double qMinValue;
    protected double qMaxValue;

    protected boolean doAutoQRange;

    public GuinierFit() {
        this(false);
    }

    public GuinierFit(final boolean doAutoQRange) {
        super(false);
        // The flag is assigned before init() runs, so init() and anything it calls see the
        // requested mode instead of the field default of false.
        this.doAutoQRange = doAutoQRange;
        init();
    }

    @Override
    protected GuinierFunction generateFitFunction() {
        return new GuinierFunction();
    }

    @Override
    protected boolean withStandardDeviationComputing() {
        return true;
    }

    @Override
    protected double[] guess() {
        // Guesses are derived from every current observation point, which is why
        // areInitialGuessesMandatory can return false.
        return GuinierFunction.linearGuinier(observations.toList());
    }

    @Override
    protected MacroInteractable<?>[] generateResults() {
        MacroInteractable<?>[] results;
        List<MacroInteractable<?>> fitResultsList = new ArrayList<>();
        try {
            // Each guess name gives two slots, the value and then its _StdDev. With two parameters
            // these are slots 0 to 3, which fillResults addresses by fixed index.
            if ((fitFunction != null) && (fitFunction.getGuessesNames() != null)) {
                String[] guessNames = fitFunction.getGuessesNames();
                for (String name : guessNames) {
                    fitResultsList.add(
                            new MacroInteractableSingle(name, name, name, MacroElementType.SCALAR_FLOAT));
                    fitResultsList.add(new MacroInteractableSingle(name + "_StdDev", name + "_StdDev",
                            name + "_StdDev", MacroElementType.SCALAR_FLOAT));
                }
            }
            // Standard results sit between the parameter slots and the Q range slots, so
            // fillResults reaches the Q range slots by counting back from the end of the array.
            fitResultsList.addAll(retrieveStandardResults());
            fitResultsList.add(new MacroInteractableSingle(Q_MIN_RG, Q_MIN_RG, Q_MIN_RG,
                    MacroElementType.SCALAR_FLOAT));
            fitResultsList.add(new MacroInteractableSingle(Q_MAX_RG, Q_MAX_RG, Q_MAX_RG,
                    MacroElementType.SCALAR_FLOAT));
            // The factor slots come after QminRg and QmaxRg. In auto mode the last four slots are
            // QminRg, QmaxRg, Guinier_Zone_Qmax_Factor and Guinier_Zone_Qmin_Factor.
            if (isAutoQrange()) {
                fitResultsList.add(new MacroInteractableSingle(Q_MAX_FACTOR, Q_MAX_FACTOR, Q_MAX_FACTOR,
                        MacroElementType.SCALAR_FLOAT));
                fitResultsList.add(new MacroInteractableSingle(Q_MIN_FACTOR, Q_MIN_FACTOR, Q_MIN_FACTOR,
                        MacroElementType.SCALAR_FLOAT));
            }
            results = fitResultsList.toArray(new MacroInteractable<?>[fitResultsList.size()]);
        } catch (MacroCompatibilityException e) {
            // If building any interactable fails, the whole result array is null rather than
            // partly filled.
            results = null;
        }
        return results;
    }

    @Override
    protected void fillResults(final double[] fittedData, final double[] xCoordinates,
            final double[] yCoordinates, final double min, final int startIndex, final double max,
            final int endIndex) throws MacroCompatibilityException {
        // The standard results are filled first with the fitter's chi-square, independently of
        // whether the Guinier parameters below turn out valid.
        fillStandardResults(fittedData, xCoordinates, yCoordinates, min, startIndex, max, endIndex,
                fitter.getChiSquare());
        DescriptiveStatistics stats = new DescriptiveStatistics();
        List<WeightedObservedPoint> points = observations.toList();
        double i0;
        double rg;
        double i0Sigma;
        double rgSigma;
        double qMinRg;
        double qMaxRg;
        // A missing point list or an invalid parameter set makes all six values NaN, so every
        // result slot is still written.
        if ((points == null) || (!areValidFitFunctionParameters(fittedData))) {
            i0 = Double.NaN;
            rg = Double.NaN;
            i0Sigma = Double.NaN;
            rgSigma = Double.NaN;
            qMinRg = Double.NaN;
            qMaxRg = Double.NaN;
        } else {
            // reinitOffset is called before the parameters are read through getValue, so the
            // indices 0 and 1 are resolved against the function's current state.
            fitFunction.reinitOffset();
            i0 = fitFunction.getValue(0, fittedData);
            rg = fitFunction.getValue(1, fittedData);
            if (!Double.isNaN(rg)) {
                // rg is reported as a magnitude; a fitted value of -25 becomes 25.
                rg = Math.abs(rg);
            }
            // The x range comes from every observation point, not from the min and max window
            // passed in. For example, with rg 20 and x spanning 0.01 to 0.06, qMinRg is 0.2 and
            // qMaxRg is 1.2.
            for (WeightedObservedPoint point : points) {
                stats.addValue(point.getX());
            }
            qMinRg = rg * stats.getMin();
            qMaxRg = rg * stats.getMax();
            // Sigmas are read only when the fitter produced one deviation per fitted parameter. If
            // the array is missing or has a different length, both sigmas become positive infinity
            // rather than NaN.
            if ((fitter.getComputedStandardDeviation() != null)
                    && (fitter.getComputedStandardDeviation().length == fittedData.length)) {
                double[] stdDeviations = fitter.getComputedStandardDeviation();
                i0Sigma = fitFunction.getStandardDeviation(0, stdDeviations);
                rgSigma = fitFunction.getStandardDeviation(1, stdDeviations);
            } else {
                i0Sigma = Double.POSITIVE_INFINITY;
                rgSigma = Double.POSITIVE_INFINITY;
            }
        }
        // Slots 0 to 3 follow the value-then-_StdDev layout built by generateResults for
        // parameters 0 and 1.
        fillInteractableSingle(results, 0, i0, getGuessName(0, getGuessExpectedLenght()));
        fillInteractableSingle(results, 1, i0Sigma,
                getGuessName(0, getGuessExpectedLenght()) + "_StdDev");
        fillInteractableSingle(results, 2, rg, getGuessName(1, getGuessExpectedLenght()));
        fillInteractableSingle(results, 3, rgSigma,
                getGuessName(1, getGuessExpectedLenght()) + "_StdDev");
        // The tail indices mirror the tail built by generateResults. With a 12-slot array in auto
        // mode, QminRg goes to slot 8 and Guinier_Zone_Qmin_Factor to slot 11; otherwise QminRg
        // and QmaxRg take slots 10 and 11.
        if (isAutoQrange()) {
            fillInteractableSingle(results, results.length - 4, qMinRg, Q_MIN_RG);
            fillInteractableSingle(results, results.length - 3, qMaxRg, Q_MAX_RG);
            fillInteractableSingle(results, results.length - 2, qMaxFactor, Q_MAX_FACTOR);
            fillInteractableSingle(results, results.length - 1, qMinFactor, Q_MIN_FACTOR);
        } else {
            fillInteractableSingle(results, results.length - 2, qMinRg, Q_MIN_RG);
            fillInteractableSingle(results, results.length - 1, qMaxRg, Q_MAX_RG);
        }
    }

    @Override
    public boolean areInitialGuessesMandatory() {
        return false;
    }

    @Override
    public boolean allowLockedParameters() {
        return true;
    }

    @Override
    public GuinierFit clone() {
        return (GuinierFit) super.clone();
    }

    @Override
    protected String getRunnableName() {
        return NAME;
    }

    /***************************************************************************
     * GETTER/SETTER *
     ***************************************************************************/
    /**
     * Returns <code>true</code> if the Q range is automatic, in which case the qMax and qMin factors are
     * added to the results.
     * 
     * @see #setQMaxFactor(double)
     * @see #setQMaxValue(double)
     * @see #setQMinFactor(double)
     * @see #setQMinValue(double)
     * @return a <code>boolean</code>
     */
    public boolean isAutoQrange() {
        return doAutoQRange;
    }

    /**
     * Sets qMin factor. Note : This will only have effect if <code>autoQrange</code> is set to
     * <code>true</code>
     * 
     * @param qMinFactor the qMin factor
     * @see #setQMaxFactor(double)
     * @see #setQMaxValue(double)
     * @see #setQMinValue(double)
     * @see #isAutoQrange()
     */
    public void setQMinFactor(double qMinFactor) {
        this.qMinFactor = qMinFactor;
    }

    /**
     * Sets qMax factor. Note : This will only have effect if <code>autoQrange</code> is set to
     * <code>true</code>
     * 
     * @param qMaxFactor the qMax factor
     * @see #setQMaxValue(double)
     * @see #setQMinFactor(double)
     * @see #setQMinValue(double)
     * @see #isAutoQrange()
     */
    public void setQMaxFactor(double qMaxFactor) {
        this.qMaxFactor = qMaxFactor;
    }

    public void setQMaxValue(double qMax) {
        this.qMaxValue = qMax;
    }

    public double getQMaxValue() {
        return qMaxValue;
    }

    public double getQMinValue() {
        return qMinValue;
    }

    public void setQMinValue(double qMin) {
        this.qMinValue = qMin;
    }
}
