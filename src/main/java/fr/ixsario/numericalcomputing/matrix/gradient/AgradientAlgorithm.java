package fr.ixsario.numericalcomputing.matrix.gradient;

/**
 * Base for 3x3 gradients built from the four diagonal neighbours of each cell. Subclasses only
 * combine m_a and m_b.
 */
public abstract class AgradientAlgorithm {

	// Double (2-dimension) matrix that we are analysing
	protected double[][] m_matrix;

	private double m_t1;
	private double m_t2;
	private double m_t3;
	private double m_t4;
	protected double m_a;
	protected double m_b;

	public AgradientAlgorithm() {
		m_matrix = null;
	}

	/**
	 * The copy gets the shape [rows][columns] of p_matrix. The Y bound is read from p_matrix[1],
	 * so at least two rows are needed.
	 */
	public void setMatrice(final double[][] p_matrix) {

		m_matrix = new double[p_matrix.length][p_matrix[0].length];
		for (int i = 0; i < p_matrix.length; i++) {
			for (int j = 0; j < p_matrix[0].length; j++) {
				m_matrix[i][j] = p_matrix[i][j];
			}
		}
		m_Xmax = p_matrix.length - 1;
		m_Ymax = p_matrix[1].length - 1;

	}

	protected int m_Xmin = 0;
	protected int m_Ymin = 0;
	protected int m_Xmax = 0;
	protected int m_Ymax = 0;

	/**
	 * The four T values are the diagonal neighbours, so i and j need a neighbour on each side.
	 */
	public void calculateT1(int i, int j) {
		m_t1 = (m_matrix[i + 1][j + 1]);
	}

	public void calculateT2(int i, int j) {
		m_t2 = (m_matrix[i - 1][j + 1]);
	}

	public void calculateT3(int i, int j) {
		m_t3 = (m_matrix[i - 1][j - 1]);
	}

	public void calculateT4(int i, int j) {
		m_t4 = (m_matrix[i + 1][j - 1]);
	}

	/**
	 * m_a and m_b are read from the T values, so the four calculateT calls must run first.
	 */
	public void calculateA() {
		m_a = m_t1 - m_t3;
	}

	public void calculateB() {
		m_b = m_t4 - m_t2;
	}

	public abstract double calculateGradient();

	/**
	 * The results share fields, so one instance must not run two matrices at once. The loops cover
	 * every inner point, and the borders keep 0.
	 */
	public double[][] calculateGradiantMatrice(final double[][] p_matrix) {
		double[][] gradientMatrix;

		setMatrice(p_matrix);
		gradientMatrix = new double[p_matrix.length][p_matrix[0].length];
		for (int i = m_Xmin + 1; i < m_Xmax; i++) {
			for (int j = m_Ymin + 1; j < m_Ymax; j++) {

				calculateT1(i, j);
				calculateT2(i, j);
				calculateT3(i, j);
				calculateT4(i, j);

				calculateA();
				calculateB();

				gradientMatrix[i][j] = calculateGradient();
			}
		}
		return gradientMatrix;
	}

	public void writeMatrix(final StringBuilder grandientResult, final double[][] matrix) {
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[0].length; j++) {
				grandientResult.append("a[" + String.valueOf(i) + "," + String.valueOf(j) + "]=" + matrix[i][j] + " ");
				if (j == 4) {
					grandientResult.append("\n");
				}
			}
		}
	}

	public void displayResult(final double[][] matrix) {
		setMatrice(matrix);

		StringBuilder grandientResult = new StringBuilder();
		grandientResult.append("\nFirst Matrice: \n\n");
		writeMatrix(grandientResult, m_matrix);

		grandientResult.append("\nResult Matrice: \n\n");
		writeMatrix(grandientResult, calculateGradiantMatrice(matrix));
		System.out.println(grandientResult);
	}

}
