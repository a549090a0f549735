/*
 * Fits the Guinier model to an x/y spectrum and can then move the q window until qmax*Rg reaches
 * about 1.2, with qmin set to qmax/3 but never below the starting qmin. prepareFit loads the
 * observations from an index window and stores its q bounds. fillResults writes I0, Rg, their
 * standard deviations and QminRg/QmaxRg into the results. With auto range on, fillResults or
 * run(true) repeats prepareAutoQRangeFit, computeFittedData and doAutoQRangeProcess up to ten
 * times, each pass reading the bounds the previous one stored, then fills results again for the
 * final window. The passes share the observations, the two q bounds, the two factors and the
 * doAutoQRange flag.
 */
package fr.ixsario.numericalcomputing.fit.runnable;

import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.LongScalarMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.numericalcomputing.exception.CalculationInputException;
import fr.ixsario.numericalcomputing.fit.FitUtils;
import fr.ixsario.numericalcomputing.fit.function.GuinierFunction;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.fitting.WeightedObservedPoint;

public class AutoGuinierFit extends ALockableCommonsMathFit<GuinierFunction> {

    protected static final String Q_MIN_RG = "QminRg";
    protected static final String Q_MAX_RG = "QmaxRg";
    protected static final String Q_MIN_AUTO = "Qmin_Auto";
    protected static final String Q_MAX_AUTO = "Qmax_Auto";
    protected static final String Q_MAX_FACTOR = "Guinier_Zone_Qmax_Factor";
    protected static final String Q_MIN_FACTOR = "Guinier_Zone_Qmin_Factor";
    /**
     * The 1.2 and 3 in this name match the qMaxFactor and qMinFactor that the auto-range loops
     * set.
     */
    private static final String NAME = "GuinierAuto_QmaxRg_1.2_QmaxQminRatio_3";
    
    /**
     * qMaxFactor is the target for qmax*Rg and qMinFactor the ratio qmax/qmin (1.2 and 3.0 once a
     * loop runs); both are written to the results only with auto range on.
     */
    protected double qMaxFactor ;
    protected double qMinFactor;

    /**
     * These are the current q window bounds: prepareFit sets them from the caller's values, and
     * doAutoQRangeProcess replaces them after each pass that yields a usable Rg.
     */
    protected double qMinValue ;
    protected double qMaxValue ;
    protected boolean doAutoQRange ;
    
    /**
     * The flag is set before init(), so anything init reads through isAutoQrange sees auto range
     * on; the boolean constructor leaves it at Java's default false.
     */
    public AutoGuinierFit() {
        super(false);
        doAutoQRange = true;
        init();
    }

    public AutoGuinierFit(boolean init) {
        super(init);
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
        // Starting values come from the linear Guinier fit over the currently loaded observations,
        // so prepareFit must have run first.
        return GuinierFunction.linearGuinier(observations.toList());
    }

