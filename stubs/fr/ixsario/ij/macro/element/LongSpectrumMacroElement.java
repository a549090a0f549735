/*
 * Stand-in for the host's macro framework class fr.ixsario.ij.macro.element.LongSpectrumMacroElement, which can not be had.
 * Only the members the project calls, written from their callers.
 */
package fr.ixsario.ij.macro.element;

public class LongSpectrumMacroElement extends DefaultMacroElement<long[]> {
}
