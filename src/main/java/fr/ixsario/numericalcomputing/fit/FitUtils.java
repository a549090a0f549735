package fr.ixsario.numericalcomputing.fit;

import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.DefaultMacroElement;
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
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class with methods to compute usual data involved in curve fitting
 * algorithms. (Weights, ...)
 * 
 */
public class FitUtils {

    // Fit parameters names
    public static final String X_NAME = "x"; //$NON-NLS-1$
    public static final String Y_NAME = "y"; //$NON-NLS-1$
    public static final String MIN_NAME = "min"; //$NON-NLS-1$
    public static final String MAX_NAME = "max"; //$NON-NLS-1$
    public static final String START_NAME = "start"; //$NON-NLS-1$
    public static final String END_NAME = "end"; //$NON-NLS-1$
    public static final String INITIAL_GUESSES_NAME = "initial guesses"; //$NON-NLS-1$
    public static final String LOCKED_GUESSES_NAME = "locked guesses"; //$NON-NLS-1$
    public static final String WEIGHTS_NAME = "weights"; //$NON-NLS-1$
    public static final String SIGMA_NAME = "sigma"; //$NON-NLS-1$
    public static final String FIT_CURVE_NAME = "fit curve"; //$NON-NLS-1$
    public static final String RESULT_NAME = "result"; //$NON-NLS-1$
    public static final String ERROR_NAME = "error"; //$NON-NLS-1$
    public static final String DATA_MIN_NAME = "data min"; //$NON-NLS-1$
    public static final String DATA_START_NAME = "data start"; //$NON-NLS-1$
    public static final String DATA_MAX_NAME = "data max"; //$NON-NLS-1$
    public static final String DATA_END_NAME = "data end"; //$NON-NLS-1$
    public static final String ERROR_MIN_NAME = "error min"; //$NON-NLS-1$
    public static final String ERROR_START_NAME = "error start"; //$NON-NLS-1$
    public static final String RESULT_MIN_NAME = "result min"; //$NON-NLS-1$
    public static final String RESULT_START_NAME = "result start"; //$NON-NLS-1$
    public static final String FIT_CURVE_MIN_NAME = "fit curve min"; //$NON-NLS-1$
    public static final String FIT_CURVE_START_NAME = "fit curve start"; //$NON-NLS-1$

    public static final String CHI_SQUARE = "X²"; //$NON-NLS-1$

    public static final String Y_RESULT_IDENTIFIER = "Int"; //$NON-NLS-1$

    // Suffixes for some results
    public static final String ERROR_SUFFIX = "_Error";
    public static final String STANDARD_DEVIATION_SUFFIX = "_StdDev";
    public static final String MIN_BOUND_SUFFIX = "_qMin";
    public static final String MAX_BOUND_SUFFIX = "_qMax";
    public static final String EXPERIENCE_SUFFIX = "_Experience";
    public static final String THEORIC_SUFFIX = "_Theoric";

    // Fit curve name parts
    public static final String FIT_CURVE_PREFIX = "[";
    public static final String FIT_CURVE_SUFFIX = "]";
    public static final String FIT_CURVE_SEPARATOR = "/";
    public static final String FIT_CURVE_MACRO_BEGIN = "(";
    public static final String FIT_CURVE_MACRO_END = ")";

    // Invalid values in fitted data
    public static final double FITTED_DATA_INVALID_VALUE = Double.NaN;
    // Invalid value in standard deviation
    public static final double STD_DEV_INVALID_VALUE = 1 / 0d;

    // CA Sample fit names' utilities
    /**
     * The String identifying a fit of type HPLC
     */
    public static final String CA_SAMPLE_FIT_TYPE = "HPLC";
    /**
     * The String delimiting at the beginning the fit image name for a CA Sample
     */
    public static final String CA_SAMPLE_FIT_IMAGE_PREFIX = "{";
    /**
     * The String delimiting at the end the fit image name for a CA Sample
     */
    public static final String CA_SAMPLE_FIT_IMAGE_SUFFIX = "}";
    /**
     * The String between two fit image names for a CA Sample spectrum when the
     * spectrum is the result of a fit type subtraction
     */
    public static final String CA_SAMPLE_FIT_SUBSTRACT_SEPARATOR = "-";
    /**
     * The separator between protocol, name, key, etc. in a fit name for CA
     * Sample fit type
     */
    public static final String CA_SAMPLE_FIT_SEPARATOR = "_";