    @Override
    protected MacroInteractable<?>[] generateResults() {
        List<MacroInteractable<?>> fitResultsList = new ArrayList<MacroInteractable<?>>();
        MacroInteractable<?>[] results;
        try {
            // Each guess name gets a value slot and a _StdDev slot, so the first two names fill
            // slots 0 to 3, which are the indices fillResults writes I0 and Rg to.
            if (fitFunction != null && fitFunction.getGuessesNames() != null) {
                // Fill with initial guesses
                String[] guessNames = fitFunction.getGuessesNames();
                for (String name : guessNames) {
                    fitResultsList.add(new MacroInteractableSingle<>(name, name, name,
                            MacroElementType.SCALAR_FLOAT));
                    fitResultsList.add(new MacroInteractableSingle<>(name + "_StdDev", name
                            + "_StdDev", name + "_StdDev", MacroElementType.SCALAR_FLOAT));
                }
            }

            fitResultsList.addAll(retrieveStandardResults());

            // The tail of the array depends on the flag: six slots (QminRg, QmaxRg, QmaxFactor,
            // QminFactor, Qmax_Auto, Qmin_Auto) with auto range, or two without. fillResults
            // addresses these slots from the end of the array, so both methods assume the same
            // flag value.
            fitResultsList.add(new MacroInteractableSingle<>(Q_MIN_RG, Q_MIN_RG, Q_MIN_RG,
                    MacroElementType.SCALAR_FLOAT));
            fitResultsList.add(new MacroInteractableSingle<>(Q_MAX_RG, Q_MAX_RG, Q_MAX_RG,
                    MacroElementType.SCALAR_FLOAT));

            if (isAutoQrange()) {
                fitResultsList.add(new MacroInteractableSingle<>(Q_MAX_FACTOR, Q_MAX_FACTOR,
                        Q_MAX_FACTOR, MacroElementType.SCALAR_FLOAT));
                fitResultsList.add(new MacroInteractableSingle<>(Q_MIN_FACTOR, Q_MIN_FACTOR,
                        Q_MIN_FACTOR, MacroElementType.SCALAR_FLOAT));
                fitResultsList.add(new MacroInteractableSingle<>(Q_MAX_AUTO, Q_MAX_AUTO,
                        Q_MAX_AUTO, MacroElementType.SCALAR_FLOAT));
                fitResultsList.add(new MacroInteractableSingle<>(Q_MIN_AUTO, Q_MIN_AUTO,
                        Q_MIN_AUTO, MacroElementType.SCALAR_FLOAT));
            }

            results = fitResultsList.toArray(new MacroInteractable[fitResultsList.size()]);

        } catch (MacroCompatibilityException e) {
            // A MacroCompatibilityException while building any entry makes the whole result array
            // null.
            results = null;
        }
        return results;
    }

    @Override
    protected MacroInteractable<?>[] generateParameters() {
        return generateParameters(true, true, allowLockedParameters());
    }

    @Override
    protected MacroInteractable<?>[] generateParameters(boolean initialGuesses, boolean weights,
            boolean withGuessLocking) {
        // The four fixed slots are x, y, min and max, plus one slot per enabled flag; with all
        // three flags true the array has seven slots.
        int count = 4;
        if (initialGuesses) {
            count++;
        }
        if (weights) {
            count++;
        }
        if (withGuessLocking) {
            count++;
        }
        MacroInteractable<?>[] parameters = new MacroInteractable[count];
        try {
            int index = 0;
            MacroInteractableSingle<DoubleSpectrumMacroElement> xParameter = new MacroInteractableSingle<DoubleSpectrumMacroElement>(
                    "x points", "x", "x coordinates", MacroElementType.SPECTRUM_FLOAT);
            parameters[index++] = xParameter;

            MacroInteractableSingle<DoubleSpectrumMacroElement> yParameter = new MacroInteractableSingle<DoubleSpectrumMacroElement>(
                    "y points", "y", "y coordinates", MacroElementType.SPECTRUM_FLOAT);
            parameters[index++] = yParameter;

            MacroInteractableSingle<LongScalarMacroElement> minParameter = new MacroInteractableSingle<LongScalarMacroElement>(
                    "min. Fit start index", "min", "Fit start index", MacroElementType.SCALAR_INT);
            parameters[index++] = minParameter;

            MacroInteractableSingle<LongScalarMacroElement> maxParameter = new MacroInteractableSingle<LongScalarMacroElement>(
                    "max. Fit end index", "max", "Fit end index", MacroElementType.SCALAR_INT);
            parameters[index++] = maxParameter;

            if (initialGuesses) {
                MacroInteractableSingle<DoubleSpectrumMacroElement> initialGuessesParameter = new MacroInteractableSingle<DoubleSpectrumMacroElement>(
                        "initial guesses", "initial guesses", "initial guesses", MacroElementType.SPECTRUM_FLOAT);
                parameters[index++] = initialGuessesParameter;
            }

            if (weights) {
                MacroInteractableSingle<DoubleSpectrumMacroElement> weightsParameter = new MacroInteractableSingle<DoubleSpectrumMacroElement>(
                        "weights", "weights", "weights", MacroElementType.SPECTRUM_FLOAT);
                parameters[index++] = weightsParameter;
            }

            // The locked-guesses slot is only built when initial guesses are built too.
            if (initialGuesses && withGuessLocking) {
                MacroInteractableSingle<DoubleSpectrumMacroElement> fixedGuessesParameter = new MacroInteractableSingle<DoubleSpectrumMacroElement>(
                        "locked guesses", "locked guesses", "locked guesses", MacroElementType.SPECTRUM_INT);
                parameters[index++] = fixedGuessesParameter;
            }
        } catch (MacroCompatibilityException e) {
            parameters = null;
        }
        return parameters;
    }

