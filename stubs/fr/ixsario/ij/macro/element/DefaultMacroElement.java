/*
 * Stand-in for the host's macro framework class fr.ixsario.ij.macro.element.DefaultMacroElement, which can not be had.
 * Only the members the project calls, written from their callers.
 */
package fr.ixsario.ij.macro.element;

public abstract class DefaultMacroElement<T> implements IMacroElement<T> {

	private String name;
	private T value;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
