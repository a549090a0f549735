/*
 * Lets callers register, remove or clear listeners that are told when an object's dimensions
 * change.
 */
package fr.ixsario.numericalcomputing.tomography.interfaces;

public interface DataSizeChanged {
	
	void addDataSizeChangedListener(DataSizeChangedListener dataSizeChangedListener);
	void removeDataSizeChangedListener(DataSizeChangedListener ... listener);
	void clearDataSizeChangedListener();

}
