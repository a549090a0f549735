/*
 * Computes intensity-weighted results over a 2D intensity matrix read as matrix[z][x], with z the
 * row and x the column. The center-of-mass routine returns the weighted mean column and row,
 * shifted by half a pixel, or a NaN pair when nothing can be weighed. The abscissa routine places
 * each pixel of a width by height grid on the detector plane, turns it by gamma and then delta,
 * and hands the vector, its norm and its bias-subtracted intensity to a calculator. When the
 * calculator returns a child after the sweep, the whole sweep is repeated for that child. The
 * overloads without origins pass zero for both.
 */
package fr.ixsario.numericalcomputing.tools;

import fr.ixsario.numericalcomputing.exception.NumericalComputingException;
import fr.ixsario.numericalcomputing.tools.abscissa.AbscissaType;
import fr.ixsario.numericalcomputing.tools.abscissa.IAbscissaCalculator;

/**
 * This class implements the computing needed on a 2D intensity matrix
 */
public class FatMatrixCalculationTools {

    /**
     * Calculates center of mass of a bi-dimensional matrix
     * 
     * @param matrix
     * @param matrixOriginX
     * @param matrixOriginZ
     * @return a double array which contains center of mass
     */
    public static double[] matrixCenterOfMass(final double[][] matrix, final int matrixOriginX,
            final int matrixOriginZ) {

        // The NaN pair is the result whenever the input checks fail or the weights sum to zero, so
        // callers must test for NaN.
        final double[] center = new double[2];
        center[0] = Double.NaN;
        center[1] = Double.NaN;
        // Only the first row is checked for being empty; the loops then use each row's own length.
        if ((matrix != null) && (matrix.length > 0) && (matrix[0].length > 0) && (matrixOriginX > -1) && (matrixOriginZ > -1)) {
            double intensitySum = 0.0;
            double sumX = 0.0;
            double sumZ = 0.0;
            for (int z = 0; z < matrix.length; ++z) {
                for (int x = 0; x < matrix[z].length; ++x) {
                    final double datum = matrix[z][x];
                    // NaN pixels carry no weight, so one missing value cannot turn every sum into
                    // NaN.
                    if (!Double.isNaN(datum)) {
                        intensitySum += datum;
                        // The origin is added so the result is given in the frame shifted by the
                        // origin. For the single row {1, 3} with zero origins, sumX = 1*0 + 3*1 =
                        // 3 and intensitySum = 4.
                        sumX += datum * (x + matrixOriginX);
                        sumZ += datum * (z + matrixOriginZ);
                    }
                }
            }
            // A zero sum keeps the NaN pair, which also happens when positive and negative values
            // cancel out.
            if (intensitySum != 0.0) {
                // The 0.5 moves from a pixel index to its center: the row {1, 3} gives 3/4 + 0.5 =
                // 1.25, and a single lit pixel at index 3 gives 3.5.
                center[0] = sumX / intensitySum + 0.5;
                center[1] = sumZ / intensitySum + 0.5;
            }
        }

        return center;
    }

    public static double[] matrixCenterOfMass(final double[][] matrix) {
        return matrixCenterOfMass(matrix, 0, 0);
    }

