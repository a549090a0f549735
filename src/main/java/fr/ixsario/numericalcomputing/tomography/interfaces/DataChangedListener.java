/*
 * Callback that receives the data object after its contents change.
 */
package fr.ixsario.numericalcomputing.tomography.interfaces;

import fr.ixsario.numericalcomputing.tomography.RXData;

public interface DataChangedListener {

	public void dataChanged(RXData data);
}
