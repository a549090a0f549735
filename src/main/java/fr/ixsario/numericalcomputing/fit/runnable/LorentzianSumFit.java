/*
 * Fits a sum of a variable number of Lorentzians, where that count is the dynamic number the base
 * class exposes to users. The count is held by the LorentzianSumFunction, and the function
 * converts between the count and the guess-array length. Changing the count rebuilds the function
 * without locks and regenerates the result slots. Guesses become mandatory once more than one
 * Lorentzian is used.
 */
package fr.ixsario.numericalcomputing.fit.runnable;

import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.fit.function.LorentzianSumFunction;

import java.util.HashMap;
import java.util.Map;

public class LorentzianSumFit extends ALockableCommonsMathFit<LorentzianSumFunction> {

    private static final String NAME = "LorentzianSum";
    private static final String SEPARATED_NAME = " Lorentzians Sum";
    private static final String SINGLE_NAME = "Lorentzian";


    @Override
    public String getGuessLengthName(MessageManager manager) {
        return manager.getMessage("ImPro.Fit.Lorentzian.Number");
    }

    @Override
    public int getDynamicNumber() {
        return getLorentzianNumber();
    }

    @Override
    public void setDynamicNumber(int number) {
        setLorentzianNumber(number);
    }

    @Override
    public int getGuessCountAccordingToDynamicNumber(int number) {
        return fitFunction.computeGuessLength(number);
    }

    @Override
    public int getDynamicNumberAccordingToGuessCount(int guessLength) {
        return fitFunction.computeLorentzianCount(guessLength);
    }

    public int getLorentzianNumber() {
        // Before the fit function exists, the count is reported as 1, matching the single
        // Lorentzian that generateFitFunction creates.
        return fitFunction == null ? 1 : fitFunction.getLorentzianCount();
    }

    public void setLorentzianNumber(int lorentzianNumber) {
        // Changing the count discards any locked values, and the result slots are rebuilt because
        // their number depends on the function's parameters.
        fitFunction.updateFunction(lorentzianNumber, null);
        results = generateResults();
    }

    @Override
    public boolean areInitialGuessesMandatory() {
        // Only a single-Lorentzian function can start without user guesses. A missing function
        // also demands them.
        return fitFunction == null || fitFunction.getLorentzianCount() != 1;
    }

    @Override
    public boolean allowLockedParameters() {
        return true;
    }

    @Override
    protected void updateFitFunction(double[] values, boolean[] isLocked) {
        // If the arrays are missing, differ in length, or do not match the expected guess length,
        // all locks are cleared instead of applied.
        if (values == null || isLocked == null || (values.length != isLocked.length)
                || (values.length != getGuessExpectedLenght())) {
            fitFunction.fillLockedValues(null);
        } else {
            // The map keys are guess indices. For values {1, 2, 3} with only index 1 locked, the
            // map is {1=2.0}, and the count is recomputed from length 3.
            Map<Integer, Double> lockedValuesMap = new HashMap<Integer, Double>();
            for (int i = 0, length = values.length; i < length; i++) {
                if (isLocked[i]) {
                    lockedValuesMap.put(Integer.valueOf(i), Double.valueOf(values[i]));
                }
            }
            fitFunction.updateFunction(fitFunction.countLorentzians(values.length),
                    lockedValuesMap);
        }
    }

    @Override
    protected boolean withStandardDeviationComputing() {
        return true;
    }

    @Override
    protected LorentzianSumFunction generateFitFunction() {
        return new LorentzianSumFunction(1);
    }

    @Override
    protected double[] guess() {
        return fitFunction.guess(observations.toList());
    }

    @Override
    protected String getRunnableName() {
        String name = NAME;
        // Until the first execution the generic name is shown. Afterwards a count of 3 gives "3
        // Lorentzians Sum" and a count of 1 gives "Lorentzian"; a count below 1 keeps
        // "LorentzianSum".
        if (executedOnce) {
            int nb = getLorentzianNumber();
            if (nb > 1) {
                name = new StringBuilder(Integer.toString(nb)).append(SEPARATED_NAME).toString();
            } else if (nb == 1) {
                name = SINGLE_NAME;
            }
        }
        return name;
    }

    @Override
    public LorentzianSumFit clone() {
        return (LorentzianSumFit) super.clone();
    }
}
