/*
 * Stand-in for the maker's library class
 * fr.ixsario.lib.project.expression.exception.ExpressionEvaluationException, which can not be had.
 */
package fr.ixsario.lib.project.expression.exception;

/**
 * Raised when an expression can not be parsed or evaluated.
 */
public class ExpressionEvaluationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExpressionEvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
