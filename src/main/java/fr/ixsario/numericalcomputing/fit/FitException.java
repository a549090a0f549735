package fr.ixsario.numericalcomputing.fit;

import fr.ixsario.numericalcomputing.exception.NumericalComputingException;

/**
 * Raised when a fit macro can not be prepared, for instance when a min or max index is out of the
 * x range. The message names the macro and the x data it was prepared with.
 */
public class FitException extends NumericalComputingException {

    private static final long serialVersionUID = 1L;

    public FitException(String message, String macro, String xName) {
        this(message, macro, xName, null);
    }

    public FitException(String message, String macro, String xName, Throwable cause) {
        super(message + " (macro: " + macro + ", x: " + xName + ")", cause);
    }
}
