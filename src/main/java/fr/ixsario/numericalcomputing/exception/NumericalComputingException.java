package fr.ixsario.numericalcomputing.exception;

/**
 * Base checked exception of the numerical computing library.
 */
public class NumericalComputingException extends Exception {

    private static final long serialVersionUID = 1L;

    public NumericalComputingException(String message) {
        super(message);
    }

    public NumericalComputingException(String message, Throwable cause) {
        super(message, cause);
    }
}
