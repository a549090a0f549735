/*
 * Fits a polynomial whose degree is the dynamic number the base class exposes to users. The
 * PolynomialFunction owns the degree and the lowest exponent, and it converts between degree and
 * guess-array length. Any change to the degree rebuilds the function without locks and regenerates
 * the result slots. Initial guesses are always required. Locked entries from the parameter arrays
 * are passed to the function by guess index.
 */
package fr.ixsario.numericalcomputing.fit.runnable;

import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.fit.function.PolynomialFunction;

import java.util.HashMap;
import java.util.Map;

public class PolynomialFit extends ALockableCommonsMathFit<PolynomialFunction> {

    protected static final String NAME = "Polynomial";

    public PolynomialFit() {
    }

    public PolynomialFit(int degree) {
        this();
        // setDegree dereferences fitFunction, so the function must already exist once this()
        // returns.
        setDegree(degree);
    }

    @Override
    protected MacroInteractable<?>[] generateParameters() {
        return generateParameters(true, true, true);
    }

    @Override
    public boolean areInitialGuessesMandatory() {
        return true;
    }

    @Override
    public boolean allowLockedParameters() {
        return true;
    }

    @Override
    public String getGuessLengthName(MessageManager manager) {
        return manager.getMessage("ImPro.Fit.Polynomial.Degree");
    }

    @Override
    protected PolynomialFunction generateFitFunction() {
        return new PolynomialFunction(1);
    }

    @Override
    protected boolean withStandardDeviationComputing() {
        return true;
    }

    @Override
    public int getGuessCountAccordingToDynamicNumber(int degree) {
        // The guess count depends on the current lowest exponent as well as on the requested
        // degree.
        return fitFunction.calculateLength(fitFunction.getNegativeDegreeStart(), degree);
    }

    @Override
    public int getDynamicNumberAccordingToGuessCount(int guessLength) {
        return fitFunction.calculateDegree(guessLength);
    }

    @Override
    public int getDynamicNumber() {
        return getDegree();
    }

    @Override
    public void setDynamicNumber(int number) {
        setDegree(number);
    }

    public int getDegree() {
        return fitFunction.getDegree();
    }

    public void setDegree(int degree) {
        // The current lowest exponent is kept, while any locked values are dropped.
        fitFunction.updateFunction(fitFunction.getNegativeDegreeStart(), degree, null);
        results = generateResults();
    }

    @Override
    public void updateFitFunction(double[] values, boolean[] isLocked) {
        // Missing or inconsistent arrays clear all locks rather than applying a partial set.
        if (values == null || isLocked == null || (values.length != isLocked.length)
                || (values.length != getGuessExpectedLenght())) {
            fitFunction.fillLockedValues(null);
        } else {
            // Only locked indices enter the map. The degree is recomputed from the guess length,
            // so the function's shape follows the arrays that were supplied.
            Map<Integer, Double> lockedValuesMap = new HashMap<Integer, Double>();
            for (int i = 0, length = values.length; i < length; i++) {
                if (isLocked[i]) {
                    lockedValuesMap.put(Integer.valueOf(i), Double.valueOf(values[i]));
                }
            }
            fitFunction.updateFunction(fitFunction.calculateDegree(values.length),
                    lockedValuesMap);
        }
    }

    @Override
    protected String getRunnableName() {
        String name;
        // Without a fit function there is no degree to read, so the plain name is used.
        if (fitFunction == null) {
            name = NAME;
        } else {
            name = runnableNameToStringBuilder().toString();
        }
        return name;
    }

    protected StringBuilder runnableNameToStringBuilder() {
        int degree = getDegree();
        StringBuilder builder = new StringBuilder(Integer.toString(degree));
        // Only degrees 1, 2 and 3 get st, nd and rd; every other value gets th, so degree 4 gives
        // "4th degree Polynomial".
        switch (degree) {
            case 1 :
                builder.append("st degree ");
                break;
            case 2 :
                builder.append("nd degree ");
                break;
            case 3 :
                builder.append("rd degree ");
                break;
            default :
                builder.append("th degree ");
                break;
        }
        builder.append(NAME);
        return builder;
    }

    @Override
    public PolynomialFit clone() {
        return (PolynomialFit) super.clone();
    }
}
