/*
 * Stand-in for the host's macro framework class fr.ixsario.ij.macro.element.MacroElementType, which can not be had.
 * Only the members the project calls, written from their callers.
 */
package fr.ixsario.ij.macro.element;

/**
 * The kind of element a parameter or result holds.
 */
public enum MacroElementType {
	SCALAR_INT, SCALAR_FLOAT, SPECTRUM_INT, SPECTRUM_FLOAT
}
