/*
 * Stand-in for the host's macro framework class fr.ixsario.ij.macro.element.IMacroElement, which can not be had.
 * Only the members the project calls, written from their callers.
 */
package fr.ixsario.ij.macro.element;

/**
 * A named value exchanged with a macro.
 */
public interface IMacroElement<T> {

	String getName();

	T getValue();
}
