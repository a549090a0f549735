/*
 * Stand-in for the maker's library class fr.ixsario.lib.project.ObjectUtils, which can not be had.
 * Only the member the project calls.
 */
package fr.ixsario.lib.project;

public final class ObjectUtils {

	private ObjectUtils() {
	}

	public static double square(double value) {
		return value * value;
	}
}
