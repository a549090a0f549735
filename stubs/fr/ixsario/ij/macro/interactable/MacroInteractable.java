/*
 * Stand-in for the host's macro framework class fr.ixsario.ij.macro.interactable.MacroInteractable, which can not be had.
 * Only the members the project calls, written from their callers.
 */
package fr.ixsario.ij.macro.interactable;

import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;

/**
 * A parameter or result of a macro: what it is for and the type of element it holds.
 */
public abstract class MacroInteractable<E extends DefaultMacroElement<?>> implements Cloneable {

	private final String description;
	private final MacroElementType expectedElementType;

	/**
	 * @param description The text the fit lookups search, which begins with the kind of parameter
	 * @param name A short name, which no caller reads back here
	 * @param tooltip A longer text for a user, which no caller reads back here
	 * @param expectedElementType The element type
	 */
	protected MacroInteractable(String description, String name, String tooltip,
			MacroElementType expectedElementType) {
		this.description = description;
		this.expectedElementType = expectedElementType;
	}

	public String getDescription() {
		return description;
	}

	public MacroElementType getExpectedElementType() {
		return expectedElementType;
	}

	/**
	 * @return A copy with the same description, type and current value
	 */
	@SuppressWarnings("unchecked")
	@Override
	public MacroInteractable<E> clone() {
		try {
			return (MacroInteractable<E>) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
