/*
 * Stores a stack of slices as one flat double array with dims {width, height, size}. X varies
 * fastest, then y, then slice, and the slice and pixel accessors compute their offsets from that
 * layout.
 */
package fr.ixsario.numericalcomputing.tomography;

public class RXImage extends RXDataSized<double[]>{

	public RXImage() {
		super();
		this.dims = new int[3];
	}
	
	public RXImage(RXImage old) {
		super();
		this.setData(old.copyData());
		this.setDims(old.getDims());
	}
	
	public RXImage(int width, int height, int size) {
		this();
		setDims(new int[] {width, height, size});
	}
	
	@Override
	public double[] copySlice(int pos) {
		double[] data = new double[getWidth() * getHeight()];
		if (pos < getSize() && pos >= 0) {
			System.arraycopy(this.getData(), pos * data.length, data, 0, data.length);
		}
		return data;
	}

	@Override
	public void setSlice(double[] data, int pos) {
		// Data of the wrong length or a slice outside 0..size-1 is ignored. A missing array is
		// first allocated at full size, and setData already fires one change event for that.
		if ( ( data.length == getHeight()*getWidth())&&(pos < getSize() && pos >= 0) ) {
			if (this.getData() == null) {
				this.setData(new double[this.getGlobalSize()]);
			}
			System.arraycopy(data, 0, this.getData(), pos * data.length, data.length);
			fireDataChanged();
		}
		
	}

	@Override
	protected RXData<double[]> copy() {
		return this;
	}

	@Override
	public double[] copyData() {
		double[] data = null;
		if (this.getData() != null) {
			data = new double[getWidth()*getSize()*getHeight()];
			System.arraycopy(this.getData(), 0, data, 0, data.length);
		}
		return data;
	}
	
	public int getWidth() {
		return dims[0];
	}
	
	public int getHeight() {
		return dims[1];
	}
	
	public int getSize() {
		return dims[2];
	}
	
	@Override
	public double getPixel(int ... positions) {
		if (positions.length > dims.length)
			return -1;
		int[] pos = new int[dims.length];
		for (int i = 0; i < positions.length; i++) {
			pos[i] = positions[i];
		}
		
		
		// Trailing positions that are left out count as 0. Example: with width 4 and height 3, (1,
		// 2, 1) reads index 1 + 2*4 + 1*12 = 21.
		return getData()[pos[0] + (pos[1]*dims[0]) + (pos[2] * dims[0]*dims[1])];
	}
}
