/*
 * Halves the difference between the mean of the y+1 and y-1 diagonal pairs.
 */
package fr.ixsario.numericalcomputing.matrice.gradient;

public class YGradient extends AgradientAlgorithm {

	 public YGradient() {		
		super();
	}

	public double calculateGradient() {		
		return (m_a-m_b)/4;
	}
}
