/*
 * Holds one value of type T and notifies registered listeners whenever it is replaced through
 * setData or changed in place through computeData. Subclasses supply copy, copyData and
 * getGlobalSize, and fireDataChanged hands each listener the result of copy.
 */
package fr.ixsario.numericalcomputing.tomography;

import fr.ixsario.numericalcomputing.tomography.interfaces.DataChanged;
import fr.ixsario.numericalcomputing.tomography.interfaces.DataChangedListener;
import fr.ixsario.numericalcomputing.tomography.utils.ComputeData;

import java.util.ArrayList;

public abstract class RXData<T> implements DataChanged{
	
	private ArrayList<DataChangedListener> dataChangedListeners = new ArrayList<>();
	private T data;
	
	/**
	 * The callback works on the held object itself, so it has to change that object in place,
	 * because assigning its parameter changes nothing here. Listeners are notified only after the
	 * callback returns.
	 */
	public void computeData(ComputeData<T> computeData) {
		computeData.compute(data);
		fireDataChanged();
		

	}
	
	public void setData(T data) {
		this.data = data;
		fireDataChanged();
	}
	
	public T getData() {
		return this.data;
	}

	protected abstract RXData<T> copy();
	public abstract T copyData();
	
	@Override
	public void addDataChangedListener(DataChangedListener dataChangedListener) {
		dataChangedListeners.add(dataChangedListener);
	}
	
	@Override
	public void removeDataChangedListener(DataChangedListener ... listener) {
		for (DataChangedListener l : listener) {
			dataChangedListeners.remove(l);
		}
	}
	
	@Override
	public void clearDataChangedListener() {
		dataChangedListeners.clear();
	}
	
	public void fireDataChanged() {
		dataChangedListeners.forEach(k -> k.dataChanged(this.copy()));
	}
	
	public abstract int getGlobalSize();
	
	public boolean isEmpty() {
		return this.data == null;
	}
	
}
