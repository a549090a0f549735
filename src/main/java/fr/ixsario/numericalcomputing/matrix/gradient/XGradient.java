/*
 * Sums the two diagonal differences and divides by four, e.g. a=4, b=0 gives 1.
 */
package fr.ixsario.numericalcomputing.matrix.gradient;

public class XGradient extends AgradientAlgorithm {

	public XGradient() {
	}

	@Override
	public double calculateGradient() {
		return (m_a + m_b) / 4.0;
	}

}
