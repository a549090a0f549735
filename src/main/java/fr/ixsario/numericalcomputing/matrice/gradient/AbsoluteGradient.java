/*
 * Scores a point by the root mean square of the diagonal differences a and b.
 */
package fr.ixsario.numericalcomputing.matrice.gradient;

public class AbsoluteGradient extends AgradientAlgorithm {

	public AbsoluteGradient() {
		super();
	}

	public double calculateGradient() {
		return Math.sqrt((m_a * m_a + m_b * m_b) / 2);
	}
}
