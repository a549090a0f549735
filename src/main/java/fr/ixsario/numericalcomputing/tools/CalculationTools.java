package fr.ixsario.numericalcomputing.tools;

import fr.ixsario.numericalcomputing.exception.CalculationInputException;

import java.util.Map;

/**
 * Static calculations shared by the profiles, the 2θ calculators and the fits. Pixel sizes are in
 * µm, distances in mm and angles in radians.
 */
public final class CalculationTools {

    private CalculationTools() {
    }

    public static double square(final double value) {
        return value * value;
    }

    public static double cube(final double value) {
        return value * value * value;
    }

    public static double getNorm(final double x1, final double y1, final double z1) {
        return Math.sqrt(x1 * x1 + y1 * y1 + z1 * z1);
    }

    /**
     * @return The angle in radians between the beam (y axis) and the point.
     */
    public static double get2Theta(final double y1, final double norm) {
        return Math.acos(Math.max(-1, Math.min(1, y1 / norm)));
    }

    /**
     * @return The angle of one pixel at the distance in radians, e.g. 172 µm at 200 mm give 0.00086.
     */
    public static double getDefault2ThetaStep(final double pixelSize, final double distance) {
        return pixelSize / (distance * 1000);
    }

    /**
     * @return The index of the nearest point in the 2θ array that starts at min2Theta with the
     *         default step.
     */
    public static int get2ThetaIndex(final double twoTheta, final double min2Theta, final double distance,
            final double pixelSize) {
        return (int) Math.round((twoTheta - min2Theta) / getDefault2ThetaStep(pixelSize, distance));
    }

    /**
     * @return The distance in mm from the PONI (in pixels of the full image) to the centre of the
     *         pixel index + matrixOrigin.
     */
    public static double getCorrectedCoordinate(final int index, final int matrixOrigin, final double poni,
            final double pixelSize) {
        return (index + matrixOrigin + 0.5 - poni) * pixelSize / 1000;
    }

    /**
     * @return y after the rotation by the tilt about the x axis.
     */
    public static double getY1(final double corrY, final double cosTilt, final double corrZ, final double sinTilt) {
        return corrY * cosTilt + corrZ * sinTilt;
    }

    /**
     * @return z after the rotation by the tilt about the x axis.
     */
    public static double getZ1(final double corrY, final double cosTilt, final double corrZ, final double sinTilt) {
        return -corrY * sinTilt + corrZ * cosTilt;
    }

    /**
     * @return The cos³ weight of a pixel at norm from the sample, the detector being at distance.
     */
    public static double getEwaldSphericalCorrection(final double distance, final double norm) {
        return cube(distance / norm);
    }

    /**
     * @return The cos³ weight of the angle between the point and the detector normal, which is the
     *         y axis rotated by gamma then delta.
     */
    public static double getEwaldSphericalCorrection(final double x1, final double y1, final double z1,
            final double cosDelta, final double sinDelta, final double cosGamma, final double sinGamma,
            final double norm) {
        return cube((-x1 * sinGamma + y1 * cosGamma * cosDelta - z1 * cosGamma * sinDelta) / norm);
    }

    public static double getQFrom2ThetaRadians(final double twoThetaRadians, final double lambda) {
        return 4 * Math.PI * Math.sin(twoThetaRadians / 2) / lambda;
    }

    /**
     * @return The index of the nearest ψ in {0, psiStep, ..., 360 - psiStep}, ψ being the angle in
     *         degrees of (x1, z1) from the x axis; a full turn gives 0 and NaN gives -1.
     */
    public static int getPsiIndex(final double x1, final double y1, final double z1, final double psiStep) {
        double psi = Math.toDegrees(Math.atan2(z1, x1));
        if (psi < 0) {
            psi += 360;
        }
        int index = -1;
        if (!Double.isNaN(psi)) {
            index = (int) Math.round(psi / psiStep);
            if (index >= Math.round((360 - psiStep) / psiStep) + 1) {
                index = 0;
            }
        }
        return index;
    }

    /**
     * Divides spectrum in place by totalSurface.
     * 
     * @return The Poisson sigma of each mean, NaN where the surface is 0.
     */
    public static double[] calculateMeanIntensityAndSigma(final double[] spectrum, final double[] totalSurface,
            final double gain, final double detectorBasedUncertainty) {
        return calculateSigma(spectrum, totalSurface, gain, detectorBasedUncertainty, true);
    }

    /**
     * @return The Poisson sigma of each mean sqrt(gain * sum + surface * uncertainty²) / surface.
     *         The spectrum is divided in place by totalSurface only when divide is true.
     */
    public static double[] calculateSigma(final double[] spectrum, final double[] totalSurface, final double gain,
            final double detectorBasedUncertainty, final boolean divide) {
        double[] sigma = new double[spectrum.length];
        for (int i = 0; i < spectrum.length; i++) {
            double surface = totalSurface[i];
            sigma[i] = surface == 0 ? Double.NaN
                    : Math.sqrt(gain * Math.max(spectrum[i], 0) + surface * square(detectorBasedUncertainty)) / surface;
            if (divide) {
                spectrum[i] /= surface;
            }
        }
        return sigma;
    }

