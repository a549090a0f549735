/*
 * Subtracts b from a and divides by four, e.g. a=4, b=2 gives 0.5.
 */
package fr.ixsario.numericalcomputing.matrix.gradient;

public class YGradient extends AgradientAlgorithm {

	@Override
	public double calculateGradient() {
		return (m_a - m_b) / 4.0;
	}

}
