/*
 * Halves the difference between the mean of the x+1 and x-1 diagonal pairs.
 */
package fr.ixsario.numericalcomputing.matrice.gradient;

public class XGradient extends AgradientAlgorithm {

	public XGradient() {		
		super();
	}

	public double calculateGradient() {		
		return (m_a+m_b)/4;
	}
}
