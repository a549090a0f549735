/*
 * Lets callers register, remove or clear listeners that are told when an object's data changes.
 */
package fr.ixsario.numericalcomputing.tomography.interfaces;

public interface DataChanged {

	void addDataChangedListener(DataChangedListener dataChangedListener);
	void removeDataChangedListener(DataChangedListener ... listener);
	void clearDataChangedListener();
}