    public static void computeAbscissa(final double[][] matrix, final int width, final int height, final int matrixOriginX,
            final int matrixOriginZ, final short bias, final double poniX, final double poniZ, final double cosDelta,
            final double sinDelta, final double cosGamma, final double sinGamma, final double pixelSize,
            final double distance, final double wavelength, IAbscissaCalculator<?> calculator, final SigmaType sigmaType,
            final boolean xValuesRefined, final boolean pixelSplitting, final AbscissaType stepAbscissaType)
            throws NumericalComputingException {
        // A null calculator makes the call do nothing. initData runs before the matrix and origin
        // checks, so the calculator is reset even when those checks fail.
        if (calculator != null) {
            calculator.initData();
            double norm;
            // Before rotation each pixel sits at (corrX, distance, corrZ), so the detector plane
            // lies at the sample distance along y.
            final double y10 = distance;
            double x11, y11, z11, x1, y1, z1;
            double corrZ, corrX;
            if ((matrix != null) && (matrixOriginX > -1) && (matrixOriginZ > -1)) {
                // The branch is taken once, outside the loops, so a single callback serves the
                // whole sweep.
                if(calculator.hasSimplifiedAlgorithm()){
                    for (int k = 0; k < height; ++k) {
                        // corrZ depends only on the row, so it is computed once per row.
                        corrZ = CalculationTools.getCorrectedCoordinate(k, matrixOriginZ, poniZ, pixelSize);
                        z11 = corrZ;

                        for (int i = 0; i < width; ++i) {
                            corrX = CalculationTools.getCorrectedCoordinate(i, matrixOriginX, poniX, pixelSize);
                            // rotation by gamma, then by delta
                            x11 = -y10 * sinGamma + corrX * cosGamma;
                            // Gamma turns the point about the z axis and delta then turns it about
                            // the x axis. With gamma = delta = 0 the vector stays (corrX,
                            // distance, corrZ).
                            y11 = y10 * cosGamma + corrX * sinGamma;
                            x1 = x11;
                            y1 = y11 * cosDelta + z11 * sinDelta;
                            z1 = -y11 * sinDelta + z11 * cosDelta;
                            norm = CalculationTools.getNorm(x1, y1, z1);
                          
                            // Rows are read up to height and columns up to width, so the matrix
                            // must hold at least height rows of width values each.
                            calculator.computeAbscissaDataSimplified(i, k, matrixOriginX, matrixOriginZ, x1, y1, z1, norm, matrix[k][i] - bias,
                                    wavelength, poniX, poniZ, sigmaType, xValuesRefined, pixelSplitting, stepAbscissaType);
                        }
                    }
                }
                else{
                    for (int k = 0; k < height; ++k) {
                        corrZ = CalculationTools.getCorrectedCoordinate(k, matrixOriginZ, poniZ, pixelSize);
                        z11 = corrZ;

                        for (int i = 0; i < width; ++i) {
                            corrX = CalculationTools.getCorrectedCoordinate(i, matrixOriginX, poniX, pixelSize);
                            // rotation by gamma, then by delta
                            x11 = -y10 * sinGamma + corrX * cosGamma;
                            y11 = y10 * cosGamma + corrX * sinGamma;
                            x1 = x11;
                            y1 = y11 * cosDelta + z11 * sinDelta;
                            z1 = -y11 * sinDelta + z11 * cosDelta;
                            norm = CalculationTools.getNorm(x1, y1, z1);
                           
                            calculator.computeAbscissaData(i, k, matrixOriginX, matrixOriginZ, x1, y1, z1, norm, matrix[k][i] - bias,
                                    wavelength, poniX, poniZ, sigmaType, xValuesRefined, pixelSplitting, stepAbscissaType);

                        }
                    }
                }
                // The child, if any, gets the same sweep, with its own initData through the
                // recursive call. The chain stops only when abscissaLoopDone returns null.
                IAbscissaCalculator<?> child = calculator.abscissaLoopDone(wavelength, stepAbscissaType);
                if (child != null) {
                    calculator = child;
                    computeAbscissa(matrix, width, height, matrixOriginX, matrixOriginZ, bias, poniX, poniZ, cosDelta, sinDelta,
                            cosGamma, sinGamma, pixelSize, distance, wavelength, calculator, sigmaType, xValuesRefined, pixelSplitting,
                            stepAbscissaType);
                }
            }
        }
    }


    /**
     * Uses zero origins, so pixel indices are taken as they are.
     */
    public static void computeAbscissa(final double[][] matrix, final int width, final int height, final short bias,
            final double poniX, final double poniZ, final double cosDelta, final double sinDelta, final double cosGamma,
            final double sinGamma, final double pixelSize, final double distance, final double wavelength,
            final IAbscissaCalculator<?> calculator, final SigmaType sigmaType, final boolean xValuesRefined,
            final boolean pixelSplitting, final AbscissaType stepAbscissaType) throws NumericalComputingException {
        computeAbscissa(matrix, width, height, 0, 0, bias, poniX, poniZ, cosDelta, sinDelta, cosGamma, sinGamma, pixelSize,
                distance, wavelength, calculator, sigmaType, xValuesRefined, pixelSplitting, stepAbscissaType);
    }


}
