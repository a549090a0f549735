package fr.ixsario.numericalcomputing.fit.function;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.exception.NullArgumentException;

/**
 * A {@link CloneableParametricUnivariateFunction} that allows to lock some guesses<br />
 * Locked guesses are defined with their index and their values. They will not be taken in account
 * by the fit<br />
 * This function provides methods: {@link #rebuildGuessesNames()}, {@link #getValue(int, double...)}
 * ...
 */
public abstract class AbstractLockableFunction implements CloneableParametricUnivariateFunction {

    protected static final double STD_DEV_VALUE_FOR_LOCKED_GUESSES = 0d;

    /** its default value is {@value} */
    public static final double GUESS_DEFAULT_INITIAL_VALUE = 1d;
    /** its default value is Double.NaN */
    public static final double GUESS_DEFAULT_INVALID_VALUE = Double.NaN;

    /**
     * The names of the guesses
     */
    protected String[] guessesNames;

    private String characterStringFunction;

    private String guessesFullName;

    private double[] lockedValues;

    private int[] lockedIndexes;

    private int offsetVal, offsetGrad, offsetStdDev;

    /**
     * The abstract builders run here, before subclass field initializers, so they see only default
     * values in subclass fields.
     */
    public AbstractLockableFunction() {
        rebuildGuessesNames();
        fillLockedValues(null);
        reinitOffset();
    }

    public abstract double valueNoLock(double x, double... param);

    public abstract double[] gradientNoLock(double x, double... param);

    /**
     * Builds the names of the guesses used to compute the fit
     * 
     * @return A <code>String[]</code>
     */
    protected abstract String[] buildInitialGuessesNames();

    /**
     * Builds a character string that will represent the fit function as you wish
     * 
     * @param guesses The parameters of the fit function
     * @return A {@link String}
     */
    protected abstract String buildCharacterStringFunction(String[] guesses);

    /**
     * Length of the array the fit works on: locked guesses are left out, e.g. 5 guesses with 2
     * locked give 3.
     */
    public int getExpectedParameterLength() {
        return getGuessLength() - getLockedValuesNb();
    }

    protected String buildGuessesFullName() {
        StringBuilder guessFullNameBuilder = new StringBuilder();
        for (String guess : guessesNames) {
            if (guessFullNameBuilder.length() > 0) {
                guessFullNameBuilder.append(',').append(' ');
            }
            guessFullNameBuilder.append(guess);
        }
        return guessFullNameBuilder.toString();
    }

    protected void validateParameters(double[] param) throws NullArgumentException,
            DimensionMismatchException {
        if (param == null) {
            throw new NullArgumentException();
        }
        if (param.length != getExpectedParameterLength()) {
            throw new DimensionMismatchException(param.length, getExpectedParameterLength());
        }
    }

    /**
     * Returns the value of a guess
     * 
     * @param guessIndex Index of the guess for which you want the value
     * @param param Guesses you will send to the fit
     * @return a <code>double</code>
     */
    public double getValue(int guessIndex, double... param) {
        // guessIndex counts every guess, while param holds only unlocked ones. offsetVal counts
        // the locks met so far, so indexes must be queried in increasing order after reinitOffset;
        // with index 1 locked, indexes 0, 1 and 2 read param[0], the lock and param[1].
        double val = Double.NaN;
        boolean foundLock = false;
        int i = 0;
        for (int lockIndex : lockedIndexes) {
            if (lockIndex == guessIndex) {
                foundLock = true;
                val = lockedValues[i];
                offsetVal++;
                break;
            }
            i++;
        }
        if (!foundLock) {
            val = param[guessIndex - offsetVal];
        }
        return val;
    }

    /**
     * Returns the standard deviation of a guess
     * 
     * @param stdDevIndex Index of the standard deviation for which you want the value
     * @param standardDeviations Standard deviations computed by the fit
     * @return a <code>double</code>
     */
    public double getStandardDeviation(int stdDevIndex, double... standardDeviations) {
        // Same offset rule as getValue, using offsetStdDev; locked guesses report a deviation of
        // 0.
        double val = Double.NaN;
        boolean foundLock = false;
        for (int lockIndex : lockedIndexes) {
            if (lockIndex == stdDevIndex) {
                foundLock = true;
                val = STD_DEV_VALUE_FOR_LOCKED_GUESSES;
                offsetStdDev++;
                break;
            }
        }
        if (!foundLock) {
            val = standardDeviations[stdDevIndex - offsetStdDev];
        }
        return val;
    }

    /**
     * Stores the gradient of a guess in the given array, unless the guess is locked
     * 
     * @param gradIndex Index of the guess
     * @param gradientsToFill The gradients array to fill
     * @param gradient The gradient value
     */
    protected void effectiveGradient(int gradIndex, double[] gradientsToFill, double gradient) {
        // Same offset rule, using offsetGrad; locked guesses leave the array untouched, so
        // gradientsToFill has one slot per unlocked guess.
        boolean foundLock = false;
        for (int lockIndex : lockedIndexes) {
            if (lockIndex == gradIndex) {
                foundLock = true;
                offsetGrad++;
                break;
            }
        }
        if (!foundLock) {
            gradientsToFill[gradIndex - offsetGrad] = gradient;
        }
    }