    /**
     * Divides spectrum in place by totalSurface.
     * 
     * @return The sigma of each mean from the spread of the contributions: sqrt((Q/A - mean²) / A),
     *         Q being the sum of squares and A the surface; NaN where A is 0.
     */
    public static double[] calculateMeanIntensityAndSigmaVar(final double[] spectrum,
            final double[] squareIntensities, final double[] totalSurface, final double detectorBasedUncertainty) {
        double[] sigma = new double[spectrum.length];
        for (int i = 0; i < spectrum.length; i++) {
            double surface = totalSurface[i];
            spectrum[i] /= surface;
            sigma[i] = surface == 0 ? Double.NaN
                    : Math.sqrt(Math.max(squareIntensities[i] / surface - square(spectrum[i]), 0) / surface);
        }
        return sigma;
    }

    /**
     * @return The Poisson sigma of the sum (or mean) of the non-NaN pixels of a column, minus bias;
     *         NaN when there is none.
     */
    public static double calculateSigmaForProjectionX(final double[][] matrix, final int column, final int height,
            final double gain, final double detectorBasedUncertainty, final double bias,
            final boolean isMeanProjection) {
        double sum = 0;
        int count = 0;
        for (int z = 0; z < height; z++) {
            if ((matrix[z] != null) && (column < matrix[z].length) && !Double.isNaN(matrix[z][column])) {
                sum += matrix[z][column] - bias;
                count++;
            }
        }
        return getProjectionSigma(sum, count, gain, detectorBasedUncertainty, isMeanProjection);
    }

    /**
     * @return The Poisson sigma of the sum (or mean) of the non-NaN pixels of a row, minus bias; NaN
     *         when there is none.
     */
    public static double calculateSigmaForProjectionZ(final double[][] matrix, final int row, final int width,
            final double gain, final double detectorBasedUncertainty, final double bias,
            final boolean isMeanProjection) {
        double sum = 0;
        int count = 0;
        for (int x = 0; (matrix[row] != null) && (x < width) && (x < matrix[row].length); x++) {
            if (!Double.isNaN(matrix[row][x])) {
                sum += matrix[row][x] - bias;
                count++;
            }
        }
        return getProjectionSigma(sum, count, gain, detectorBasedUncertainty, isMeanProjection);
    }

    private static double getProjectionSigma(final double sum, final int count, final double gain,
            final double detectorBasedUncertainty, final boolean isMeanProjection) {
        double sigma = count == 0 ? Double.NaN
                : Math.sqrt(gain * Math.max(sum, 0) + count * square(detectorBasedUncertainty));
        return isMeanProjection ? sigma / count : sigma;
    }

