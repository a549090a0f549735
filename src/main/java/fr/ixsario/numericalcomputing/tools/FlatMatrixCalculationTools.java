/*
 * Computes the same results as the 2D matrix tools, but over a row-major flat array in which pixel
 * (x, z) sits at index z * width + x. The center of mass weighs each non-NaN value by its shifted
 * column and row and returns the means plus half a pixel, or a NaN pair. The abscissa sweep places
 * each pixel on the detector plane, turns it by gamma and then delta, feeds a calculator, and
 * repeats the sweep for any child that the calculator returns.
 */
package fr.ixsario.numericalcomputing.tools;

import fr.ixsario.numericalcomputing.exception.NumericalComputingException;
import fr.ixsario.numericalcomputing.tools.abscissa.AbscissaType;
import fr.ixsario.numericalcomputing.tools.abscissa.IAbscissaCalculator;

/**
 * This class implements the computing needed on a 2D intensity matrix stored as flat data
 */
public class FlatMatrixCalculationTools {

   
    /**
     * Calculates center of mass of a bi-dimensional matrix but with a flat data
     * 
     * @param flatMatrix
     * @param width
     * @param height
     * @param matrixOriginX
     * @param matrixOriginZ
     * @return a double array which contains center of mass
     */
    public static double[] matrixCenterOfMass(final double[] flatMatrix, final int width, final int height, final int matrixOriginX,
            final int matrixOriginZ) {

        // The NaN pair is returned when the checks fail or the weights sum to zero.
        final double[] center = new double[2];
        center[0] = Double.NaN;
        center[1] = Double.NaN;
        // The length must equal width * height exactly: width 3 and height 2 need 6 values, and
        // any other length gives NaN.
        if ((flatMatrix != null) && (flatMatrix.length > 0) && (flatMatrix.length == width * height) && (matrixOriginX > -1)
                && (matrixOriginZ > -1)) {
            double intensitySum = 0.0;
            double sumX = 0.0;
            double sumZ = 0.0;
            double datum;
            for (int z = 0; z < height; ++z) {
                for (int x = 0; x < width; ++x) {
                    // With width 3, pixel x = 2, z = 1 is read at 1 * 3 + 2 = 5.
                    datum = flatMatrix[z * width + x];
                    if (!Double.isNaN(datum)) {
                        intensitySum += datum;
                        sumX += datum * (x + matrixOriginX);
                        sumZ += datum * (z + matrixOriginZ);
                    }
                }
            }
            // The sum is zero when every value is NaN or zero, or when positive and negative
            // values cancel; the NaN pair is kept then.
            if (intensitySum != 0.0) {
                // A single lit pixel at x = 3, z = 1 with zero origins gives (3.5, 1.5).
                center[0] = sumX / intensitySum + 0.5;
                center[1] = sumZ / intensitySum + 0.5;
            }
        }

        return center;
    }

    /**
     * Uses zero origins, so the results are plain pixel positions within the array.
     */
    public static double[] matrixCenterOfMass(final double[] flatMatrix, final int width, final int height) {
        return matrixCenterOfMass(flatMatrix, width, height, 0, 0);
    }

    public static void computeAbscissa(final double[] matrix, final int width, final int height, final int matrixOriginX,
            final int matrixOriginZ, final short bias, final double poniX, final double poniZ, final double cosDelta,
            final double sinDelta, final double cosGamma, final double sinGamma, final double pixelSize,
            final double distance, final double wavelength, IAbscissaCalculator<?> calculator, final SigmaType sigmaType,
            final boolean xValuesRefined, final boolean pixelSplitting, final AbscissaType stepAbscissaType)
            throws NumericalComputingException {
        // A null calculator makes the call do nothing. initData runs before the checks below, so
        // the calculator is reset even when they fail.
        if (calculator != null) {
            calculator.initData();
            double norm;
            final double y10 = distance;
            double x11, y11, z11, x1, y1, z1;
            double corrZ, corrX;
            
            // This path does not compare the array length with width * height, so callers must
            // supply at least that many values.
            if ((matrix != null) && (matrixOriginX > -1) && (matrixOriginZ > -1)) {
                
                // Both branches apply the same rotation by gamma and then delta, and differ only
                // in the calculator callback used, the full one after a fresh initData.
                if(calculator.hasSimplifiedAlgorithm()){

                    for (int k = 0; k < height; ++k) {
                        // corrZ depends only on the row, so it is computed once per row.
                        corrZ = CalculationTools.getCorrectedCoordinate(k, matrixOriginZ, poniZ, pixelSize);
                        z11 = corrZ;

                        for (int i = 0; i < width; ++i) {
                            corrX = CalculationTools.getCorrectedCoordinate(i, matrixOriginX, poniX, pixelSize);
                            // rotation by gamma, then by delta
                            x11 = -y10 * sinGamma + corrX * cosGamma;
                            // With gamma = delta = 0, the vector passed on is (corrX, distance,
                            // corrZ).
                            y11 = y10 * cosGamma + corrX * sinGamma;
                            x1 = x11;
                            y1 = y11 * cosDelta + z11 * sinDelta;
                            z1 = -y11 * sinDelta + z11 * cosDelta;
                            norm = CalculationTools.getNorm(x1, y1, z1);
                          
                            // The bias is subtracted from the raw value before the calculator sees
                            // it.
                            calculator.computeAbscissaDataSimplified(i, k, matrixOriginX, matrixOriginZ, x1, y1, z1, norm, matrix[k * width + i]
                                    - bias, wavelength, poniX, poniZ, sigmaType, xValuesRefined, pixelSplitting, stepAbscissaType);
                        }
                    }

                }
                else{
                    calculator.initData();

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
                           
                            calculator.computeAbscissaData(i, k, matrixOriginX, matrixOriginZ, x1, y1, z1, norm, matrix[k * width + i]
                                    - bias, wavelength, poniX, poniZ, sigmaType, xValuesRefined, pixelSplitting, stepAbscissaType);
                            
                        }
                      }
                }

                // The sweep is repeated for each child that is returned, through recursion, until
                // abscissaLoopDone returns null.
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
}
