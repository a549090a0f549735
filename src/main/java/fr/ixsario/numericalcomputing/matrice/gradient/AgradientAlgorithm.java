/*
 * Computes a gradient matrix from a copy of the input. For each inner cell it reads the four
 * diagonal neighbours into the private fields t1 to t4, combines them into the differences a and
 * b, and passes these to the subclass's calculateGradient, which turns a and b into one value. The
 * steps share state only through fields, so they must run in the order calculateGradiantMatrice
 * uses: T1 to T4, then A and B, then the gradient. Each step overwrites those fields, so one
 * instance serves one computation at a time.
 */
package fr.ixsario.numericalcomputing.matrice.gradient;

public abstract class AgradientAlgorithm {
	protected double[][] m_matrix = null;
	private double m_t1, m_t2, m_t3, m_t4;
	protected double m_a, m_b;

	// Copies the given matrix and sets the upper bounds used by the gradient loops
	public void setMatrice(double[][] matrice) {
		this.m_matrix = new double[matrice.length][matrice[0].length];
		for (int i = 0; i < matrice.length; i++) {
			for (int j = 0; j < matrice[0].length; j++) {
					m_matrix[i][j] = matrice[i][j];
			}
		}
		// The maxima are the last valid indices, and the loops below stop before them, so the last
		// row and column are never visited.
		m_Xmax = matrice.length - 1;
		m_Ymax = matrice[1].length - 1;
	}

	protected int m_Xmin = 0;
	protected int m_Ymin = 0;
	protected int m_Xmax = 0;
	protected int m_Ymax = 0;

	public void calculateT1(int x, int y) {
		m_t1 = m_matrix[x + 1][y + 1];
	}

	public void calculateT2(int x, int y) {
		m_t2 = m_matrix[x - 1][y + 1];
	}

	public void calculateT3(int x, int y) {
		m_t3 = m_matrix[x - 1][y - 1];
	}

	public void calculateT4(int x, int y) {
		m_t4 = m_matrix[x + 1][y - 1];
	}

	public void calculateA() {
		// a is [x+1][y+1] minus [x-1][y-1], the difference along the main diagonal.
		m_a = m_t1 - m_t3;
	}

	public void calculateB() {
		// b is [x+1][y-1] minus [x-1][y+1], the difference along the other diagonal.
		m_b = m_t4 - m_t2;
	}

	public abstract double calculateGradient();

	// Computes the gradient of each inner point from its four diagonal neighbours
	public double[][] calculateGradiantMatrice(double[][] matrice) {
		setMatrice(matrice);
		// The borders stay 0.
		double gradientMatrix[][] = new double[matrice.length][matrice[0].length];
		// Starting at min+1 and stopping before max keeps x±1 and y±1 in range; for a 5x5 input, x
		// and y run from 1 to 3.
		for (int x = m_Xmin + 1; x < m_Xmax; x++) {
			for (int y = m_Ymin + 1; y < m_Ymax; y++) {
				calculateT1(x, y);
				calculateT2(x, y);
				calculateT3(x, y);
				calculateT4(x, y);
				calculateA();
				calculateB();
				gradientMatrix[x][y] = calculateGradient();
			}
		}
		return gradientMatrix;
	}

	/**
	 * Appends each cell as a[i,j]=value, row after row, and takes the row width from the first
	 * row.
	 */
	public void writeMatrice(StringBuffer gradientResult, double[][] m){
		for (int i = 0; i < m.length; i++) {
			for (int j = 0; j < m[0].length; j++) {
				gradientResult.append(
						"a[" + String.valueOf(i) + "," + String.valueOf(j)
								+ "]=" + m[i][j] + " ");
				if (j == 4) {
					gradientResult.append("\n");
				}
			}
		}
	}

	public void displayResult(double[][] matrice) {
		setMatrice(matrice);
		StringBuffer gradientResult = new StringBuffer();
		gradientResult.append("\nFirst Matrice: \n\n");
		// Prints the copy made by setMatrice, which holds the same values as the input.
		writeMatrice(gradientResult,m_matrix);
		gradientResult.append("\nResult Matrice: \n\n");
		writeMatrice(gradientResult,calculateGradiantMatrice(matrice));
		System.out.println(gradientResult);
	}
}
