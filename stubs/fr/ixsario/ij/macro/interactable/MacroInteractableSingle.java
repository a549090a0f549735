/*
 * Stand-in for the host's macro framework class fr.ixsario.ij.macro.interactable.MacroInteractableSingle, which can not be had.
 * Only the members the project calls, written from their callers.
 */
package fr.ixsario.ij.macro.interactable;

import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.LongScalarMacroElement;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;

/**
 * A parameter or result holding one element.
 */
public class MacroInteractableSingle<E extends DefaultMacroElement<?>> extends MacroInteractable<E> {

	private E value;

	public MacroInteractableSingle(String description, String name, String tooltip,
			MacroElementType expectedElementType) throws MacroCompatibilityException {
		super(description, name, tooltip, expectedElementType);
		if (expectedElementType == null) {
			throw new MacroCompatibilityException("No element type for " + description);
		}
	}

	public E getValue() {
		return value;
	}

	/**
	 * @param value The element, of the class of the expected element type, or null to clear
	 * @throws MacroCompatibilityException If the element is of another class
	 */
	public void setValue(E value) throws MacroCompatibilityException {
		if ((value != null) && (value.getClass() != getElementClass())) {
			throw new MacroCompatibilityException(value.getClass().getSimpleName() + " can not be set in "
					+ getDescription() + ", which expects " + getExpectedElementType());
		}
		this.value = value;
	}

	private Class<?> getElementClass() {
		switch (getExpectedElementType()) {
		case SCALAR_INT:
			return LongScalarMacroElement.class;
		case SCALAR_FLOAT:
			return DoubleScalarMacroElement.class;
		case SPECTRUM_INT:
			return LongSpectrumMacroElement.class;
		default:
			return DoubleSpectrumMacroElement.class;
		}
	}
}
