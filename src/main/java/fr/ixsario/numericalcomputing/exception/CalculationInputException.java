package fr.ixsario.numericalcomputing.exception;

/**
 * Raised when the input of a calculation can not be used.
 */
public class CalculationInputException extends NumericalComputingException {

    private static final long serialVersionUID = 1L;

    public CalculationInputException(String message) {
        super(message);
    }

    public CalculationInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