    /**
     * Builds the guesses names, the function character string and the guesses description string
     */
    protected void rebuildGuessesNames() {
        guessesNames = buildInitialGuessesNames();
        characterStringFunction = buildCharacterStringFunction(guessesNames);
        guessesFullName = buildGuessesFullName();
    }

    /**
     * Fill the fields {@link #lockedValues} and {@link #lockedIndexes} with
     * <code>lockedParametersValuesByIndexes</code>, which maps locked guess indexes to their values
     */
    public void fillLockedValues(Map<Integer, Double> lockedParametersValuesByIndexes) {

        // null means no locks. Offsets are not reset here.
        if (lockedParametersValuesByIndexes == null) {
            lockedValues = new double[0];
            lockedIndexes = new int[0];
        } else {
            int size = lockedParametersValuesByIndexes.size();
            lockedValues = new double[size];
            lockedIndexes = new int[size];
            int i = 0;
            for (Map.Entry<Integer, Double> entry : lockedParametersValuesByIndexes.entrySet()) {
                final int index = entry.getKey();
                // Negative keys are skipped; map keys cannot repeat, so each index is locked at
                // most once.
                if (index > -1) {
                    lockedValues[i] = entry.getValue();
                    lockedIndexes[i] = index;
                    i++;
                }
            }
            // drop unused slots left by ignored negative indexes
            if (i < size) {
                lockedValues = Arrays.copyOf(lockedValues, i);
                lockedIndexes = Arrays.copyOf(lockedIndexes, i);
            }
        }
    }

    /**
     * Returns null rather than an empty map when nothing is locked.
     */
    public Map<Integer, Double> computePreviousLockedParametersValuesByIndexes() {
        double[] lockedValues = this.lockedValues;
        int[] lockedIndexes = this.lockedIndexes;
        Map<Integer, Double> lockedParametersValuesByIndexes;
        if ((lockedValues != null) && (lockedIndexes != null)
                && (lockedValues.length == lockedIndexes.length) && lockedValues.length > 0) {

            lockedParametersValuesByIndexes = new HashMap<Integer, Double>();
            for (int i = 0; i < lockedValues.length; i++) {
                lockedParametersValuesByIndexes.put(Integer.valueOf(lockedIndexes[i]),
                        Double.valueOf(lockedValues[i]));
            }
        } else {
            lockedParametersValuesByIndexes = null;
        }
        return lockedParametersValuesByIndexes;
    }

    /**
     * Returns the index of a given guess name in current guesses
     * 
     * @param name The name for which you want the index
     * @return an <code>int</code>
     */
    protected int getGuessIndex(String name) {
        // Stays -1 when the name is absent or no names have been built.
        int index = -1;
        if (guessesNames != null) {
            int i = 0;
            for (String guess : guessesNames) {
                if (guess.equals(name)) {
                    index = i;
                    break;
                }
                i++;
            }
        }
        return index;
    }

    /**
     * Returns the default initial value for a given guess
     * 
     * @param guess The guess for which you want the default initial value
     * @return a <code>double</code>
     */
    public double getGuessInitialValue(String guess) {
        return guess == null ? Double.NaN : GUESS_DEFAULT_INITIAL_VALUE;
    }

    /**
     * Returns the guesses length
     * 
     * @return an <code>int</code>
     */
    protected int getGuessLength() {
        return guessesNames == null ? 0 : guessesNames.length;
    }

    /**
     * Returns the locked values count
     * 
     * @return an <code>int</code>
     */
    protected int getLockedValuesNb() {
        return lockedValues == null ? 0 : lockedValues.length;
    }

    public final String[] getGuessesNames() {
        return guessesNames;
    }

    public final String getFitFunctionAsString() {
        return characterStringFunction;
    }

    public final String getGuessesDescription() {
        return guessesFullName;
    }

    /**
     * Must run before each pass over the guesses, since getValue, getStandardDeviation and
     * effectiveGradient advance these offsets.
     */
    public final void reinitOffset() {
        this.offsetVal = 0;
        this.offsetStdDev = 0;
        this.offsetGrad = 0;
    }

    @Override
    public AbstractLockableFunction clone() {
        AbstractLockableFunction clone;
        try {
            // The copy shares guessesNames and keeps the current offsets; only the lock arrays are
            // replaced.
            clone = (AbstractLockableFunction) super.clone();
            // on clone ne fait pas strictement confiance aux valeurs lockées
            // (mais on utilise le formalisme prévu)
            clone.lockedIndexes = new int[0];
            clone.lockedValues = new double[0];
        } catch (CloneNotSupportedException e) {
            // Not expected, since the interface extends Cloneable; this fallback returns the same
            // instance, locks included.
            clone = this;
        }
        return clone;
    }

}
