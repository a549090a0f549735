/*
 * Stand-in for the host's macro framework class fr.ixsario.ij.macro.interactable.MacroInteractableList,
 * which can not be had. Only the members the project calls, written from their callers.
 */
package fr.ixsario.ij.macro.interactable;

import java.util.List;

import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;

/**
 * A parameter or result holding a list of scalar elements, each named after what it holds.
 */
public class MacroInteractableList<E extends DefaultMacroElement<?>> extends MacroInteractable<E> {

	private List<E> value;

	public MacroInteractableList(String description, String name, String tooltip,
			MacroElementType expectedElementType) {
		super(description, name, tooltip, expectedElementType);
	}

	public List<E> getValue() {
		return value;
	}

	public void setValue(List<E> value) {
		this.value = value;
	}
}