    @Override
    protected void fillResults(double[] fittedData, double[] xCoordinates, double[] yCoordinates, double min,
            int minIndex, double max, int maxIndex) throws MacroCompatibilityException {
        // This entry point passes afterAutoQRange as false, so it starts the auto-range iteration
        // whenever the flag is on.
        fillResults(fittedData, xCoordinates, yCoordinates, min, minIndex, max, maxIndex, false);
    }

    @Override
    public void prepareFit(double[] xCoordinates, double[] yCoordinates, double[] weights, double minValue, int minIndex, double maxValue,
            int maxIndex, boolean adaptedWeights) {
        // Observations are rebuilt from scratch for the window minIndex..maxIndex, both ends
        // included.
        observations.clear();
        if (adaptedWeights) {
            for (int i = minIndex; i <= maxIndex; i++) {
                double x = xCoordinates[i];
                double y = yCoordinates[i];
                // With adaptedWeights the weights array covers only the window; otherwise it is
                // indexed like x and y. Example: for minIndex 5, point 5 reads weights[0] here and
                // weights[5] in the other branch.
                double weight = weights[i - minIndex];
                // Points with NaN in x, y or weight are skipped, which is how NaN-filled weights
                // drop points.
                if (!Double.isNaN(x) && !Double.isNaN(y) && !Double.isNaN(weight)) {
                    observations.add(weight, x, y);
                }
            }
        } else {
            for (int i = minIndex; i <= maxIndex; i++) {
                double x = xCoordinates[i];
                double y = yCoordinates[i];
                double weight = weights[i];
                if (!Double.isNaN(x) && !Double.isNaN(y) && !Double.isNaN(weight)) {
                    observations.add(weight, x, y);
                }
            }
        }        
        // These stored bounds are what the auto-range loop reads as its starting window.
        setQMinValue(minValue) ;
        setQMaxValue(maxValue);
    }
    

