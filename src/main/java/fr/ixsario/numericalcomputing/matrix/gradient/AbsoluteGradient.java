package fr.ixsario.numericalcomputing.matrix.gradient;

/**
 * Root-mean-square of the two diagonal differences, e.g. a=4, b=0 gives sqrt(8)≈2.83.
 */
public class AbsoluteGradient extends AgradientAlgorithm {

	@Override
	public double calculateGradient() {
		return Math.sqrt((m_a * m_a + m_b * m_b) / 2.0);
	}

}