    public static void divideSpectrum(final double[] spectrum, final double[] totalSurface) {
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i] /= totalSurface[i];
        }
    }

    /**
     * @return The point-wise mean of the spectra, as long as the first one.
     */
    public static double[] meanSprectra(final double[]... spectra) {
        double[] mean = new double[spectra[0].length];
        for (int i = 0; i < mean.length; i++) {
            for (double[] spectrum : spectra) {
                mean[i] += spectrum[i];
            }
            mean[i] /= spectra.length;
        }
        return mean;
    }

    /**
     * @return Point-wise sqrt(Σσ²) / N when meanError is true (the sigma of a mean of N spectra),
     *         else sqrt(Σσ² / N).
     */
    public static double[] quadraticMean(final int length, final boolean meanError, final double[]... spectra) {
        double[] result = new double[length];
        for (int i = 0; i < length; i++) {
            for (double[] spectrum : spectra) {
                result[i] += square(spectrum[i]);
            }
            result[i] = meanError ? Math.sqrt(result[i]) / spectra.length : Math.sqrt(result[i] / spectra.length);
        }
        return result;
    }

    /**
     * @return The sum (or mean) of the non-NaN pixels of a column, each minus dark and bias; NaN when
     *         there is none.
     */
    public static double sumMatrixColumnValues(final double[][] matrix, final int column, final double dark,
            final double bias, final boolean averageIntensity) {
        double sum = 0;
        int count = 0;
        for (double[] row : matrix) {
            if ((row != null) && (column < row.length) && !Double.isNaN(row[column])) {
                sum += row[column] - dark - bias;
                count++;
            }
        }
        return count == 0 ? Double.NaN : averageIntensity ? sum / count : sum;
    }

    /**
     * @return The sum of the non-NaN pixels of a row minus bias each, minus dark once (dark being the
     *         sum of the columns' dark values), divided by the pixel count when averageIntensity; NaN
     *         when there is none.
     */
    public static double sumMatrixRowValues(final double[][] matrix, final int row, final double dark,
            final double bias, final boolean averageIntensity) {
        double sum = 0;
        int count = 0;
        for (int x = 0; (matrix[row] != null) && (x < matrix[row].length); x++) {
            if (!Double.isNaN(matrix[row][x])) {
                sum += matrix[row][x] - bias;
                count++;
            }
        }
        sum -= dark;
        return count == 0 ? Double.NaN : averageIntensity ? sum / count : sum;
    }

    /**
     * @return The largest non-NaN value, NaN when there is none.
     */
    public static double getMaximumValue(final double... values) {
        return getMaximumValueWithIndex(values)[0];
    }

    /**
     * @return {maximum, index} over the non-NaN values, the first one on ties; {NaN, NaN} when there
     *         is none.
     */
    public static double[] getMaximumValueWithIndex(final double[] values) {
        return getExtremumWithIndex(values, true);
    }

    /**
     * @return {minimum, index} over the non-NaN values, the first one on ties; {NaN, NaN} when there
     *         is none.
     */
    public static double[] getMinimumValueWithIndex(final double[] values) {
        return getExtremumWithIndex(values, false);
    }

    /**
     * @return {maximum, frame id} over the non-null, non-NaN values; {NaN, NaN} when there is none.
     */
    public static double[] getMaximumValueWithIndex(final Map<Integer, Double> values) {
        return getExtremumWithIndex(values, true);
    }

    /**
     * @return {minimum, frame id} over the non-null, non-NaN values; {NaN, NaN} when there is none.
     */
    public static double[] getMinimumValueWithIndex(final Map<Integer, Double> values) {
        return getExtremumWithIndex(values, false);
    }

    private static double[] getExtremumWithIndex(final double[] values, final boolean maximum) {
        double[] result = { Double.NaN, Double.NaN };
        for (int i = 0; i < values.length; i++) {
            if (isBetter(values[i], result[0], maximum)) {
                result[0] = values[i];
                result[1] = i;
            }
        }
        return result;
    }

    private static double[] getExtremumWithIndex(final Map<Integer, Double> values, final boolean maximum) {
        double[] result = { Double.NaN, Double.NaN };
        for (Map.Entry<Integer, Double> entry : values.entrySet()) {
            Double value = entry.getValue();
            if ((value != null) && isBetter(value, result[0], maximum)) {
                result[0] = value;
                result[1] = entry.getKey();
            }
        }
        return result;
    }

    private static boolean isBetter(final double value, final double best, final boolean maximum) {
        return !Double.isNaN(value) && (Double.isNaN(best) || (maximum ? value > best : value < best));
    }

    /**
     * @return {maximum, position} of the mean of windowsLength consecutive values (NaN skipped), the
     *         position being the window's centre in values.
     * @throws CalculationInputException
     *             If values is null or empty or windowsLength is not in [1, values.length].
     */
    public static double[] getDynamicMaximumValueWithIndex(final double[] values, final int windowsLength)
            throws CalculationInputException {
        if ((values == null) || (windowsLength < 1) || (windowsLength > values.length)) {
            throw new CalculationInputException("Invalid values or windows length for the dynamic maximum: "
                    + windowsLength);
        }
        double[] means = new double[values.length - windowsLength + 1];
        for (int i = 0; i < means.length; i++) {
            double sum = 0;
            int count = 0;
            for (int j = i; j < i + windowsLength; j++) {
                if (!Double.isNaN(values[j])) {
                    sum += values[j];
                    count++;
                }
            }
            means[i] = sum / count;
        }
        double[] result = getMaximumValueWithIndex(means);
        result[1] += (windowsLength - 1) / 2;
        return result;
    }

    /**
     * @return The index of the smallest value not below value, or the last index when there is none.
     */
    public static int getClosestIndexToSuperiorValue(final double[] values, final double value) {
        int index = -1;
        for (int i = 0; i < values.length; i++) {
            if ((values[i] >= value) && ((index < 0) || (values[i] < values[index]))) {
                index = i;
            }
        }
        return index < 0 ? values.length - 1 : index;
    }

    /**
     * @return The index of the largest value not above value, or 0 when there is none.
     */
    public static int getClosestIndexToInferiorValue(final double[] values, final double value) {
        int index = -1;
        for (int i = 0; i < values.length; i++) {
            if ((values[i] <= value) && ((index < 0) || (values[i] > values[index]))) {
                index = i;
            }
        }
        return index < 0 ? 0 : index;
    }

    /**
     * @return The first index of an ascending array whose value is at least value, or the length
     *         when there is none.
     */
    public static int getMinIndexInSortedArray(final double[] sortedValues, final double value) {
        int low = 0, high = sortedValues.length;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (sortedValues[middle] >= value) {
                high = middle;
            } else {
                low = middle + 1;
            }
        }
        return low;
    }

    /**
     * @return The last index of an ascending array whose value is at most value, or -1 when there is
     *         none.
     */
    public static int getMaxIndexInSortedArray(final double[] sortedValues, final double value) {
        int low = 0, high = sortedValues.length;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (sortedValues[middle] <= value) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low - 1;
    }
}