    protected void fillResults(double[] fittedData, double[] xCoordinates, double[] yCoordinates, double min,
            int minIndex, double max, int maxIndex, boolean afterAutoQRange) throws MacroCompatibilityException {
        fillStandardResults(fittedData, xCoordinates, yCoordinates, min, minIndex, max, maxIndex, fitter.getChiSquare());
        List<WeightedObservedPoint> points = observations.toList();
        double i0, rg, qMinRg, qMaxRg, i0Sigma, rgSigma;
        // When no observations are loaded or the fitted parameters are invalid, every reported
        // value is NaN.
        if (points == null || !areValidFitFunctionParameters(fittedData)) {
            i0 = Double.NaN;
            rg = Double.NaN;
            i0Sigma = Double.NaN;
            rgSigma = Double.NaN;
            qMinRg = Double.NaN;
            qMaxRg = Double.NaN;
        } else {
            fitFunction.reinitOffset();
            i0 = fitFunction.getValue(0, fittedData);
            rg = fitFunction.getValue(1, fittedData);
            if (!Double.isNaN(rg)) {
                // Rg enters the model only squared, so a negative fitted Rg is reported by its
                // magnitude.
                rg = Math.abs(rg);
            }
            // Example: Rg = 30 on a window from 0.01 to 0.04 gives QminRg = 0.3 and QmaxRg = 1.2.
            qMinRg = rg * min;
            qMaxRg = rg * max;
            // A missing deviation array, or one whose length differs from the fitted parameters,
            // is reported as infinite uncertainty rather than NaN.
            if (fitter.getComputedStandardDeviation() == null
                    || fitter.getComputedStandardDeviation().length != fittedData.length) {
                i0Sigma = Double.POSITIVE_INFINITY;
                rgSigma = Double.POSITIVE_INFINITY;
            } else {
                double[] stdDeviations = fitter.getComputedStandardDeviation();
                i0Sigma = fitFunction.getStandardDeviation(0, stdDeviations);
                rgSigma = fitFunction.getStandardDeviation(1, stdDeviations);
            }
        }
        fillInteractableSingle(results, 0, i0, getGuessName(0, getGuessExpectedLenght()));
        fillInteractableSingle(results, 1, i0Sigma, getGuessName(0, getGuessExpectedLenght()) + "_StdDev");
        fillInteractableSingle(results, 2, rg, getGuessName(1, getGuessExpectedLenght()));
        fillInteractableSingle(results, 3, rgSigma, getGuessName(1, getGuessExpectedLenght()) + "_StdDev");
        // These tail indices match the layout generateResults builds for the same flag.
        if (isAutoQrange()) {
            fillInteractableSingle(results, results.length - 6, qMinRg, Q_MIN_RG);
            fillInteractableSingle(results, results.length - 5, qMaxRg, Q_MAX_RG);
            fillInteractableSingle(results, results.length - 4, qMaxFactor, Q_MAX_FACTOR);
            fillInteractableSingle(results, results.length - 3, qMinFactor, Q_MIN_FACTOR);
            fillInteractableSingle(results, results.length - 2, max, Q_MAX_AUTO);
            fillInteractableSingle(results, results.length - 1, min, Q_MIN_AUTO);
        } else {
            fillInteractableSingle(results, results.length - 2, qMinRg, Q_MIN_RG);
            fillInteractableSingle(results, results.length - 1, qMaxRg, Q_MAX_RG);
        }
        // afterAutoQRange is true only in the recursive call at the end of this block, which keeps
        // the iteration from starting again.
        if (doAutoQRange && !afterAutoQRange) {
            double[] fittedDataResult = null;
            int currentIteration = 0;
            boolean rgQmaxCondition = false;
            int maxIteration = 10;
            double fitQminValue = getQMinValue();
            // initialQmin is the floor for every later qmin.
            double initialQmin = getQMinValue();
            double fitQmaxValue = getQMaxValue();
            // These assignments overwrite any values given through setQMinFactor or setQMaxFactor.
            qMinFactor = 3.0;
            qMaxFactor = 1.2;
            // At most 10 fits. After the first pass, the range comes from the values set by the
            // previous doAutoQRangeProcess call, and each pass fits the points of its range.
            while (!rgQmaxCondition && currentIteration < maxIteration) {
                if (currentIteration > 0) {
                    fitQminValue = getQMinValue();
                    fitQmaxValue = getQMaxValue();
                }
                prepareAutoQRangeFit();
                fittedDataResult = computeFittedData();
                try {
                    rgQmaxCondition = doAutoQRangeProcess(fittedDataResult, fitQmaxValue, fitQminValue, qMinFactor, qMaxFactor, initialQmin);
                } catch (CalculationInputException e) {
                    // The original exception is kept as the cause.
                    throw new MacroCompatibilityException(e.getMessage(), e);
                }
                currentIteration++;
            }
            // Results are reported for the window doAutoQRangeProcess stored last, while
            // fittedDataResult comes from the fit of the window before that update. When the loop
            // stops on its test, QmaxRg is within 0.02 of 1.2, so the two qmax values differ by
            // under about 2 percent.
            fitQminValue = getQMinValue();
            fitQmaxValue = getQMaxValue();
            // The final bounds are converted back to indices in the x parameter for the last fill.
            int fitMinIndex = CalculationTools.getClosestIndexToSuperiorValue(getDoubleValue(FitUtils.getXParameter(this)), fitQminValue);
            int fitMaxIndex = CalculationTools.getClosestIndexToInferiorValue(getDoubleValue(FitUtils.getXParameter(this)), fitQmaxValue);                    
            fillResults(fittedDataResult, getDoubleValue(FitUtils.getXParameter(this)), getDoubleValue(FitUtils.getYParameter(this)), fitQminValue,
                    fitMinIndex, fitQmaxValue, fitMaxIndex, true);
        }
    }