    /**
     * Checks if an {@link AbstractMacro} is a valid axis calculation Macro.
     * <p>
     * Only valid Macro can be used by {@link FitMaker} to compute a fit.<br />
     * The corresponding Java code expects some parameters to be in specific
     * order, to have specific descriptions and types.
     * </p>
     * 
     * @param axisMacro The {@link AbstractMacro} to test
     * @return A boolean. <code>true</code> if the {@link AbstractMacro} is a
     *         valid axis calculation Macro, <code>false</code> otherwise.
     */
    public static boolean isValidAxisMacro(AbstractMacro axisMacro) {
        // The axis macro needs exactly one single float-spectrum parameter and exactly one single
        // float-spectrum result. Descriptions are not checked.
        boolean valid;
        if (axisMacro == null) {
            valid = false;
        } else {
            // Exactly one parameter and one result
            boolean paramOk = false;
            if ((axisMacro.getParameters() != null) && (axisMacro.getParameters().length == 1)
                    && (axisMacro.getParameters()[0] instanceof MacroInteractableSingle<?>)) {
                switch (axisMacro.getParameters()[0].getExpectedElementType()) {
                    case SPECTRUM_FLOAT:
                        paramOk = true;
                        break;
                    default:
                        paramOk = false;
                        break;
                }
                if (paramOk) {
                    if ((axisMacro.getResults() != null) && (axisMacro.getResults().length == 1)
                            && (axisMacro.getResults()[0] instanceof MacroInteractableSingle<?>)) {
                        switch (axisMacro.getResults()[0].getExpectedElementType()) {
                            case SPECTRUM_FLOAT:
                                valid = true;
                                break;
                            default:
                                valid = false;
                                break;
                        }
                    } else {
                        valid = false;
                    }
                } else {
                    valid = false;
                }
            } else {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Checks if a given {@link AbstractMacro} is a valid fit Macro.
     * <p>
     * Only valid Macro can be used by {@link FitMaker} to compute a fit.<br />
     * The corresponding Java code expects some parameters to be in specific
     * order, to have specific descriptions and types.
     * </p>
     * 
     * @param fitMacro The {@link AbstractMacro} to test
     * @return A boolean. <code>true</code> if the given {@link AbstractMacro}
     *         is a valid fit Macro, <code>false</code> otherwise.
     */
    public static boolean isValidFitMacro(AbstractMacro fitMacro) {
        boolean valid;
        if (fitMacro == null) {
            valid = false;
        } else {
            // At least 4 parameters and at most 7 parameters
            MacroInteractable<?>[] parameters = fitMacro.getParameters();
            boolean paramOk = true;
            if ((parameters != null) && (parameters.length >= 4) && (parameters.length <= 7)) {
                valid = true;
                boolean xOk = false, yOk = false, minOk = false, maxOk = false, guessOk = false, weightOk = false, constantGuessOk = false;
                String description;
                // Stops at the first parameter that fails. A non-single parameter or a null
                // description fails at once.
                for (MacroInteractable<?> parameter : parameters) {
                    if (!valid) {
                        break;
                    }
                    if (parameter instanceof MacroInteractableSingle<?>) {
                        description = parameter.getDescription();
                        if (description == null) {
                            valid = false;
                        } else {
                            description = description.trim();
                            switch (parameter.getExpectedElementType()) {
                                case SPECTRUM_FLOAT:
                                    // The first prefix that fits wins, in this order. Any float
                                    // spectrum whose description starts with "x" counts as x.
                                    if (description.startsWith(X_NAME)) {
                                        xOk = true;
                                    } else if (description.startsWith(Y_NAME)) {
                                        yOk = true;
                                    } else if (description.startsWith(INITIAL_GUESSES_NAME)) {
                                        guessOk = true;
                                    } else if (description.startsWith(WEIGHTS_NAME)) {
                                        weightOk = true;
                                    } else {
                                        description = null;
                                        valid = false;
                                    }
                                    break;
                                case SPECTRUM_INT:
                                    if (description.startsWith(LOCKED_GUESSES_NAME)) {
                                        constantGuessOk = true;
                                    }
                                    break;
                                case SCALAR_INT:
                                case SCALAR_FLOAT:
                                    // "min" and "start" are accepted as aliases, as are "max" and
                                    // "end". Both integer and float scalars qualify.
                                    if (description.startsWith(MIN_NAME) || description.startsWith(START_NAME)) {
                                        minOk = true;
                                    } else if (description.startsWith(MAX_NAME) || description.startsWith(END_NAME)) {
                                        maxOk = true;
                                    } else {
                                        description = null;
                                        valid = false;
                                    }
                                    break;
                                default:
                                    description = null;
                                    valid = false;
                                    break;
                            }
                        }
                    } else {
                        valid = false;
                    }
                }
                // x, y, min and max are mandatory whatever the parameter count.
                paramOk = valid && xOk && yOk && minOk && maxOk;
                if (paramOk) {
                    // The count decides which optional inputs must be present. 4 means none, 5
                    // means initial guesses or weights, 6 means both, and 7 means both plus locked
                    // guesses.
                    if (parameters.length == 5) {
                        paramOk = guessOk || weightOk;
                    } else if (parameters.length == 6) {
                        paramOk = guessOk && weightOk;
                    } else if (parameters.length == 7) {
                        paramOk = guessOk && weightOk && constantGuessOk;
                    }
                }
            } else {
                valid = false;
            }
            if (paramOk) {
                // At least 7 results
                MacroInteractable<?>[] results = fitMacro.getResults();
                // There are six named result kinds plus at least one fit parameter, so seven
                // results is the smallest valid set.
                if ((results != null) && (results.length >= 7)) {
                    boolean curveOk = false, errorOk = false, dataMinOk = false, dataMaxOk = false, errorMinOk = false, resultMinOk = false, fitParamOk = false;
                    String description;
                    for (MacroInteractable<?> result : results) {
                        if (!valid) {
                            break;
                        }
                        if (result instanceof MacroInteractableSingle<?>) {
                            description = result.getDescription();
                            if (description == null) {
                                valid = false;
                                break;
                            }
                            description = description.trim();
                            switch (result.getExpectedElementType()) {
                                case SPECTRUM_FLOAT:
                                    // The type keeps "result" apart from "result min". Only float
                                    // spectra can be the curve or the error, and only scalars can
                                    // be the bounds.
                                    if (description.startsWith(FIT_CURVE_NAME) || description.startsWith(RESULT_NAME)) {
                                        curveOk = true;
                                    } else if (description.startsWith(ERROR_NAME)) {
                                        errorOk = true;
                                    } else {
                                        description = null;
                                        valid = false;
                                    }
                                    break;
                                case SCALAR_INT:
                                case SCALAR_FLOAT:
                                    if (description.startsWith(DATA_MIN_NAME) || description.startsWith(DATA_START_NAME)) {
                                        dataMinOk = true;
                                    } else if (description.startsWith(DATA_MAX_NAME)
                                            || description.startsWith(DATA_END_NAME)) {
                                        dataMaxOk = true;
                                    } else if (description.startsWith(ERROR_MIN_NAME)
                                            || description.startsWith(ERROR_START_NAME)) {
                                        errorMinOk = true;
                                    } else if (description.startsWith(RESULT_MIN_NAME)
                                            || description.startsWith(RESULT_START_NAME)
                                            || description.startsWith(FIT_CURVE_MIN_NAME)
                                            || description.startsWith(FIT_CURVE_START_NAME)) {
                                        resultMinOk = true;
                                    } else {
                                        // Any scalar whose description is not one of the bound
                                        // names is treated as a fitted parameter.
                                        fitParamOk = true;
                                    }
                                    break;
                                default:
                                    valid = false;
                                    break;
                            }
                        } else if ((result instanceof MacroInteractableList<?>)
                                && ((result.getExpectedElementType() == MacroElementType.SCALAR_FLOAT) || (result
                                        .getExpectedElementType() == MacroElementType.SCALAR_INT))) {
                            fitParamOk = true;
                        } else {
                            valid = false;
                        }
                    }
                    valid = valid && curveOk && errorOk && dataMinOk && dataMaxOk && errorMinOk && resultMinOk
                            && fitParamOk;
                } else {
                    valid = false;
                }
            } else {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Returns whether the given {@link MacroInteractable} is the X parameter of
     * a fit
     * 
     * @param parameter The given {@link MacroInteractable}
     * @return A boolean value
     */
    public static boolean isXParameter(MacroInteractable<?> parameter) {
        // This uses matches(), so a description carrying "_StdDev" never counts as x.
        return (parameter instanceof MacroInteractableSingle<?>)
                && (parameter.getExpectedElementType() == MacroElementType.SPECTRUM_FLOAT)
                && matches(parameter.getDescription(), X_NAME);
    }

    /**
     * Returns whether the given {@link MacroInteractable} is a SCALAR parameter
     * of a fit
     * 
     * @param parameter The given {@link MacroInteractable}
     * @param parameterName The parameter name to check
     * @return A boolean value
     */
    public static boolean isFitScalarParameter(MacroInteractable<?> parameter, String parameterName) {
        // The name is compared as a prefix through matches(), with the same "_StdDev" rule. Both
        // integer and float scalars qualify.
        return (parameter instanceof MacroInteractableSingle<?>)
                && ((parameter.getExpectedElementType() == MacroElementType.SCALAR_FLOAT) || (parameter
                        .getExpectedElementType() == MacroElementType.SCALAR_INT))
                && matches(parameter.getDescription(), parameterName);
    }

    /**
     * Returns whether the given {@link MacroInteractable} is the Y parameter of
     * a fit
     * 
     * @param parameter The given {@link MacroInteractable}
     * @return A boolean value
     */
    public static boolean isYParameter(MacroInteractable<?> parameter) {
        return (parameter instanceof MacroInteractableSingle<?>)
                && (parameter.getExpectedElementType() == MacroElementType.SPECTRUM_FLOAT)
                && matches(parameter.getDescription(), Y_NAME);
    }

    /**
     * Returns whether the given {@link MacroInteractable} is the min parameter
     * of a fit
     * 
     * @param parameter The given {@link MacroInteractable}
     * @return A boolean value
     */
    public static boolean isMinParameter(MacroInteractable<?> parameter) {
        return (parameter instanceof MacroInteractableSingle<?>)
                && ((parameter.getExpectedElementType() == MacroElementType.SCALAR_INT) || (parameter
                        .getExpectedElementType() == MacroElementType.SCALAR_FLOAT))
                && matches(parameter.getDescription(), MIN_NAME, START_NAME);
    }

    /**
     * Returns whether the given {@link MacroInteractable} is the max parameter
     * of a fit
     * 
     * @param parameter The given {@link MacroInteractable}
     * @return A boolean value
     */
    public static boolean isMaxParameter(MacroInteractable<?> parameter) {
        return (parameter instanceof MacroInteractableSingle<?>)
                && ((parameter.getExpectedElementType() == MacroElementType.SCALAR_INT) || (parameter
                        .getExpectedElementType() == MacroElementType.SCALAR_FLOAT))
                && matches(parameter.getDescription(), MAX_NAME, END_NAME);
    }

    /**
     * Returns whether the given {@link MacroInteractable} is the guesses
     * parameter of a fit
     * 
     * @param parameter The given {@link MacroInteractable}
     * @return A boolean value
     */
    public static boolean isGuessParameter(MacroInteractable<?> parameter) {
        return (parameter instanceof MacroInteractableSingle<?>)
                && (parameter.getExpectedElementType() == MacroElementType.SPECTRUM_FLOAT)
                && matches(parameter.getDescription(), INITIAL_GUESSES_NAME);
    }

    /**
     * Returns whether the given {@link MacroInteractable} is the locked guesses
     * parameter of a fit
     * 
     * @param parameter The given {@link MacroInteractable}
     * @return A boolean value
     */
    public static boolean isLockedGuessParameter(MacroInteractable<?> parameter) {
        return (parameter instanceof MacroInteractableSingle<?>)
                && (parameter.getExpectedElementType() == MacroElementType.SPECTRUM_INT)
                && matches(parameter.getDescription(), LOCKED_GUESSES_NAME);
    }

    /**
     * Returns whether the given {@link MacroInteractable} is the weight
     * parameter of a fit
     * 
     * @param parameter The given {@link MacroInteractable}
     * @return A boolean value
     */
    public static boolean isWeightsParameter(MacroInteractable<?> parameter) {
        return (parameter instanceof MacroInteractableSingle<?>)
                && (parameter.getExpectedElementType() == MacroElementType.SPECTRUM_FLOAT)
                && matches(parameter.getDescription(), WEIGHTS_NAME);
    }

    /**
     * Returns whether the given {@link MacroInteractable} is the sigma
     * parameter of a fit
     * 
     * @param parameter The given {@link MacroInteractable}
     * @return A boolean value
     */
    public static boolean isSigmaParameter(MacroInteractable<?> parameter) {
        return (parameter instanceof MacroInteractableSingle<?>)
                && (parameter.getExpectedElementType() == MacroElementType.SPECTRUM_FLOAT)
                && matches(parameter.getDescription(), SIGMA_NAME);
    }

    /**
     * Returns whether the given description begins by one of the given names
     * Furthermore, error and standard deviation cases must be handled
     * separately. Otherwise, a result named "error" would match "error_StdDev"
     * 
     * @param description The given description
     * @param namesToCheck The names to check
     * @return A boolean value
     */
    public static boolean matches(String description, String... namesToCheck) {
        boolean matches = false;
        // A null description, or a null or empty list of names, gives false. Null names inside the
        // list are skipped.
        if ((description != null) && (namesToCheck != null) && (namesToCheck.length > 0)) {
            // Only leading and trailing blanks are ignored. Matching is a case-sensitive prefix
            // test.
            description = description.trim();
            for (String name : namesToCheck) {
                if ((name != null) && description.startsWith(name)) {
                    // The prefix test alone is not enough: both sides must contain "_StdDev", or
                    // neither may. So the name "error" does not match the description
                    // "error_StdDev", and "error_StdDev" still matches "error_StdDev 1".
                    if ((description.contains(STANDARD_DEVIATION_SUFFIX) && name.contains(STANDARD_DEVIATION_SUFFIX))
                            || (!description.contains(STANDARD_DEVIATION_SUFFIX) && !name
                                    .contains(STANDARD_DEVIATION_SUFFIX))) {
                        matches = true;
                        break;
                    }
                }
            }
        }
        return matches;
    }

    /**
     * Returns the X parameter from a fit Macro.
     * 
     * @param macro The Macro from which to extract the X parameter.
     * @return A {@link MacroInteractableSingle}.
     */
    public static MacroInteractableSingle<DoubleSpectrumMacroElement> getXParameter(AbstractMacro macro) {
        // The first matching parameter is returned, or null when there is none or the macro has no
        // parameters.
        MacroInteractableSingle<DoubleSpectrumMacroElement> result = null;
        if ((macro != null) && (macro.getParameters() != null)) {
            for (MacroInteractable<?> parameter : macro.getParameters()) {
                if (FitUtils.isXParameter(parameter)) {
                    @SuppressWarnings("unchecked")
                    MacroInteractableSingle<DoubleSpectrumMacroElement> mis = (MacroInteractableSingle<DoubleSpectrumMacroElement>) parameter;
                    result = mis;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Fills a {@link MacroInteractableSingle} with a new
     * {@link DoubleSpectrumMacroElement}
     * 
     * @param toFill The {@link MacroInteractableSingle} to fill
     * @param name The inner element name
     * @param data The inner data
     */
    public static void fillDoubleSpectrumMacroElement(MacroInteractableSingle<DoubleSpectrumMacroElement> toFill,
            String name, double[] data) {
        DoubleSpectrumMacroElement spectrum = new DoubleSpectrumMacroElement();
        spectrum.setName(name);
        spectrum.setValue(data);
        try {
            toFill.setValue(spectrum);
        } catch (MacroCompatibilityException e) {
            // A compatibility failure is only printed, and the caller is not told that the value
            // was not set.
            e.printStackTrace();
        }
    }

    /**
     * Returns the Y parameter from a fit Macro.
     * 
     * @param macro The Macro from which to extract the Y parameter.
     * @return A {@link MacroInteractableSingle}.
     */
    public static MacroInteractableSingle<DoubleSpectrumMacroElement> getYParameter(AbstractMacro macro) {
        MacroInteractableSingle<DoubleSpectrumMacroElement> result = null;
        if ((macro != null) && (macro.getParameters() != null)) {
            for (MacroInteractable<?> parameter : macro.getParameters()) {
                if (FitUtils.isYParameter(parameter)) {
                    @SuppressWarnings("unchecked")
                    MacroInteractableSingle<DoubleSpectrumMacroElement> mis = (MacroInteractableSingle<DoubleSpectrumMacroElement>) parameter;
                    result = mis;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the min parameter from a fit Macro
     * 
     * @param macro The Macro from which to extract the min parameter.
     * @return A {@link MacroInteractableSingle}.
     */
    public static MacroInteractableSingle<?> getMinParameter(AbstractMacro macro) {
        MacroInteractableSingle<?> result = null;
        if ((macro != null) && (macro.getParameters() != null)) {
            for (MacroInteractable<?> parameter : macro.getParameters()) {
                if (isMinParameter(parameter)) {
                    result = (MacroInteractableSingle<?>) parameter;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Fill a min or a max
     * 
     * @param macro The {@link AbstractMacro}
     * @param toFill A {@link MacroInteractableSingle} to fill.
     * @param name The min or max name.
     * @param incorrectParameterError The error to use
     * @param index The min or max index.
     * @param referenceData The reference data
     * @param xNameToUse The x name currently used
     * @throws FitException If something went wrong
     */
    @SuppressWarnings("unchecked")
    public static void fillMinOrMax(AbstractMacro macro, MacroInteractableSingle<?> toFill, String name,
            String incorrectParameterError, Long index, double[] referenceData, String xNameToUse) throws FitException {
        // With a null target, a null or empty name, or null reference data, the method returns
        // without doing anything and without throwing.
        if ((toFill != null) && (name != null) && !name.isEmpty() && (referenceData != null)) {
            // The index must be within [0, referenceData.length). A null index also throws.
            if ((index == null) || (index.intValue() < 0) || (index.intValue() >= referenceData.length)) {
                throw new FitException(incorrectParameterError, macro.getMacro(), xNameToUse);
            }
            // An integer target receives the index itself, while a float target receives the
            // reference value at that index. For reference data {0.5, 1.0, 1.5} and index 2, these
            // are 2 and 1.5.
            if (toFill.getExpectedElementType() == MacroElementType.SCALAR_INT) {
                MacroInteractableSingle<LongScalarMacroElement> adapted = (MacroInteractableSingle<LongScalarMacroElement>) toFill;
                LongScalarMacroElement lsme = new LongScalarMacroElement();
                lsme.setName(name);
                lsme.setValue(index);
                try {
                    adapted.setValue(lsme);
                } catch (MacroCompatibilityException e) {
                    // The compatibility failure is kept as the cause, so the original message and
                    // trace survive.
                    throw new FitException(e.getMessage(), macro.getMacro(), xNameToUse, e);
                }
            } else {
                MacroInteractableSingle<DoubleScalarMacroElement> adapted = (MacroInteractableSingle<DoubleScalarMacroElement>) toFill;
                DoubleScalarMacroElement dsme = new DoubleScalarMacroElement();
                dsme.setName(name);
                dsme.setValue(Double.valueOf(referenceData[index.intValue()]));
                try {
                    adapted.setValue(dsme);
                } catch (MacroCompatibilityException e) {
                    throw new FitException(e.getMessage(), macro.getMacro(), xNameToUse, e);
                }
            }
        }
    }

    /**
     * Returns the max parameter from a fit Macro.
     * 
     * @param macro The Macro from which to extract the max parameter.
     * @return A {@link MacroInteractableSingle}.
     */
    public static MacroInteractableSingle<?> getMaxParameter(AbstractMacro macro) {
        MacroInteractableSingle<?> result = null;
        if ((macro != null) && (macro.getParameters() != null)) {
            for (MacroInteractable<?> parameter : macro.getParameters()) {
                if (isMaxParameter(parameter)) {
                    result = (MacroInteractableSingle<?>) parameter;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the guess parameter from a fit Macro.
     * 
     * @param macro The Macro from which to extract the guess parameter.
     * @return A {@link MacroInteractableSingle}.
     */
    public static MacroInteractableSingle<DoubleSpectrumMacroElement> getGuessParameter(AbstractMacro macro) {
        MacroInteractableSingle<DoubleSpectrumMacroElement> result = null;
        if ((macro != null) && (macro.getParameters() != null)) {
            for (MacroInteractable<?> parameter : macro.getParameters()) {
                if (isGuessParameter(parameter)) {
                    @SuppressWarnings("unchecked")
                    MacroInteractableSingle<DoubleSpectrumMacroElement> mis = (MacroInteractableSingle<DoubleSpectrumMacroElement>) parameter;
                    result = mis;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the locked guess parameter from a fit Macro.
     * 
     * @param macro The Macro from which to extract the locked guess parameter.
     * @return A {@link MacroInteractableSingle}.
     */
    public static MacroInteractableSingle<LongSpectrumMacroElement> getLockedGuessParameter(AbstractMacro macro) {
        MacroInteractableSingle<LongSpectrumMacroElement> result = null;
        if ((macro != null) && (macro.getParameters() != null)) {
            for (MacroInteractable<?> parameter : macro.getParameters()) {
                if (isLockedGuessParameter(parameter)) {
                    @SuppressWarnings("unchecked")
                    MacroInteractableSingle<LongSpectrumMacroElement> mis = (MacroInteractableSingle<LongSpectrumMacroElement>) parameter;
                    result = mis;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the weight parameter from a fit Macro.
     * 
     * @param macro The Macro from which to extract the weight parameter.
     * @return A {@link MacroInteractableSingle}.
     */
    public static MacroInteractableSingle<DoubleSpectrumMacroElement> getWeightsParameter(AbstractMacro macro) {
        MacroInteractableSingle<DoubleSpectrumMacroElement> result = null;
        if ((macro != null) && (macro.getParameters() != null)) {
            for (MacroInteractable<?> parameter : macro.getParameters()) {
                if (isWeightsParameter(parameter)) {
                    @SuppressWarnings("unchecked")
                    MacroInteractableSingle<DoubleSpectrumMacroElement> mis = (MacroInteractableSingle<DoubleSpectrumMacroElement>) parameter;
                    result = mis;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Computes weights from errors. <br/>
     * <em>weight<sub>i</sub> = 1 / error<sub>i</sub><sup>2</sup></em>
     * 
     * @param errors The errors.
     * @return A <code>double[]</code>.
     */
    public static double[] computeWeights(double[] errors) {
        double[] weights;
        if (errors == null) {
            // A null input gives null, and an empty input gives an empty array. The output always
            // has the input's length.
            weights = null;
        } else {
            weights = new double[errors.length];
            double weight;
            int index = 0;
            for (double error : errors) {
                // A NaN error keeps NaN as its weight, at the same index.
                if (Double.isNaN(error)) {
                    weight = Double.NaN;
                } else {
                    // The weight is 1 / error². An error of 2 gives 0.25, an error of -2 gives
                    // 0.25 as well, and an infinite error gives 0.
                    weight = 1 / (error * error);
                }
                // An error of 0 gives 1/0 = Infinity, which is capped to Double.MAX_VALUE so that
                // weights stay finite.
                if (Double.isInfinite(weight)) {
                    weight = Double.MAX_VALUE;
                }
                weights[index++] = weight;
            }
        }
        return weights;
    }

    /**
     * Refactor guesses, by removing guesses for locked indexes
     * 
     * @param toRefactor The guesses to refactor
     * @param isLocked Whether guesses are locked or not
     * @return The refactored guesses
     */
    public static double[] refactorGuesses(double[] toRefactor, boolean[] isLocked) {
        double[] result;
        if (toRefactor == null) {
            result = null;
        } else if ((isLocked == null) || (isLocked.length != toRefactor.length)) {
            // When the lock flags are missing or have a different length, nothing is removed. The
            // same array instance is returned.
            result = toRefactor;
        } else {
            int oldLength = toRefactor.length;
            int newGuessesSize = 0;
            double[] tempArray = new double[oldLength];
            for (int i = 0; i < oldLength; i++) {
                if (!isLocked[i]) {
                    // Unlocked values are packed to the front in their original order. For
                    // example, {1, 2, 3} with locks {false, true, false} gives {1, 3}.
                    tempArray[newGuessesSize++] = toRefactor[i];
                }
            }
            if (newGuessesSize > 0) {
                result = new double[newGuessesSize];
                System.arraycopy(tempArray, 0, result, 0, newGuessesSize);
            } else {
                // If every guess is locked, the full original array comes back rather than an
                // empty one.
                result = toRefactor;
            }
        }
        return result;
    }

    /**
     * Finds the Macro result that represents the min of the fitted data
     * 
     * @param macro The {@link AbstractMacro} to explore
     * @return A {@link MacroInteractableSingle}
     */
    public static MacroInteractableSingle<?> getMinDataResult(AbstractMacro macro) {
        // The first scalar whose description starts with "data min" or "data start" is returned.
        // The scan stops as soon as one is found.
        MacroInteractableSingle<?> result = null;
        boolean found;
        if ((macro != null) && (macro.getResults() != null)) {
            found = false;
            for (MacroInteractable<?> currentResult : macro.getResults()) {
                if (currentResult instanceof MacroInteractableSingle<?>) {
                    switch (currentResult.getExpectedElementType()) {
                        case SCALAR_INT:
                        case SCALAR_FLOAT:
                            if (matches(currentResult.getDescription(), DATA_MIN_NAME, DATA_START_NAME)) {
                                result = (MacroInteractableSingle<?>) currentResult;
                                found = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Finds the Macro result that represents the max of the fitted data
     * 
     * @param macro The {@link AbstractMacro} to explore
     * @return A {@link MacroInteractableSingle}
     */
    public static MacroInteractableSingle<?> getMaxDataResult(AbstractMacro macro) {
        MacroInteractableSingle<?> result = null;
        boolean found;
        if ((macro != null) && (macro.getResults() != null)) {
            found = false;
            for (MacroInteractable<?> currentResult : macro.getResults()) {
                if (currentResult instanceof MacroInteractableSingle<?>) {
                    switch (currentResult.getExpectedElementType()) {
                        case SCALAR_INT:
                        case SCALAR_FLOAT:
                            if (matches(currentResult.getDescription(), DATA_MAX_NAME, DATA_END_NAME)) {
                                result = (MacroInteractableSingle<?>) currentResult;
                                found = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Finds the Macro result that represents the min of the error curve
     * 
     * @param macro The {@link AbstractMacro} to explore
     * @return A {@link MacroInteractableSingle}
     */
    public static MacroInteractableSingle<?> getMinErrorResult(AbstractMacro macro) {
        MacroInteractableSingle<?> result = null;
        boolean found;
        if ((macro != null) && (macro.getResults() != null)) {
            found = false;
            for (MacroInteractable<?> currentResult : macro.getResults()) {
                if (currentResult instanceof MacroInteractableSingle<?>) {
                    switch (currentResult.getExpectedElementType()) {
                        case SCALAR_INT:
                        case SCALAR_FLOAT:
                            if (matches(currentResult.getDescription(), ERROR_MIN_NAME, ERROR_START_NAME)) {
                                result = (MacroInteractableSingle<?>) currentResult;
                                found = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Finds the Macro result that represents the min of the fit curve
     * 
     * @param macro The {@link AbstractMacro} to explore
     * @return A {@link MacroInteractableSingle}
     */
    public static MacroInteractableSingle<?> getMinFitCurveResult(AbstractMacro macro) {
        MacroInteractableSingle<?> result = null;
        boolean found;
        if ((macro != null) && (macro.getResults() != null)) {
            found = false;
            for (MacroInteractable<?> currentResult : macro.getResults()) {
                if (currentResult instanceof MacroInteractableSingle<?>) {
                    switch (currentResult.getExpectedElementType()) {
                        case SCALAR_INT:
                        case SCALAR_FLOAT:
                            if (matches(currentResult.getDescription(), RESULT_MIN_NAME, RESULT_START_NAME,
                                    FIT_CURVE_MIN_NAME, FIT_CURVE_START_NAME)) {
                                result = (MacroInteractableSingle<?>) currentResult;
                                found = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Finds the Macro result that represents the error curve
     * 
     * @param macro The {@link AbstractMacro} to explore
     * @return A {@link MacroInteractableSingle}
     */
    @SuppressWarnings("unchecked")
    public static MacroInteractableSingle<DoubleSpectrumMacroElement> getErrorResult(AbstractMacro macro) {
        MacroInteractableSingle<DoubleSpectrumMacroElement> result = null;
        boolean found;
        if ((macro != null) && (macro.getResults() != null)) {
            found = false;
            for (MacroInteractable<?> currentResult : macro.getResults()) {
                if (currentResult instanceof MacroInteractableSingle<?>) {
                    switch (currentResult.getExpectedElementType()) {
                        case SPECTRUM_FLOAT:
                            // Only float spectra are checked. This keeps "error" apart from the
                            // scalar "error min".
                            if (matches(currentResult.getDescription(), ERROR_NAME)) {
                                result = (MacroInteractableSingle<DoubleSpectrumMacroElement>) currentResult;
                                found = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Finds the Macro result that represents the fit curve
     * 
     * @param macro The {@link AbstractMacro} to explore
     * @return A {@link MacroInteractableSingle}
     */
    @SuppressWarnings("unchecked")
    public static MacroInteractableSingle<DoubleSpectrumMacroElement> getFitCurveResult(AbstractMacro macro) {
        MacroInteractableSingle<DoubleSpectrumMacroElement> result = null;
        boolean found;
        if ((macro != null) && (macro.getResults() != null)) {
            found = false;
            for (MacroInteractable<?> currentResult : macro.getResults()) {
                if (currentResult instanceof MacroInteractableSingle<?>) {
                    switch (currentResult.getExpectedElementType()) {
                        case SPECTRUM_FLOAT:
                            // Either "fit curve" or "result" identifies the curve. A scalar like
                            // "result min" cannot match because only float spectra are checked.
                            if (matches(currentResult.getDescription(), FIT_CURVE_NAME, RESULT_NAME)) {
                                result = (MacroInteractableSingle<DoubleSpectrumMacroElement>) currentResult;
                                found = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the Macro Results that represent experimental parameters found
     * after a fit
     * 
     * @param macro The {@link AbstractMacro} to parse
     * @return A {@link MacroInteractable} array.
     */
    public static MacroInteractable<?>[] getFitParamResults(AbstractMacro macro) {
        MacroInteractable<?>[] result;
        if ((macro == null) || (macro.getResults() == null)) {
            result = null;
        } else {
            List<MacroInteractable<?>> resultList = new ArrayList<MacroInteractable<?>>();
            String description;
            for (MacroInteractable<?> currentResult : macro.getResults()) {
                if (currentResult instanceof MacroInteractableSingle<?>) {
                    switch (currentResult.getExpectedElementType()) {
                        case SCALAR_INT:
                        case SCALAR_FLOAT:
                            // Single scalars without a description are left out.
                            if (currentResult.getDescription() != null) {
                                description = currentResult.getDescription().trim();
                                // indexOf(...) != 0 means "does not start with". Scalars named
                                // like the data, error or curve bounds are excluded, and every
                                // other scalar is kept.
                                if ((description.indexOf(DATA_MIN_NAME) != 0)
                                        && (description.indexOf(DATA_START_NAME) != 0)
                                        && (description.indexOf(DATA_MAX_NAME) != 0)
                                        && (description.indexOf(DATA_END_NAME) != 0)
                                        && (description.indexOf(ERROR_MIN_NAME) != 0)
                                        && (description.indexOf(ERROR_START_NAME) != 0)
                                        && (description.indexOf(RESULT_MIN_NAME) != 0)
                                        && (description.indexOf(RESULT_START_NAME) != 0)
                                        && (description.indexOf(FIT_CURVE_MIN_NAME) != 0)
                                        && (description.indexOf(FIT_CURVE_START_NAME) != 0)) {
                                    resultList.add(currentResult);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else if ((currentResult instanceof MacroInteractableList<?>)
                        && ((currentResult.getExpectedElementType() == MacroElementType.SCALAR_FLOAT) || (currentResult
                                .getExpectedElementType() == MacroElementType.SCALAR_INT))) {
                    // Lists of scalars are kept whatever their description.
                    resultList.add(currentResult);
                }
            }
            // Returns an empty array, not null, when the macro has results but none of them are
            // fit parameters.
            result = resultList.toArray(new MacroInteractable[resultList.size()]);
            resultList.clear();
        }
        return result;
    }

    /**
     * Returns the chi square from a given {@link AbstractMacro}. Always returns
     * <code>null</code>.
     * 
     * @param macro The {@link AbstractMacro}
     * @return A {@link MacroInteractable}
     */
    public static MacroInteractable<?> getChiSquareResult(AbstractMacro macro) {
        return null;
    }

    /**
     * Returns the result value matching the result with the given
     * parameterName, when found in an {@link AbstractMacro} instance
     * 
     * @param macro The {@link AbstractMacro} to parse
     * @param parameterName The result name
     * @return A {@link Number}
     */
    public static Number getResultValue(AbstractMacro macro, String parameterName) {
        Number result = null;
        if ((macro != null) && (macro.getResults() != null)) {
            for (MacroInteractable<?> currentResult : macro.getResults()) {
                // There is no break here, so when several results match, the last one found wins.
                // A non-numeric or missing value leaves the previous value in place.
                if (isFitScalarParameter(currentResult, parameterName)) {
                    IMacroElement<?> element = ((MacroInteractableSingle<?>) currentResult).getValue();
                    if (element != null) {
                        Object rawValue = element.getValue();
                        if (rawValue instanceof Number) {
                            result = (Number) rawValue;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the simple fit macro name from an {@link AbstractMacro}
     * 
     * @param macro The {@link AbstractMacro}
     * @return a {@link String}
     */
    public static String getMacroSimpleName(AbstractMacro macro) {
        // A null macro gives the empty string.
        String result = ""; //$NON-NLS-1$
        if (macro != null) {
            try {
                File file = new File(macro.getMacro());
                result = file.getName();
                // The name is cut at the last ".txt" wherever it occurs. So "fit.txt" gives "fit",
                // and "fit.txt.bak" also gives "fit".
                int extensionIndex = result.lastIndexOf(".txt"); //$NON-NLS-1$
                if (extensionIndex > -1) {
                    result = result.substring(0, extensionIndex);
                }
            } catch (Exception e) {
                // When the path cannot be turned into a File, for example when getMacro() is null,
                // the raw value is returned, which may be null.
                result = macro.getMacro();
            }
        }
        return result;
    }

    /**
     * Returns an int array representing the index of the parameter named
     * resultName. The first integer will represent the index of the
     * {@link MacroInteractable} corresponding part in the array of
     * {@link MacroInteractable}, from {@link AbstractMacro#getResults()}.<br />
     * If the corresponding {@link MacroInteractable} is a
     * {@link MacroInteractableList}, a second integer representing the index of
     * the parameter named resultName in the list of results, from
     * {@link MacroInteractableList#getValue()}. For instance, if
     * {@link AbstractMacro#getResults()} is {result[0] =
     * {@link MacroInteractableList}(...), {@link MacroInteractableList}(...),
     * ...} with {@link MacroInteractableList#getValue()} = paramList = {elt[0]
     * = {@link IMacroElement}(...), elt[1] = {@link IMacroElement}("parameter
     * name 1"), elt[2] = {@link IMacroElement}(...), ...}, resultName =
     * "parameter name 1" will give the array {0, 1}
     * 
     * @param macro The {@link AbstractMacro} to explore
     * @param resultName The parameter name to search for
     * @return An int array that represents the index of the {@link IMacroElement} of interest.
     */
    public static int[] getFitResultIdentifier(AbstractMacro macro, String resultName) {
        int[] resultIdentifier = null;
        if ((macro != null) && (resultName != null)) {
            MacroInteractable<?>[] results = macro.getResults();
            if (results != null) {
                int index = 0;
                for (MacroInteractable<?> result : results) {
                    if (result instanceof MacroInteractableSingle<?>) {
                        MacroInteractableSingle<?> mis = (MacroInteractableSingle<?>) result;
                        // Singles are matched on the element's name, not on the description that
                        // the other lookups use.
                        if ((mis.getValue() != null) && resultName.equals(mis.getValue().getName())) {
                            resultIdentifier = new int[] { index };
                            break;
                        }
                    } else if (result instanceof MacroInteractableList<?>) {
                        MacroInteractableList<?> mil = (MacroInteractableList<?>) result;
                        List<? extends IMacroElement<?>> elements = mil.getValue();
                        if (elements != null) {
                            int subIndex = 0;
                            for (IMacroElement<?> element : elements) {
                                if ((element != null) && resultName.equals(element.getName())) {
                                    resultIdentifier = new int[] { index, subIndex };
                                    break;
                                }
                                subIndex++;
                            }
                        }
                    }
                    // The counter advances for every result, whatever its type, so the first
                    // number is always the position in getResults().
                    index++;
                }
            }
        }
        return resultIdentifier;
    }

    /**
     * Returns a {@link Map} containing fit parameter result names as keys and
     * their values as values
     * 
     * @param macro The AbstractMacro
     * @return A {@link Map}
     */
    public static Map<String, Object> getParametersForMacro(AbstractMacro macro) {
        // This never returns null. A macro without fit parameters gives an empty map.
        Map<String, Object> parameters = new HashMap<String, Object>();
        MacroInteractable<?>[] results = getFitParamResults(macro);
        if ((results != null) && (results.length > 0)) {
            for (MacroInteractable<?> result : results) {
                if (result instanceof MacroInteractableSingle<?>) {
                    MacroInteractableSingle<?> single = (MacroInteractableSingle<?>) result;
                    updateMap(single.getValue(), parameters);
                } else if (result instanceof MacroInteractableList<?>) {
                    MacroInteractableList<?> list = (MacroInteractableList<?>) result;
                    Collection<? extends DefaultMacroElement<?>> elements = list.getValue();
                    if (elements != null) {
                        for (DefaultMacroElement<?> element : elements) {
                            updateMap(element, parameters);
                        }
                    }
                }
            }
        }
        return parameters;
    }

    /**
     * Puts the element's name and value in the map, when both are not
     * <code>null</code>
     * 
     * @param element The {@link DefaultMacroElement} object
     * @param dataMap The map containing data
     */
    protected static void updateMap(DefaultMacroElement<?> element, Map<String, Object> dataMap) {
        if ((dataMap != null) && (element != null) && (element.getName() != null) && (element.getValue() != null)) {
            // Elements sharing a name overwrite each other, and the last one put wins. Null names
            // or null values are skipped.
            dataMap.put(element.getName(), element.getValue());
        }
    }

    /**
     * Returns a new {a, b} array, or null for null or unequal-length inputs.
     */
    public static double[] linearFit(double[] x, double[] y) {
        return linearFit(x, y, null, true);
    }

    /**
     * Perform a least squares linear fit <em>y = a.x + b</em>.
     * 
     * @param x The x abscissa
     * @param y The y data
     * @param resultToFill An array in which to put a and b, if its length is at
     *            least 2
     * @param fromStart Whether a and b go at the beginning or at the end of
     *            resultToFill
     * @return A <code>double[]</code> that contains computed a and b factors.
     */
    public static double[] linearFit(double[] x, double[] y, double[] resultToFill, boolean fromStart) {
        double[] result;
        // Null inputs or unequal lengths give null, even when a buffer was passed.
        if ((x == null) || (y == null) || (x.length != y.length)) {
            result = null;
        } else {
            result = resultToFill;
            double a = Double.NaN, b = Double.NaN;
            // Empty arrays give n = 0, so a is 0/0 = NaN and b is NaN too. If all x are equal, the
            // denominator is 0 and a is infinite or NaN.
            int n = x.length;
            double sx = 0, sy = 0, sxy = 0, sx2 = 0;
            for (int i = 0; i < n; i++) {
                sx += x[i];
                sy += y[i];
                sxy += x[i] * y[i];
                sx2 += CalculationTools.square(x[i]);
            }
            // This is the closed-form least squares solution. Example: x = {0, 1, 2} and y = {1,
            // 3, 5} give n = 3, sx = 3, sy = 9, sxy = 13 and sx2 = 5. So a = (39 - 27) / (15 - 9)
            // = 2 and b = (9 - 2 * 3) / 3 = 1.
            a = (n * sxy - (sx * sy)) / ((n * sx2) - CalculationTools.square(sx));
            b = (sy - (a * sx)) / n;
            // A null buffer, or one shorter than 2, is replaced by a new {a, b} array. Otherwise
            // the caller's array is written in place and returned as the same instance.
            if ((result == null) || (result.length <= 1)) {
                result = new double[] { a, b };
            } else if (fromStart) {
                result[0] = a;
                result[1] = b;
            } else {
                // With fromStart false, a and b take the last two slots. For a buffer of length 4
                // these are indexes 2 and 3.
                result[result.length - 2] = a;
                result[result.length - 1] = b;
            }
        }
        return result;
    }

}
