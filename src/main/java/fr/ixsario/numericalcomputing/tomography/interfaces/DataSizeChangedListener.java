/*
 * Callback that receives the sized data object after one of its dimensions changes.
 */
package fr.ixsario.numericalcomputing.tomography.interfaces;

import fr.ixsario.numericalcomputing.tomography.RXDataSized;

public interface DataSizeChangedListener {

	public void dataSizeChanged(RXDataSized dataSized);
}