    /**
     * Rebuilds the observations on the q range stored by the previous pass, with the weights the
     * fit was given, or weight 1 where none was given. Weights given for the first window only
     * start at its min index, and points outside that window are dropped.
     */
    private void prepareAutoQRangeFit() {
        double[] xCoordinates = getDoubleValue(FitUtils.getXParameter(this));
        double[] weights = getDoubleValue(FitUtils.getWeightsParameter(this));
        double[] allWeights = new double[xCoordinates.length];
        // With no weights, every point gets weight 1.
        if (weights == null) {
            Arrays.fill(allWeights, 1);
        } else if (weights.length == xCoordinates.length) {
            allWeights = weights;
        } else {
            Arrays.fill(allWeights, Double.NaN);
            Number min = getNumberValue(FitUtils.getMinParameter(this));
            // A Long min parameter is read as an index; any other number is a q value, which
            // getMinIndexInSortedArray locates in x.
            int firstMinIndex = min instanceof Long ? min.intValue()
                    : CalculationTools.getMinIndexInSortedArray(xCoordinates, min.doubleValue());
            // firstMinIndex + weights.length must fit within x, otherwise System.arraycopy throws
            // IndexOutOfBoundsException; slots left at NaN are skipped by prepareFit.
            System.arraycopy(weights, 0, allWeights, firstMinIndex, weights.length);
        }
        // adaptedWeights is false because allWeights is aligned with x, not with the window.
        prepareFit(xCoordinates, getDoubleValue(FitUtils.getYParameter(this)), allWeights, getQMinValue(),
                CalculationTools.getClosestIndexToSuperiorValue(xCoordinates, getQMinValue()), getQMaxValue(),
                CalculationTools.getClosestIndexToInferiorValue(xCoordinates, getQMaxValue()), false);
    }

    @Override
    protected void clearAfterFit() {
        // With auto range on, the observations of the last auto-range pass are kept.
        if (!doAutoQRange) {
            observations.clear(); // remove raw data as soon as possible
        }
    }

    /**
     * The parameter shadows the field: it decides whether iteration happens here, while
     * clearAfterFit and the fillResults call at the end read the field. If the field is also true,
     * that fillResults call runs the auto-range iteration again from the window stored here.
     */
    public void run(boolean doAutoQRange) throws MacroCompatibilityException {
        // The loop below starts from whatever q bounds are stored once super.run() returns.
        super.run();
        if (doAutoQRange) {
            try {
                double[] fittedData = null;
                int currentIteration = 0;
                boolean rgQmaxCondition = false;
                int maxIteration = 10;
                double fitQminValue = getQMinValue();
                double initialQmin = getQMinValue();
                double fitQmaxValue = getQMaxValue();
                qMinFactor = 3.0;
                qMaxFactor = 1.2;
                if (doAutoQRange) {
                    while (!rgQmaxCondition && currentIteration < maxIteration) {
                        if (currentIteration > 0 ) {
                            fitQminValue = getQMinValue();
                            fitQmaxValue = getQMaxValue();
                        }
                        prepareAutoQRangeFit();
                        fittedData = computeFittedData();
                        rgQmaxCondition = doAutoQRangeProcess(fittedData, fitQmaxValue, fitQminValue, qMinFactor, qMaxFactor, initialQmin);
                        currentIteration++;
                    } 
                    fitQminValue = getQMinValue();
                    fitQmaxValue = getQMaxValue();
                    int fitMinIndex = CalculationTools.getClosestIndexToSuperiorValue(getDoubleValue(FitUtils.getXParameter(this)), fitQminValue);
                    int fitMaxIndex = CalculationTools.getClosestIndexToInferiorValue(getDoubleValue(FitUtils.getXParameter(this)), fitQmaxValue);                    
                    fillResults(fittedData, getDoubleValue(FitUtils.getXParameter(this)), getDoubleValue(FitUtils.getYParameter(this)), fitQminValue,
                            fitMinIndex, fitQmaxValue, fitMaxIndex);
                }
            } catch (Exception e) {
                // Any failure, including a CalculationInputException from doAutoQRangeProcess, is
                // converted by treatRunException. The finally block clears the observations only
                // when the field is false.
                throw treatRunException(e);
            } finally {
                clearAfterFit();
            }
        } else {
            // Passing false always throws; the message comes from messageManager when one is set.
            throw new MacroCompatibilityException(messageManager == null ? "incompatible min and max values"
                    : messageManager.getMessage("ImPro.Fit.MinAndMax.Error"));
        }
    }

