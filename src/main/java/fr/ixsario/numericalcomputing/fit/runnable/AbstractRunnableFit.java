package fr.ixsario.numericalcomputing.fit.runnable;

import fr.ixsario.ij.macro.AbstractRunnableMacro;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.element.LongScalarMacroElement;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.fit.FitUtils;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractRunnableFit extends AbstractRunnableMacro {

    /**
     * Value returned by getDynamicNumber when a subclass has no dynamic number.
     */
    public static final int DEFAULT_DYNAMIC_NUMBER = 0;

    protected MessageManager messageManager;

    private List<MacroInteractable<?>> standardResults;

    /**
     * The constructor calls computeName, generateParameters and generateResults, which subclasses
     * override. These run before any subclass field initializer or constructor body, so overrides
     * must not rely on subclass instance fields.
     */
    public AbstractRunnableFit() {
        super(null);
        // The macro name is set here because super receives null.
        this.macro = computeName();
        this.parameters = generateParameters();
        this.results = generateResults();
    }

    /**
     * Computes the macro name
     * 
     * @return A {@link String}. <code>this</code>'s class' simple name as the default value (you probably want to
     *         override this)
     */
    protected String computeName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Generates the parameters linked to this {@link AbstractRunnableFit}
     * 
     * @return A {@link MacroInteractable} array
     */
    protected abstract MacroInteractable<?>[] generateParameters();

    /**
     * Whether initial guesses are mandatory for this {@link AbstractRunnableFit}
     * 
     * @return a <code>boolean</code> value
     */
    public abstract boolean areInitialGuessesMandatory();

    /**
     * Returns the expected lenght for initial guesses array
     * 
     * @return An <code>int</code> value. Returns -1 for no expectation.
     */
    public abstract int getGuessExpectedLenght();

    /**
     * Returns a {@link String} that describes the expected initial guesses lenght.
     * 
     * @param manager The {@link MessageManager} that may be used for translations
     * @return A {@link String}
     */
    public String getGuessLengthName(MessageManager manager) {
        return null;
    }

    /**
     * Returns the name of the guess that is linked to a specific index and a specific dynamic number
     * 
     * @param guessIndex The guess index
     * @param dynamicNumber The dynamic number
     * @return A {@link String}
     */
    public abstract String getGuessName(int guessIndex, int dynamicNumber);

    /**
     * Returns the default value of a guess that is linked to a specific index
     * 
     * @param guessIndex The guess index
     * @return a <code>double</code> value
     */
    public abstract double getDefaultValue(int guessIndex);

    /**
     * <p>
     * Utility method that generates some common parameters used by specific {@link AbstractRunnableFit}.
     * </p>
     * <p>
     * The parameters that can be generated are those concerning:
     * <ul>
     * <li>x coordinates</li>
     * <li>y coordinates</li>
     * <li>min index</li>
     * <li>max index</li>
     * <li>initial guesses</li>
     * <li>weights</li>
     * </ul>
     * </p>
     * 
     * @param initialGuesses Whether to fill initial guesses parameter
     * @param weights Whether to fill weights parameter
     * @return A {@link MacroInteractable} array. Initial guesses index is 4, and weights index is 5.
     */
    protected MacroInteractable<?>[] generateParameters(boolean initialGuesses, boolean weights) {
        // The order is fixed: x at 0, y at 1, min at 2, max at 3, then initial guesses and weights
        // only if requested. Weights therefore sit at 4 when initial guesses are off.
        int length = 4;
        if (initialGuesses) {
            length++;
        }
        if (weights) {
            length++;
        }
        MacroInteractable<?>[] parameters = new MacroInteractable<?>[length];
        try {
            int index = 0;
            // x value
            MacroInteractableSingle<DoubleSpectrumMacroElement> xParameter = new MacroInteractableSingle<DoubleSpectrumMacroElement>(
                    "x points", "x", "x coordinates", MacroElementType.SPECTRUM_FLOAT);
            parameters[index++] = xParameter;

            // y value
            MacroInteractableSingle<DoubleSpectrumMacroElement> yParameter = new MacroInteractableSingle<DoubleSpectrumMacroElement>(
                    "y points", "y", "y coordinates", MacroElementType.SPECTRUM_FLOAT);
            parameters[index++] = yParameter;
            // min index
            MacroInteractableSingle<LongScalarMacroElement> minParameter = new MacroInteractableSingle<LongScalarMacroElement>(
                    "min. Fit start index", "min", "Fit start index", MacroElementType.SCALAR_INT);
            parameters[index++] = minParameter;
            // max index
            MacroInteractableSingle<LongScalarMacroElement> maxParameter = new MacroInteractableSingle<LongScalarMacroElement>(
                    "max. Fit end index", "max", "Fit end index", MacroElementType.SCALAR_INT);
            parameters[index++] = maxParameter;
            // initial guesses
            if (initialGuesses) {
                MacroInteractableSingle<DoubleSpectrumMacroElement> initialGuessesParameter = new MacroInteractableSingle<DoubleSpectrumMacroElement>(
                        "initial guesses", "initial guesses", "initial guesses", MacroElementType.SPECTRUM_FLOAT);
                parameters[index++] = initialGuessesParameter;
            }
            // weights
            if (weights) {
                MacroInteractableSingle<DoubleSpectrumMacroElement> weightsParameter = new MacroInteractableSingle<DoubleSpectrumMacroElement>(
                        "weights", "weights", "weights", MacroElementType.SPECTRUM_FLOAT);
                parameters[index++] = weightsParameter;
            }
        } catch (MacroCompatibilityException e) {
            // A construction failure discards the whole array and returns null rather than a
            // partial one.
            parameters = null;
        }
        return parameters;
    }

    /**
     * <p>
     * Utility method that generates some common parameters used by specific {@link AbstractRunnableFit}.
     * </p>
     * <p>
     * The parameters that can be generated are those concerning:
     * <ul>
     * <li>x coordinates</li>
     * <li>y coordinates</li>
     * <li>min index</li>
     * <li>max index</li>
     * <li>initial guesses</li>
     * <li>weights</li>
     * <li>guess locking</li>
     * </ul>
     * </p>
     * 
     * @param initialGuesses Whether to fill initial guesses parameter
     * @param weights Whether to fill weights parameter
     * @param withGuessLocking Whether to add guess locking option. Should be used only if initialGuesses is
     *            <code>true</code>.
     * @return A {@link MacroInteractable} array.<br/>
     *         By default, <code>initialGuesses</code> parameter index is 4, and <code>weights</code> parameter index is
     *         5.<br/>
     *         When <code>withGuessLocking </code> is <code>true</code>, last index is for guess locking.
     */
    protected MacroInteractable<?>[] generateParameters(boolean initialGuesses, boolean weights,
            boolean withGuessLocking) {
        // The layout matches the two-argument version, with locked guesses after weights only when
        // both initialGuesses and withGuessLocking are set.
        int length = 4;
        if (initialGuesses) {
            length++;
        }
        if (weights) {
            length++;
        }
        if (withGuessLocking) {
            length++;
        }
        MacroInteractable<?>[] parameters = new MacroInteractable<?>[length];
        try {
            int index = 0;
            // x value
            MacroInteractableSingle<DoubleSpectrumMacroElement> xParameter = new MacroInteractableSingle<DoubleSpectrumMacroElement>(
                    "x points", "x", "x coordinates", MacroElementType.SPECTRUM_FLOAT);
            parameters[index++] = xParameter;

            // y value
            MacroInteractableSingle<DoubleSpectrumMacroElement> yParameter = new MacroInteractableSingle<DoubleSpectrumMacroElement>(
                    "y points", "y", "y coordinates", MacroElementType.SPECTRUM_FLOAT);
            parameters[index++] = yParameter;
            // min index
            MacroInteractableSingle<LongScalarMacroElement> minParameter = new MacroInteractableSingle<LongScalarMacroElement>(
                    "min. Fit start index", "min", "Fit start index", MacroElementType.SCALAR_INT);
            parameters[index++] = minParameter;
            // max index
            MacroInteractableSingle<LongScalarMacroElement> maxParameter = new MacroInteractableSingle<LongScalarMacroElement>(
                    "max. Fit end index", "max", "Fit end index", MacroElementType.SCALAR_INT);
            parameters[index++] = maxParameter;
            // initial guesses
            if (initialGuesses) {
                MacroInteractableSingle<DoubleSpectrumMacroElement> initialGuessesParameter = new MacroInteractableSingle<DoubleSpectrumMacroElement>(
                        "initial guesses", "initial guesses", "initial guesses", MacroElementType.SPECTRUM_FLOAT);
                parameters[index++] = initialGuessesParameter;
            }
            // weights
            if (weights) {
                MacroInteractableSingle<DoubleSpectrumMacroElement> weightsParameter = new MacroInteractableSingle<DoubleSpectrumMacroElement>(
                        "weights", "weights", "weights", MacroElementType.SPECTRUM_FLOAT);
                parameters[index++] = weightsParameter;
            }
            // fixed guesses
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

    /**
     * Utility method to fill a {@link MacroInteractableSingle} with a <code>double</code> scalar
     * 
     * @param single The {@link MacroInteractableSingle} to fill
     * @param value The scalar to set
     * @param name The scalar name
     * @throws MacroCompatibilityException If it was not possible to set scalar in <code>single</code>
     */
    protected void fillInteractableSingle(MacroInteractableSingle<DoubleScalarMacroElement> single, double value,
            String name) throws MacroCompatibilityException {
        // A null target is ignored without error.
        if (single != null) {
            DoubleScalarMacroElement element = new DoubleScalarMacroElement();
            element.setName(name);
            element.setValue(value);
            single.setValue(element);
        }
    }

    /**
     * Utility method to fill a {@link MacroInteractableSingle} with a <code>long</code> scalar
     * 
     * @param single The {@link MacroInteractableSingle} to fill
     * @param value The scalar to set
     * @param name The scalar name
     * @throws MacroCompatibilityException If it was not possible to set scalar in <code>single</code>
     */
    protected void fillInteractableSingle(MacroInteractableSingle<LongScalarMacroElement> single, long value,
            String name) throws MacroCompatibilityException {
        if (single != null) {
            LongScalarMacroElement element = new LongScalarMacroElement();
            element.setName(name);
            element.setValue(value);
            single.setValue(element);
        }
    }

    /**
     * Utility method to fill a {@link MacroInteractableSingle} with a <code>double</code> array
     * 
     * @param single The {@link MacroInteractableSingle} to fill
     * @param value The array to set
     * @param name The array name
     * @throws MacroCompatibilityException If it was not possible to set array in <code>single</code>
     */
    protected void fillInteractableSingle(MacroInteractableSingle<DoubleSpectrumMacroElement> single, double[] value,
            String name) throws MacroCompatibilityException {
        if (single != null) {
            DoubleSpectrumMacroElement element = new DoubleSpectrumMacroElement();
            element.setName(name);
            element.setValue(value);
            single.setValue(element);
        }
    }

    /**
     * Utility method to fill a {@link MacroInteractableSingle} with a <code>long</code> array
     * 
     * @param single The {@link MacroInteractableSingle} to fill
     * @param value The array to set
     * @param name The array name
     * @throws MacroCompatibilityException If it was not possible to set array in <code>single</code>
     */
    protected void fillInteractableSingle(MacroInteractableSingle<LongSpectrumMacroElement> single, long[] value,
            String name) throws MacroCompatibilityException {
        if (single != null) {
            LongSpectrumMacroElement element = new LongSpectrumMacroElement();
            element.setName(name);
            element.setValue(value);
            single.setValue(element);
        }
    }

    /**
     * Utility method to fill a {@link MacroInteractableList} with an array of <code>double</code>
     * 
     * @param list The {@link MacroInteractableList} to fill
     * @param value The array of <code>double</code> of the scalars to add to the <code>list</code>
     * @param names The name of the scalars to add to the <code>list</code>
     * @throws MacroCompatibilityException If it was not possible to set scalars in <code>list</code>
     */
    protected void fillInteractableList(MacroInteractableList<DoubleScalarMacroElement> list, double[] value,
            String[] names) throws MacroCompatibilityException {
        if (list != null) {
            List<DoubleScalarMacroElement> elements = new ArrayList<DoubleScalarMacroElement>();
            // Null or mismatched inputs still overwrite the list, with an empty one. Each name
            // pairs with the value at the same index.
            if ((value != null) && (names != null) && (names.length == value.length)) {
                int index = 0;
                for (double val : value) {
                    DoubleScalarMacroElement element = new DoubleScalarMacroElement();
                    element.setName(names[index++]);
                    element.setValue(val);
                    elements.add(element);
                }
            }
            list.setValue(elements);
        }
    }

    /**
     * Utility method to fill a parameter as if it was a {@link MacroInteractableSingle} with a <code>double</code>
     * scalar
     * 
     * @param array the parameters
     * @param index The index of the parameter to fill
     * @param value The scalar to set
     * @param name The scalar name
     * @throws MacroCompatibilityException If it was not possible to set scalar in specified parameter
     */
    @SuppressWarnings("unchecked")
    protected void fillInteractableSingle(MacroInteractable<?>[] array, int index, double value, String name)
            throws MacroCompatibilityException {
        // A null array or an out-of-range index is ignored. The cast checks only the raw
        // MacroInteractableSingle type, so a mismatched element type is not caught here.
        if ((array != null) && (index > -1) && (index < array.length)) {
            fillInteractableSingle((MacroInteractableSingle<DoubleScalarMacroElement>) array[index], value, name);
        }
    }

    /**
     * Utility method to fill a parameter as if it was a {@link MacroInteractableSingle} with a <code>long</code>
     * scalar
     * 
     * @param array the parameters
     * @param index The index of the parameter to fill
     * @param value The scalar to set
     * @param name The scalar name
     * @throws MacroCompatibilityException If it was not possible to set scalar in specified parameter
     */
    @SuppressWarnings("unchecked")
    protected void fillInteractableSingle(MacroInteractable<?>[] array, int index, long value, String name)
            throws MacroCompatibilityException {
        // Same bounds rule as the double scalar variant.
        if ((array != null) && (index > -1) && (index < array.length)) {
            fillInteractableSingle((MacroInteractableSingle<LongScalarMacroElement>) array[index], value, name);
        }
    }

    /**
     * Utility method to fill a parameter as if it was a {@link MacroInteractableSingle} with a <code>double</code>
     * array
     * 
     * @param array the parameters
     * @param index The index of the parameter to fill
     * @param value The array to set
     * @param name The array name
     * @throws MacroCompatibilityException If it was not possible to set array in specified parameter
     */
    @SuppressWarnings("unchecked")
    protected void fillInteractableSingle(MacroInteractable<?>[] array, int index, double[] value, String name)
            throws MacroCompatibilityException {
        // Same bounds rule as the double scalar variant.
        if ((array != null) && (index > -1) && (index < array.length)) {
            fillInteractableSingle((MacroInteractableSingle<DoubleSpectrumMacroElement>) array[index], value, name);
        }
    }

    /**
     * Utility method to fill a parameter as if it was a {@link MacroInteractableSingle} with a <code>long</code>
     * array
     * 
     * @param array the parameters
     * @param index The index of the parameter to fill
     * @param value The array to set
     * @param name The array name
     * @throws MacroCompatibilityException If it was not possible to set array in specified parameter
     */
    @SuppressWarnings("unchecked")
    protected void fillInteractableSingle(MacroInteractable<?>[] array, int index, long[] value, String name)
            throws MacroCompatibilityException {
        // Same bounds rule as the double scalar variant.
        if ((array != null) && (index > -1) && (index < array.length)) {
            fillInteractableSingle((MacroInteractableSingle<LongSpectrumMacroElement>) array[index], value, name);
        }
    }

    /**
     * Utility method to fill a parameter as if it was a {@link MacroInteractableList} with an array of
     * <code>double</code>
     * 
     * @param array the parameters
     * @param index The index of the parameter to fill
     * @param value The array of <code>double</code> of the scalars to add to the list
     * @param names The name of the scalars to add to the list
     * @throws MacroCompatibilityException If it was not possible to set scalars in specified parameter
     */
    @SuppressWarnings("unchecked")
    protected void fillInteractableList(MacroInteractable<?>[] array, int index, double[] value, String[] names)
            throws MacroCompatibilityException {
        // Same bounds rule, but the target must be a MacroInteractableList.
        if ((array != null) && (index > -1) && (index < array.length)) {
            fillInteractableList((MacroInteractableList<DoubleScalarMacroElement>) array[index], value, names);
        }
    }

    /**
     * Falls back to defaultValue when there is no y parameter, no y value, or a y value without a
     * name.
     */
    protected String getDataName(String defaultValue) {
        String name = defaultValue;
        MacroInteractableSingle<DoubleSpectrumMacroElement> yParam = FitUtils.getYParameter(this);
        if (yParam != null) {
            DoubleSpectrumMacroElement element = yParam.getValue();
            if (element != null) {
                name = element.getName();
                if (name == null) {
                    name = defaultValue;
                }
            }
        }
        return name;
    }

    /**
     * Generates the results linked to this {@link AbstractRunnableFit}
     * 
     * @return A {@link MacroInteractable} array
     */
    protected abstract MacroInteractable<?>[] generateResults();

    /**
     * Fits data. Reads x coordinates, y coordinates, min and max bounds and weights, then calls
     * <code>prepareFit</code>, calls <code>fit</code> with the initial guesses (and the locked guesses, if any) and
     * calls <code>fillResults</code> with the obtained value. A {@link MacroCompatibilityException} may be thrown
     * during the fitting process.
     */
    @Override
    public final void run() throws MacroCompatibilityException {
        double[] xCoordinates = getDoubleValue(FitUtils.getXParameter(this));
        double[] yCoordinates = getDoubleValue(FitUtils.getYParameter(this));
        // Data to fit must not be null
        if ((xCoordinates != null) && (yCoordinates != null)) {
            // x coordinates and y coordinates must have the same size
            if (xCoordinates.length != yCoordinates.length) {
                // x[i] and y[i] form one point, so the two arrays must have the same length.
                throw new MacroCompatibilityException("x and y coordinates do not have the same length!");
            }
            // Fit must take at least 2 values as input
            else if (xCoordinates.length < 2) {
                // Fewer than two points are rejected before min or max are read.
                throw new MacroCompatibilityException("Not enough values to compute " + macro + ": "
                        + xCoordinates.length);
            } else {
                // In order to know min value and min index, we need a Number
                Number min = getNumberValue(FitUtils.getMinParameter(this));
                // A Long min is an index into x and is checked against its bounds. A Double min is
                // an x value mapped to an index by a sorted-array search, so x must be sorted in
                // that case. A missing value or any other Number type, Integer included, is
                // rejected.
                final int minIndex;
                final double minValue;
                if (min instanceof Long) {
                    minIndex = min.intValue();
                    if ((minIndex < 0) || (minIndex >= xCoordinates.length)) {
                        // Messages fall back to fixed English text while no MessageManager is set.
                        throw new MacroCompatibilityException(
                                messageManager == null ? "incompatible min index" : messageManager
                                        .getMessage("ImPro.Fit.Min.Error.Index"));
                    }
                    minValue = xCoordinates[minIndex];
                } else if (min instanceof Double) {
                    minValue = min.doubleValue();
                    minIndex = CalculationTools.getMinIndexInSortedArray(xCoordinates, minValue);
                } else {
                    throw new MacroCompatibilityException(
                            messageManager == null ? "incompatible min value" : messageManager
                                    .getMessage("ImPro.Fit.Min.Error.Value"));
                }
                // In order to know max value and max index, we need a Number
                Number max = getNumberValue(FitUtils.getMaxParameter(this));
                // The rules for min apply here too: a Long is an index checked against the x
                // length, and a Double is an x value searched in the sorted x array.
                final int maxIndex;
                final double maxValue;
                if (max instanceof Long) {
                    maxIndex = max.intValue();
                    if ((maxIndex < 0) || (maxIndex >= xCoordinates.length)) {
                        throw new MacroCompatibilityException(
                                messageManager == null ? "incompatible max index" : messageManager
                                        .getMessage("ImPro.Fit.Max.Error.Index"));
                    }
                    maxValue = xCoordinates[maxIndex];
                } else if (max instanceof Double) {
                    maxValue = max.doubleValue();
                    maxIndex = CalculationTools.getMaxIndexInSortedArray(xCoordinates, maxValue);
                } else {
                    throw new MacroCompatibilityException(
                            messageManager == null ? "incompatible max value" : messageManager
                                    .getMessage("ImPro.Fit.Max.Error.Value"));
                }
                // min index must be lower than max index
                if (minIndex < maxIndex) {
                    // Reached only when minIndex < maxIndex, so the window holds at least two
                    // points. Equal indices go to the error branch.
                    double[] weights = getDoubleValue(FitUtils.getWeightsParameter(this));
                    if (weights == null) {
                        // Without supplied weights, every point of the full x range gets weight 1.
                        weights = new double[xCoordinates.length];
                        Arrays.fill(weights, 1);
                    }
                    boolean adaptedWeights = false;
                    // Weights may cover either the whole x array or only the fit window. With x
                    // length 10, minIndex 2 and maxIndex 5 the window is 5 + 1 - 2 = 4, so lengths
                    // 10 and 4 are accepted. Length 4 sets adaptedWeights, which is passed to
                    // prepareFit.
                    if (weights.length != xCoordinates.length) {
                        if (weights.length != maxIndex + 1 - minIndex) {
                            throw new MacroCompatibilityException(
                                    messageManager == null ? "wrong weights" : messageManager
                                            .getMessage("ImPro.Fit.Weights.Error"));
                        } else {
                            adaptedWeights = true;
                        }
                    }
                    // prepare fit
                    prepareFit(xCoordinates, yCoordinates, weights, minValue, minIndex, maxValue, maxIndex,
                            adaptedWeights);
                    // fit
                    MacroCompatibilityException toThrow = null;
                    // toThrow holds a fit failure until fillResults has run. Callers therefore get
                    // the results built from computeFittedDataOnFitException before the exception
                    // propagates.
                    double[] fittedData = null;
                    try {
                        try {
                            // Locked guesses are null unless allowLockedParameters() is true; when
                            // they are null, the single-argument fit is used.
                            boolean[] lockedGuesses = getLockedGuesses();
                            if (lockedGuesses == null) {
                                fittedData = fit(getInitialGuesses());
                            } else {
                                fittedData = fit(getInitialGuesses(), lockedGuesses);
                            }
                        } catch (Exception e) {
                            // A failed fit is not thrown at once. It is printed, converted and
                            // kept in toThrow, while computeFittedDataOnFitException supplies the
                            // data passed to fillResults.
                            e.printStackTrace();
                            toThrow = treatRunException(e);
                            fittedData = computeFittedDataOnFitException(e);
                        }
                        // fill results
                        fillResults(fittedData, xCoordinates, yCoordinates, minValue, minIndex, maxValue, maxIndex);
                        if (toThrow != null) {
                            throw toThrow;
                        }
                    } catch (Exception e) {
                        // Exceptions from fillResults and the rethrown toThrow end here. A
                        // MacroCompatibilityException passes through unchanged and anything else
                        // is wrapped.
                        throw treatRunException(e);
                    } finally {
                        // Runs on success and on every failure after prepareFit, but not if
                        // prepareFit itself throws.
                        clearAfterFit();
                    }
                } else {
                    throw new MacroCompatibilityException(
                            messageManager == null ? "incompatible min and max values" : messageManager
                                    .getMessage("ImPro.Fit.MinAndMax.Error"));
                }
            }
        } else {
            // Reached when either x or y is null.
            throw new MacroCompatibilityException("Can not compute " + macro + " on null coordinates");
        }
    }

    /**
     * Returns null for null input and the same instance for a MacroCompatibilityException. Any
     * other exception is wrapped with e as the cause. The translated message is a format pattern
     * that takes the macro name.
     */
    protected MacroCompatibilityException treatRunException(Exception e) {
        MacroCompatibilityException exception;
        if (e == null) {
            exception = null;
        } else if (e instanceof MacroCompatibilityException) {
            exception = (MacroCompatibilityException) e;
        } else {
            exception = new MacroCompatibilityException(messageManager == null ? "Error during " + macro
                    + " data fitting" : String.format(
                    messageManager.getMessage("ImPro.Fit.Doing.Error"), macro), e);
        }
        return exception;
    }

    protected abstract double[] fit(double... initialGuesses) throws MacroCompatibilityException;

    public abstract boolean fitDidConverge();

    public abstract boolean standardDeviationWasComputed();

    public abstract void updateCovarianceSingularityThreshold(double threshold);

    protected abstract void prepareFit(double[] xCoordinates, double[] yCoordinates, double[] weights, double minValue,
            int minIndex, double maxValue, int maxIndex, boolean adaptedWeights);

    /**
     * Does the eventual clean up necessary after fitting
     */
    protected void clearAfterFit() {
    }

    /**
     * Returns this {@link AbstractRunnableFit} linked dynamic number, or {@value #DEFAULT_DYNAMIC_NUMBER} if there is
     * no specific dynamic number
     * 
     * @return An <code>int</code>
     */
    public int getDynamicNumber() {
        return DEFAULT_DYNAMIC_NUMBER;
    }

    /**
     * Sets this {@link AbstractRunnableFit} linked dynamic number. Default implementation does nothing.
     * 
     * @param nb The linked dynamic number
     */
    public void setDynamicNumber(int nb) {
        // nothing to do here
    }

    /**
     * Returns the real guess count according to a dynamic number
     * 
     * @param nb The dynamic number
     * @return An <code>int</code>
     */
    public int getGuessCountAccordingToDynamicNumber(int nb) {
        // By default nb is ignored and the fixed expected length is returned, which may be -1.
        return getGuessExpectedLenght();
    }

    /**
     * Returns the real dynamic number according to a guess count
     * 
     * @param nb The guess count
     * @return An <code>int</code>
     */
    public int getDynamicNumberAccordingToGuessCount(int nb) {
        // By default the guess count itself is used as the dynamic number.
        return nb;
    }

    /**
     * This null reaches fillResults as fittedData. In fillStandardResults a null fails
     * areValidFitFunctionParameters and yields empty curve and error arrays.
     */
    protected double[] fit(double[] initialGuesses, boolean[] guessesAreLocked) throws MacroCompatibilityException {
        // default implementation does nothing
        return null;
    }

    protected abstract double[] computeFittedDataOnFitException(Exception e);

    public abstract String getFitFunction();

    public abstract String getInitialGuessesDescription();

    public abstract boolean allowLockedParameters();

    /**
     * Returns the estimated y value for some x coordinates.
     * 
     * @param x The x coordinate
     * @param fittedData The fitted data
     * @return a <code>double</code> value
     * @throws MacroCompatibilityException If a problem occurred during value evaluation
     */
    public abstract double getTheoreticalValue(double x, double... fittedData) throws MacroCompatibilityException;

    /**
     * Returns the estimated y value for some x coordinates, returns {@link Double#NaN} if an error occurs
     * 
     * @param x The x coordinate
     * @param fittedData The fitted data
     * @return a <code>double</code> value
     */
    public double getTheoreticalValueNoException(double x, double... fittedData) {
        double result;
        try {
            // Any exception, checked or not, turns into NaN.
            result = getTheoreticalValue(x, fittedData);
        } catch (Exception e) {
            result = Double.NaN;
        }
        return result;
    }

    /**
     * Returns the fitted y values for a x values array
     * 
     * @param x The x values
     * @param initialGuesses The fit function parameters
     * @return a <code>double[]</code>. null if x is null<br/>
     *         At index <code>i</code>, result contains the fitted y value for <code>x[i]</code>
     * @throws MacroCompatibilityException If a problem occurred during value evaluation
     */
    public double[] computeTheoricValue(double[] x, double... initialGuesses) throws MacroCompatibilityException {
        double[] y;
        if (x == null) {
            y = null;
        } else {
            y = new double[x.length];
            // Stops at the first failing point. A MacroCompatibilityException is rethrown as is
            // and other exceptions are wrapped.
            for (int i = 0; i < y.length; i++) {
                try {
                    y[i] = getTheoreticalValue(x[i], initialGuesses);
                } catch (Exception e) {
                    if (e instanceof MacroCompatibilityException) {
                        throw (MacroCompatibilityException) e;
                    } else {
                        throw new MacroCompatibilityException("Fit function error", e);
                    }
                }
            }
        }
        return y;
    }

    protected final double[] getInitialGuesses() {
        return getDoubleValue(FitUtils.getGuessParameter(this));
    }

    protected final boolean[] getLockedGuesses() {
        // Returns null when locking is not allowed, which makes run use the single-argument fit.
        return allowLockedParameters() ? getBooleanValue(FitUtils.getLockedGuessParameter(this)) : null;
    }

    protected abstract void fillResults(double[] fittedData, double[] xCoordinates, double[] yCoordinates,
            double minValue, int minIndex, double maxValue, int maxIndex) throws MacroCompatibilityException;

    /**
     * Null is never valid. A negative expected length accepts any non-empty array; otherwise the
     * length must match exactly.
     */
    protected boolean areValidFitFunctionParameters(double... parameters) {
        boolean valid;
        if (parameters == null) {
            valid = false;
        } else {
            int length = getGuessExpectedLenght();
            if (length < 0) {
                valid = parameters.length > 0;
            } else {
                valid = parameters.length == length;
            }
        }
        return valid;
    }

    /**
     * Built once and cached, so every call returns the same list and entries. The seven entries
     * run fit curve, error, fit curve start, error start, data start, data end, then the
     * chi-square.
     */
    protected final List<MacroInteractable<?>> retrieveStandardResults() throws MacroCompatibilityException {
        if (standardResults == null) {
            standardResults = new ArrayList<MacroInteractable<?>>(7);
            standardResults.add(new MacroInteractableSingle<DoubleSpectrumMacroElement>("fit curve", "fit curve",
                    "fit curve", MacroElementType.SPECTRUM_FLOAT));
            standardResults.add(new MacroInteractableSingle<DoubleSpectrumMacroElement>("error", "error", "error",
                    MacroElementType.SPECTRUM_FLOAT));
            standardResults.add(new MacroInteractableSingle<LongScalarMacroElement>("fit curve start",
                    "fit curve start", "fit curve start", MacroElementType.SCALAR_INT));
            standardResults
                    .add(new MacroInteractableSingle<LongScalarMacroElement>("error start", "error start",
                            "error start", MacroElementType.SCALAR_INT));
            standardResults.add(new MacroInteractableSingle<LongScalarMacroElement>("data start", "data start",
                    "data start", MacroElementType.SCALAR_INT));
            standardResults.add(new MacroInteractableSingle<LongScalarMacroElement>("data end", "data end", "data end",
                    MacroElementType.SCALAR_INT));
            standardResults.add(new MacroInteractableSingle<DoubleScalarMacroElement>("X\u00B2", "X\u00B2", "X\u00B2",
                    MacroElementType.SCALAR_FLOAT));
        }
        return standardResults;
    }

    protected final void fillStandardResults(double[] fittedData, double[] xCoordinates, double[] yCoordinates,
            double min, int minIndex, double max, int maxIndex, double chiSquare) throws MacroCompatibilityException {
        // An unnamed y series gives names such as "fit curve[]" and "error[]".
        String dataName = getDataName("");
        StringBuilder fitCurveNameBuilder = new StringBuilder("fit curve[");
        fitCurveNameBuilder.append(dataName).append("]");
        StringBuilder errorNameBuilder = new StringBuilder("error[");
        errorNameBuilder.append(dataName).append("]");
        int errorStart = minIndex;
        int displayStart = 0;
        int curveStart = 0;
        int curveEnd;
        double[] curve, error;
        // Invalid fitted data or missing coordinates give empty curve and error arrays with
        // curveEnd = maxIndex. The start indices and chi-square are still published.
        if (areValidFitFunctionParameters(fittedData) && (xCoordinates != null) && (yCoordinates != null)) {
            errorStart = minIndex;
            displayStart = 0;
            curveStart = 0;
            // The curve reaches past the fit window, searched with 1.5 times max as the bound: a
            // max of 10 searches up to 15. A search result before maxIndex, as with a negative max,
            // falls back to maxIndex.
            curveEnd = CalculationTools.getMaxIndexInSortedArray(xCoordinates, max * 1.5);
            if (curveEnd < maxIndex) {
                curveEnd = maxIndex;
            }
            // curveStart is 0, so curve[i] matches xCoordinates[i] over 0..curveEnd. A curveEnd of
            // 7 gives 8 values.
            int curveLength = curveEnd - curveStart + 1;
            // The error covers only the window, and error[i - minIndex] pairs with x[i]. minIndex
            // 2 and maxIndex 5 give 4 values.
            int errorLength = maxIndex - minIndex + 1;
            curve = new double[curveLength];
            error = new double[errorLength];
            // Slots that are never evaluated stay NaN rather than 0.
            for (int i = 0; i < curve.length; i++) {
                curve[i] = Double.NaN;
            }
            for (int i = 0; i < error.length; i++) {
                error[i] = Double.NaN;
            }
            // evaluate from curve beginning to min x
            for (int i = 0; i < minIndex; i++) {
                curve[i] = getTheoreticalValue(xCoordinates[i], fittedData);
            }
            // evaluate between min x and max x
            for (int i = minIndex; i < maxIndex + 1; i++) {
                curve[i] = getTheoreticalValue(xCoordinates[i], fittedData);
                // A NaN y leaves its error slot at the NaN it was filled with.
                if (!Double.isNaN(yCoordinates[i])) {
                    error[i - minIndex] = yCoordinates[i] - curve[i];
                }
            }
            // evaluate from max x to curve end
            for (int i = maxIndex + 1; i < curveLength; i++) {
                curve[i] = getTheoreticalValue(xCoordinates[i], fittedData);
            }
        } else {
            curveEnd = maxIndex;
            curve = new double[0];
            error = new double[0];
        }
        // Each index getter must point at a result of the matching element type. Indices outside
        // results are skipped without error.
        fillInteractableSingle(results, getCurveResultIndex(), curve, fitCurveNameBuilder.toString());
        fillInteractableSingle(results, getErrorResultIndex(), error, errorNameBuilder.toString());
        fillInteractableSingle(results, getCurveStartResultIndex(), curveStart, "fit curve start");
        fillInteractableSingle(results, getErrorStartResultIndex(), errorStart, "error start");
        fillInteractableSingle(results, getDisplayStartResultIndex(), displayStart, "data start");
        fillInteractableSingle(results, getCurveEndResultIndex(), curveEnd, "data end");
        fillInteractableSingle(results, getChiSquareResultIndex(), chiSquare, "X\u00B2");
    }

    protected abstract int getCurveResultIndex();

    protected abstract int getErrorResultIndex();

    protected abstract int getCurveStartResultIndex();

    protected abstract int getErrorStartResultIndex();

    protected abstract int getDisplayStartResultIndex();

    protected abstract int getCurveEndResultIndex();

    protected abstract int getChiSquareResultIndex();

    protected double[] getDoubleValue(MacroInteractableSingle<DoubleSpectrumMacroElement> interactable) {
        double[] value = null;
        if (interactable != null) {
            DoubleSpectrumMacroElement element = interactable.getValue();
            if (element != null) {
                value = element.getValue();
            }
        }
        return value;
    }

    protected long[] getLongValue(MacroInteractableSingle<LongSpectrumMacroElement> interactable) {
        long[] value = null;
        if (interactable != null) {
            LongSpectrumMacroElement element = interactable.getValue();
            if (element != null) {
                value = element.getValue();
            }
        }
        return value;
    }

    /**
     * Only an exact 1 counts as locked; 0, 2 or -1 all read as false.
     */
    protected boolean[] getBooleanValue(MacroInteractableSingle<LongSpectrumMacroElement> interactable) {
        long[] value = getLongValue(interactable);
        boolean[] booleanValue = null;
        if (value != null) {
            booleanValue = new boolean[value.length];
            for (int i = 0; i < value.length; i++) {
                booleanValue[i] = value[i] == 1;
            }
        }
        return booleanValue;
    }

    /**
     * Returns null when the element value is not a Number. run then accepts only Long and Double.
     */
    protected Number getNumberValue(MacroInteractableSingle<?> single) {
        Number value = null;
        if (single != null) {
            IMacroElement<?> element = single.getValue();
            if (element != null) {
                Object rawValue = element.getValue();
                if (rawValue instanceof Number) {
                    value = (Number) rawValue;
                }
            }
        }
        return value;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public void setMessageManager(MessageManager messageManager) {
        this.messageManager = messageManager;
    }

    @Override
    public AbstractRunnableFit clone() {
        // standardResults is copied entry by entry with clone(), so the copy does not share these
        // result objects with the original.
        AbstractRunnableFit clone = (AbstractRunnableFit) super.clone();
        if (standardResults == null) {
            clone.standardResults = null;
        } else {
            clone.standardResults = new ArrayList<MacroInteractable<?>>(standardResults.size());
            for (MacroInteractable<?> result : standardResults) {
                clone.standardResults.add(result.clone());
            }
        }
        return clone;
    }

}
