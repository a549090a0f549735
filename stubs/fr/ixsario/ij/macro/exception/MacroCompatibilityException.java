/*
 * Stand-in for the host's macro framework class fr.ixsario.ij.macro.exception.MacroCompatibilityException, which can not be had.
 * Only the members the project calls, written from their callers.
 */
package fr.ixsario.ij.macro.exception;

/**
 * Raised when a macro's data do not fit what it expects.
 */
public class MacroCompatibilityException extends Exception {

	private static final long serialVersionUID = 1L;

	public MacroCompatibilityException(String message) {
		super(message);
	}

	public MacroCompatibilityException(String message, Throwable cause) {
		super(message, cause);
	}
}