    public double[] computeFittedData() throws MacroCompatibilityException{
        double[] fittedData;
        MacroCompatibilityException toThrow = null;
        try {
            // When getLockedGuesses returns an array, the fit overload that takes it is used.
            boolean[] lockedGuesses = getLockedGuesses();
            if (lockedGuesses != null) {
                fittedData = fit(getInitialGuesses(), lockedGuesses);
            } else {
                fittedData = fit(getInitialGuesses());
            }
        } catch (Exception e) {
            // On any failure, the exception built by treatRunException is thrown after
            // computeFittedDataOnFitException runs. The method therefore returns only when fit did
            // not throw.
            e.printStackTrace();
            toThrow = treatRunException(e);
            fittedData = computeFittedDataOnFitException(e);
        }
        if (toThrow != null) {
            throw toThrow;
        } 
        return fittedData;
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
    public AutoGuinierFit clone() {
        return (AutoGuinierFit) super.clone();
    }

    @Override
    protected String getRunnableName() {
        return NAME;
    }
    
    public boolean isAutoQrange() {
        return doAutoQRange;
    }

    public void setQMinFactor(double qMinFactor) {
        this.qMinFactor = qMinFactor;
    }

    public void setQMaxFactor(double qMaxFactor) {
        this.qMaxFactor = qMaxFactor;
    }

    public void setQMaxValue(double qMax) {
       this.qMaxValue= qMax;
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

    /**
     * Returns true once |Rg*qmax - qMaxFactor| < 0.02, measured with the qmax used for this fit.
     * In the same call it sets the next qmax to qmax*qMaxFactor/(Rg*qmax), which is qMaxFactor/Rg.
     * Example: Rg=30 and qmax=0.05 give QmaxRg=1.5, a new qmax of 0.04, and a new qmin of
     * max(initialQmin, 0.0133). If the fit parameters are invalid or Rg is NaN, the range is left
     * as it is and the stop test fails.
     */
    private boolean doAutoQRangeProcess(double[] fittedData, double fitQmaxValue, double fitQminValue, double qMinFactor, double qMaxFactor, double initialQmin) throws CalculationInputException, MacroCompatibilityException {
        boolean stopAutoQRangeIteration = false;
        List<WeightedObservedPoint> points = observations.toList();
        double rg,qMaxRg = 0;
        if (points != null && areValidFitFunctionParameters(fittedData)) {
                    fitFunction.reinitOffset();
                    rg = fitFunction.getValue(1, fittedData);
                    if (!Double.isNaN(rg)) {
                        rg = Math.abs(rg);
                    }
                    qMaxRg = rg * fitQmaxValue;
        }
        // Check criterions : we check the rg value obtained vs qmaxfactor to define the qrange, then check the current ratio with the qminfactor. Finally, the new Qmax value and Qmin values are determined.
        // A fit with no usable Rg leaves the range as it is.
        if (qMaxRg > 0 && !Double.isInfinite(qMaxRg)) {
                    fitQmaxValue = (fitQmaxValue * qMaxFactor) / qMaxRg;
                    fitQminValue = Math.max(initialQmin, fitQmaxValue / qMinFactor);
                    setQMaxFactor(qMaxFactor) ;
                    setQMinFactor(qMinFactor) ;
                    setQMaxValue(fitQmaxValue) ;
                    setQMinValue(fitQminValue) ;
        }
                    // The test uses qMaxRg from the qmax that was just fitted, not the new qmax
                    // stored above.
                    double absRgCondition = Math.abs(qMaxRg-qMaxFactor);
                    if (absRgCondition < 0.02) {
                      stopAutoQRangeIteration = true;
                    }
        return stopAutoQRangeIteration;
    }

    @Override
    public String[] getY1Names() {
        return new String[] { GuinierFunction.RG };
    }

    @Override
    public String[] getY2Names() {
        return new String[] { GuinierFunction.I0 };
    }

    /**
     * generateResults and fillResults both read this flag to lay out and address the tail of the
     * results, and they assume the same value.
     */
    public void setAutoQRange(boolean doAutoQRange) {
       this.doAutoQRange = doAutoQRange;
    } 
}
