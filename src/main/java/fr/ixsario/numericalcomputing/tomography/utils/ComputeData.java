/*
 * Callback that works on a data object in place, called by RXData.computeData.
 */
package fr.ixsario.numericalcomputing.tomography.utils;

public interface ComputeData<T> {
	public void compute(T data);
}
