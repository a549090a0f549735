/*
 * Extends the polynomial fit with a lowest term whose exponent may be negative. That exponent is
 * stored in the fit function and appended to both the displayed name and the macro name when it is
 * not zero.
 */
package fr.ixsario.numericalcomputing.fit.runnable;

/**
 * A variant of {@link PolynomialFit} that can start at a negative degree (like x^-1)
 */
public class NegativeDegreeStartPolynomialFit extends PolynomialFit {

    public NegativeDegreeStartPolynomialFit(int negativeDegreeStart) {
        this(negativeDegreeStart, 1);
    }

    public NegativeDegreeStartPolynomialFit(int negativeDegreeStart, int degree) {
        super();
        // The start and degree are set with no locked values, and the results are then regenerated
        // because their count depends on both.
        fitFunction.updateFunction(negativeDegreeStart, degree, null);
        results = generateResults();
        // For example, start -1 yields a macro string beginning "Polynomial, starting at -1
        // degree", followed by whatever appendOptimzerMethod adds.
        macro = appendOptimzerMethod(appendNegativeDegreeStart(new StringBuilder(NAME))).toString();
    }

    @Override
    public NegativeDegreeStartPolynomialFit clone() {
        return (NegativeDegreeStartPolynomialFit) super.clone();
    }

    @Override
    protected StringBuilder runnableNameToStringBuilder() {
        return appendNegativeDegreeStart(super.runnableNameToStringBuilder());
    }

    protected StringBuilder appendNegativeDegreeStart(StringBuilder builder) {
        if (builder == null) {
            builder = new StringBuilder();
        }
        int start = fitFunction.getNegativeDegreeStart();
        // A start of 0 adds nothing. For degree 2 and start -1, the name becomes "2nd degree
        // Polynomial, starting at -1 degree".
        if (start != 0) {
            builder.append(", starting at ").append(start).append(" degree");
        }
        return builder;
    }

}
