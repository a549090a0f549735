/*
 * Stand-in for the host's macro framework class fr.ixsario.ij.macro.AbstractMacro, which can not be had.
 * Only the members the project calls, written from their callers.
 */
package fr.ixsario.ij.macro;

import fr.ixsario.ij.macro.interactable.MacroInteractable;

/**
 * A macro: a name, the input parameters a host fills and the results it reads back.
 */
public abstract class AbstractMacro implements Cloneable {

	protected String macro;
	protected MacroInteractable<?>[] parameters;
	protected MacroInteractable<?>[] results;

	protected AbstractMacro(String macro) {
		this.macro = macro;
	}

	/**
	 * @return The macro name, or the path of a text macro
	 */
	public String getMacro() {
		return macro;
	}

	/**
	 * @return The parameters themselves, not a copy
	 */
	public MacroInteractable<?>[] getParameters() {
		return parameters;
	}

	/**
	 * @return The results themselves, not a copy
	 */
	public MacroInteractable<?>[] getResults() {
		return results;
	}

	/**
	 * @return A copy of the same class whose parameters and results are copies too
	 */
	@Override
	public AbstractMacro clone() {
		try {
			AbstractMacro clone = (AbstractMacro) super.clone();
			clone.parameters = cloneAll(parameters);
			clone.results = cloneAll(results);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static MacroInteractable<?>[] cloneAll(MacroInteractable<?>[] interactables) {
		if (interactables == null) {
			return null;
		}
		MacroInteractable<?>[] clones = new MacroInteractable<?>[interactables.length];
		for (int i = 0; i < interactables.length; i++) {
			clones[i] = (interactables[i] == null) ? null : interactables[i].clone();
		}
		return clones;
	}
}
