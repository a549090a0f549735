/*
 * Adds a dimension array to RXData, together with a second listener list that is told when a
 * dimension changes. The product of the dimensions is the global size. setDims(int, int) refuses
 * any change that would push that product past Integer.MAX_VALUE.
 */
package fr.ixsario.numericalcomputing.tomography;

import fr.ixsario.numericalcomputing.tomography.interfaces.DataSizeChanged;
import fr.ixsario.numericalcomputing.tomography.interfaces.DataSizeChangedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public abstract class RXDataSized<T> extends RXData<T> implements DataSizeChanged{

	protected int[] dims;
	private Collection<DataSizeChangedListener> dataSizeChangedListeners = new ArrayList<>();
	
	/**
	 * A position past the end is ignored, and a dim of zero or less is stored as 1. Example: with
	 * dims {50000, 50000, 1}, setDims(2, 2) gives a product of 5e9, so the old 1 is put back and
	 * no event fires.
	 */
	public void setDims(int pos, int dim) {
		int oldDim = 1;
		if (pos < dims.length) {
			if (dim > 0) {
				oldDim = dims[pos];
				dims[pos] = dim;
			}else {
				dims[pos] = 1;
			}
			// The product is taken in long so that an overflowing size is seen and refused.
			long globalSize = 1;
			for (int d : dims) {
				globalSize *= d;
			}
			if(globalSize > Integer.MAX_VALUE) {
				dims[pos] = oldDim;
			}else {
				fireDataSizeChanged();
			}
			
		}
	}
	
	/**
	 * If dims already exist, an array of the same length is applied element by element, which
	 * fires one event per accepted value; an array of another length is ignored. If there are no
	 * dims yet, the given array itself is kept, with no checks and no events.
	 */
	public void setDims(int[] dims) {
		if (this.dims != null) {
			if (dims.length == this.dims.length) {
				for (int i = 0; i < dims.length; i++) {
					setDims(i, dims[i]);
				}
			}
		}else {
			if (dims != null) {
				this.dims = dims;
			}
		}
		
	}
	
	public int[] getDims() {
		return Arrays.copyOf(dims, dims.length);
	}
	
	public abstract T copySlice(int pos);
	public abstract void setSlice(T data, int pos);
	
	@Override
	public void addDataSizeChangedListener(DataSizeChangedListener dataSizeChangedListener) {
		dataSizeChangedListeners.add(dataSizeChangedListener);
	}
	
	@Override
	public void removeDataSizeChangedListener(DataSizeChangedListener... listener) {
		for (DataSizeChangedListener l : listener) {
			dataSizeChangedListeners.remove(l);
		}
	}
	
	@Override
	public void clearDataSizeChangedListener() {
		dataSizeChangedListeners.clear();
	}
	
	protected void fireDataSizeChanged() {
		dataSizeChangedListeners.forEach(k -> k.dataSizeChanged(this));
	}
	
	@Override
	public int getGlobalSize() {
		int tot = 1;
		for ( int i = 0; i< dims.length; i++) {
			tot *= dims[i];
		}
		return tot;
	}
	
	public abstract double getPixel(int ... positions);
	
	@Override
	public boolean isEmpty() {
		return getGlobalSize() == 0 || super.isEmpty();
	}
	

}
