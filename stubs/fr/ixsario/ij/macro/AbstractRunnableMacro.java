/*
 * Stand-in for the host's macro framework class fr.ixsario.ij.macro.AbstractRunnableMacro, which can not be had.
 * Only the members the project calls, written from their callers.
 */
package fr.ixsario.ij.macro;

import fr.ixsario.ij.macro.exception.MacroCompatibilityException;

/**
 * A macro written in Java: the host fills its parameters, calls run() and reads its results.
 */
public abstract class AbstractRunnableMacro extends AbstractMacro {

	protected AbstractRunnableMacro(String macro) {
		super(macro);
	}

	public abstract void run() throws MacroCompatibilityException;

	/**
	 * @return The names of the results drawn on the first y axis, or null for none
	 */
	public String[] getY1Names() {
		return null;
	}

	/**
	 * @return The names of the results drawn on the second y axis, or null for none
	 */
	public String[] getY2Names() {
		return null;
	}
}
