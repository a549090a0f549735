/*
 * Stand-in for the host's macro framework class fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement, which can not be had.
 * Only the members the project calls, written from their callers.
 */
package fr.ixsario.ij.macro.element;

public class DoubleSpectrumMacroElement extends DefaultMacroElement<double[]> {
}
