/*
 * Builds one-dimensional profiles from a 2D intensity matrix indexed [row][column]. They are
 * column or row sums, or means when averageIntensity is set, with dark and bias handed to
 * CalculationTools, plus matching per-column or per-row sigma arrays. Each method returns null for
 * a null matrix and leaves the per-line arithmetic to CalculationTools.
 */
package fr.ixsario.numericalcomputing.profile;

import fr.ixsario.numericalcomputing.exception.CalculationInputException;
import fr.ixsario.numericalcomputing.tools.CalculationTools;
import fr.ixsario.numericalcomputing.tools.ComponentUtils;
import fr.ixsario.numericalcomputing.tools.ICalculationUtilities;

import java.util.Arrays;

import javax.swing.JOptionPane;

public class ProfileComputing implements ICalculationUtilities {

	public static double[] sumColumnsProfileComputing(final double[][] matrix, double[] blackIntensity,
			final double bias, final boolean averageIntensity) {
		double[] spectrumResult = null;
		if (matrix != null) {
			// The column count comes from row 0 only. An empty matrix gives dimX 0 and so an empty
			// profile.
			int dimX = matrix.length == 0 ? 0 : matrix[0].length;
			boolean canComputeResult = true;
			// A dark spectrum whose length differs from the column count is dropped, and the
			// profile is computed without it. Only a non-empty mismatch counts an error and, if
			// display is on, shows a dialog.
			if ((blackIntensity != null) && (blackIntensity.length != dimX)) {
				canComputeResult = false;
				if (blackIntensity.length > 0) {
					ComponentUtils.incrementErrorCount();
					if (ComponentUtils.isDisplayErrors()) {
						StringBuilder errorBuffer = new StringBuilder();
						errorBuffer.append(
								MESSAGE_MANAGER.getMessage("PROFILE_BASIC_MATRIX_SPECTRUM_DIMENSION_ERROR"));
						errorBuffer.append(String.format(
								MESSAGE_MANAGER.getMessage("PROFILE_BASIC_MATRIX_DIMENSION_ERROR"), "x"));
						errorBuffer.append(dimX);
						errorBuffer.append(
								String.format(MESSAGE_MANAGER.getMessage("PROFILE_BASIC_SPECTRUM_DIMENSION_ERROR"), "x"));
						errorBuffer.append(blackIntensity.length);
						errorBuffer.append(MESSAGE_MANAGER.getMessage("PROFILE_BASIC_SPECTRUM_IGNORED_ERROR"));
						JOptionPane.showMessageDialog(ComponentUtils.getMainFrame(), errorBuffer.toString(),
								MESSAGE_MANAGER.getMessage("PROFILE_BASIC_ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
					}
				}
			}
			if (!canComputeResult) {
				blackIntensity = null;
			}
			spectrumResult = new double[dimX];
			for (int j = 0; j < dimX; j++) {
				// Each column gets its own dark value, or 0 when no dark spectrum is used.
				spectrumResult[j] = CalculationTools.sumMatrixColumnValues(matrix, j,
						blackIntensity == null ? 0 : blackIntensity[j], bias, averageIntensity);
			}
		}
		return spectrumResult;
	}

	public static double[] sumRowsProfileComputing(final double[][] matrix, final double[] blackIntensity,
			final double bias, final boolean averageIntensity) {
		double[] spectrumResult = null;
		if (matrix != null) {
			int dimY = matrix.length;
			double dark = 0;
			// Rows use one dark value: the sum of all non-NaN dark entries, e.g. {1, NaN, 2} gives
			// 3.
			if (blackIntensity != null) {
				for (double value : blackIntensity) {
					if (!Double.isNaN(value)) {
						dark += value;
					}
				}
			}
			spectrumResult = new double[dimY];
			for (int j = 0; j < dimY; j++) {
				spectrumResult[j] = CalculationTools.sumMatrixRowValues(matrix, j, dark, bias, averageIntensity);
			}
		}
		return spectrumResult;
	}

	public static double[] computeSigmaForProjectionX(final double[][] matrix, final double gain,
			final double detectorBasedUncertainty, final double bias, final boolean isMeanProjection)
			throws CalculationInputException {
		double[] sigma = null;
		if (matrix != null) {
			int height = matrix.length;
			// With no rows or a null first row, the result stays null.
			if ((height > 0) && (matrix[0] != null)) {
				int width = matrix[0].length;
				sigma = new double[width];
				for (int j = 0; j < width; j++) {
					sigma[j] = CalculationTools.calculateSigmaForProjectionX(matrix, j, height, gain,
							detectorBasedUncertainty, bias, isMeanProjection);
				}
			}
		}
		return sigma;
	}

	public static double[] computeSigmaForProjectionZ(final double[][] matrix, final double gain,
			final double detectorBasedUncertainty, final double bias, final boolean isMeanProjection)
			throws CalculationInputException {
		double[] sigma = null;
		if (matrix != null) {
			int height = matrix.length;
			// Unlike the X projection, the array is allocated before the checks, so a matrix with
			// no rows returns an empty array instead of null.
			sigma = new double[height];
			if ((height > 0) && (matrix[0] != null)) {
				int width = matrix[0].length;
				for (int j = 0; j < height; j++) {
					sigma[j] = CalculationTools.calculateSigmaForProjectionZ(matrix, j, width, gain,
							detectorBasedUncertainty, bias, isMeanProjection);
				}
			} else {
				// Reached with no rows, which gives an empty array, or with a null first row,
				// which gives all NaN.
				Arrays.fill(sigma, Double.NaN);
			}
		}
		return sigma;
	}
}
