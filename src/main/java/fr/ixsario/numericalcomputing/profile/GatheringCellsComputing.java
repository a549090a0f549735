package fr.ixsario.numericalcomputing.profile;

import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.numericalcomputing.exception.CalculationInputException;
import fr.ixsario.numericalcomputing.exception.NumericalComputingException;
import fr.ixsario.numericalcomputing.tools.CalculationTools;
import fr.ixsario.numericalcomputing.tools.ICalculationUtilities;
import fr.ixsario.numericalcomputing.tools.SigmaType;

import java.util.Arrays;

public class GatheringCellsComputing implements ICalculationUtilities {

	/**
	 * <p>
	 * CircleGathering profile calculation:
	 * </p>
	 * 
	 * <p>
	 * Sort and sum up every cell of the matrix according to the 2Theta value associated to them. The goal is to build
	 * a spectrum, A[2Theta].
	 * </p>
	 * 
	 * <p>
	 * Each position of the spectrum is normalised by the total surface contributing to it.
	 * </p>
	 * 
	 * <p>
	 * Computing of the sigma: <br/>
	 * 
	 * 
	 * <pre>
	 * Y
	 * |
	 * |     __Y1______&#47;D
	 * |   /          &#47;
	 * |  /           &#47;
	 * | /            &#47;
	 * |/_____________&#47;
	 * ----------------------- Z
	 * 		Z1
	 * </pre>
	 * 
	 * <br/>
	 * <ul>
	 * <li>D : distance sample to detector</li>
	 * <li>Y1 : is the corrected y value. See
	 * {@link CalculationTools#getY1(double, double, double, double)} for more information on the calculation of Y1.
	 * </li>
	 * <li>Z1 : is the corrected z value. See
	 * {@link CalculationTools#getZ1(double, double, double, double)} for more information on the calculation of Z1.
	 * </li>
	 * </ul>
	 * </p>
	 * 
	 * @param lambda
	 *            the wavelength.
	 * @return The Arrays size is 4:<br/>
	 *         <ol>
	 *         <li>The computed spectrum: index 0</li>
	 *         <li>The computed sigma of the profile: index 1</li>
	 *         <li>The computed 2Theta (in degrees) of the profile: index 2</li>
	 *         <li>The computed q of the profile: index 3</li>
	 *         </ol>
	 */
	@Deprecated
	public static double[][] tiltedCircleGathering(final double[][] matrix, final double poniX, final double poniZ,
			final double delta, final double pixelSize, final double distance, final double gain, final short bias,
			final double detectorBasedUncertainty, final double lambda) throws NumericalComputingException {
		double[][] result = new double[4][];
		if (matrix != null) {

			double cosTilt = Math.cos(delta);
			double sinTilt = Math.sin(delta);

			double[][] twoTheta = new double[matrix.length][];
			double min2Theta = Double.POSITIVE_INFINITY;
			double max2Theta = Double.NEGATIVE_INFINITY;
			// First pass: the 2θ of every pixel and the range of 2θ. NaN angles are kept in
			// twoTheta but don't change min2Theta or max2Theta.
			for (int z = 0; z < matrix.length; z++) {
				twoTheta[z] = new double[matrix[z].length];
				for (int x = 0; x < matrix[z].length; x++) {
					double corrY = distance;
					double corrX = CalculationTools.getCorrectedCoordinate(x, 0, poniX, pixelSize);
					double corrZ = CalculationTools.getCorrectedCoordinate(z, 0, poniZ, pixelSize);
					double x1 = corrX;
					double y1 = CalculationTools.getY1(corrY, cosTilt, corrZ, sinTilt);
					double z1 = CalculationTools.getZ1(corrY, cosTilt, corrZ, sinTilt);
					double norm = CalculationTools.getNorm(x1, y1, z1);
					double theta2 = CalculationTools.get2Theta(y1, norm);
					if (!Double.isNaN(theta2)) {
						if (theta2 > max2Theta) {
							max2Theta = theta2;
						}
						if (theta2 < min2Theta) {
							min2Theta = theta2;
						}
					}
					twoTheta[z][x] = theta2;
				}
			}

			// One bin is the angle of one pixel at the distance, e.g. pixelSize 172 and distance
			// 200 give 0.00086.
			double step = pixelSize / (distance * 1000);
			int length = NumberArrayUtils.recoverLength(min2Theta, max2Theta, step);
			if (length > -1) {
				// Ending at min2Theta + step*length makes the bins whole steps wide from
				// min2Theta.
				double effectiveMax = min2Theta + step * length;
				double[] twoThetaArray = NumberArrayUtils.buildArray(min2Theta, step, effectiveMax);
				double[] spectrumResult = new double[twoThetaArray.length];
				// NaN marks a bin that no pixel reached, which is not the same as a bin whose sum
				// is 0.
				Arrays.fill(spectrumResult, Double.NaN);
				// Sums up the total surface contributing to each position in
				// the spectrum.
				double[] totalSurface = new double[twoThetaArray.length];

				// Second pass: NaN pixels are skipped. Others lose the bias and go into the bin of
				// their own 2θ.
				for (int z = 0; z < matrix.length; z++) {
					for (int x = 0; x < matrix[z].length; x++) {
						double corrY = distance;
						double corrX = CalculationTools.getCorrectedCoordinate(x, 0, poniX, pixelSize);
						double corrZ = CalculationTools.getCorrectedCoordinate(z, 0, poniZ, pixelSize);
						double x1 = corrX;
						double y1 = CalculationTools.getY1(corrY, cosTilt, corrZ, sinTilt);
						double z1 = CalculationTools.getZ1(corrY, cosTilt, corrZ, sinTilt);
						double norm = CalculationTools.getNorm(x1, y1, z1);
						double intensity = matrix[z][x];
						if (!Double.isNaN(intensity)) {
							// minus bias
							intensity -= bias;
							int index = CalculationTools.get2ThetaIndex(twoTheta[z][x], min2Theta, distance, pixelSize);

							if (Double.isNaN(spectrumResult[index])) {
								spectrumResult[index] = intensity;
							} else {
								spectrumResult[index] += intensity;
							}
							// The surface is weighted by the Ewald correction, not counted as 1
							// per pixel.
							totalSurface[index] += CalculationTools.getEwaldSphericalCorrection(x1, y1, z1, cosTilt,
									sinTilt, 1.0, 0.0, norm);
						}
					}
				}

				// Normalization of the spectrum
				double[] sigma = CalculationTools.calculateMeanIntensityAndSigma(spectrumResult, totalSurface, gain,
						detectorBasedUncertainty);

				double[] q = new double[twoThetaArray.length];
				// q must be worked out while the angle is still in radians. Only then is it turned
				// into degrees.
				for (int i = 0; i < twoThetaArray.length; i++) {
					q[i] = CalculationTools.getQFrom2ThetaRadians(twoThetaArray[i], lambda);
					twoThetaArray[i] = Math.toDegrees(twoThetaArray[i]);
				}

				result[0] = spectrumResult;
				result[1] = sigma;
				result[2] = twoThetaArray;
				result[3] = q;
			}
		}
		return result;
	}

	public static final double SIGMA_GAIN = 3.6;

	/**
	 * Gives 0 for bad input. Otherwise it is the floor of the largest corner distance plus 2. The
	 * +2 allows that index and the floor+1 crown of pixel splitting. E.g. corner 10.7 gives 12
	 * bins. Pixels at or beyond this many bins are dropped by addIntensityAndSurface.
	 */
	public static final int getCircleResultLength(final int width, final int height, final double[] distanceToPONI) {
		int distCenterMax;
		if ((distanceToPONI == null) || (width <= 0) || (height <= 0) || (distanceToPONI.length != width * height)) {
			distCenterMax = 0;
		} else {
			int xmax = width - 1, ymax = height - 1;
			distCenterMax = 2 + (int) Math.floor(CalculationTools.getMaximumValue(new double[] { distanceToPONI[0],
					distanceToPONI[xmax], distanceToPONI[ymax * width], distanceToPONI[ymax * width + xmax], }));
		}
		return distCenterMax;
	}

	/**
	 * The spectrum is still divided by the surface, but every sigma is NaN.
	 */
	public static double[] meanSpectrumAndGetInvalidSigma(final double[] spectrumResult,
			final double[] totalSurface) {
		CalculationTools.divideSpectrum(spectrumResult, totalSurface);
		double[] sigma = new double[spectrumResult.length];
		Arrays.fill(sigma, Double.NaN);
		return sigma;
	}

	/**
	 * Divides spectrumResult in place by totalSurface. A null or unknown sigmaType gives a NaN
	 * sigma.
	 */
	public static double[] calculateMeanIntensityAndGetSigma(final double[] spectrumResult,
			final double[] totalSurface, final double[] squareIntensities, final double gain,
			final double detectorBasedUncertainty, final SigmaType sigmaType) throws CalculationInputException {
		double[] sigma;
		if (sigmaType == null) {
			sigma = meanSpectrumAndGetInvalidSigma(spectrumResult, totalSurface);
		} else {
			switch (sigmaType) {
			case POISSON:
				sigma = CalculationTools.calculateMeanIntensityAndSigma(spectrumResult, totalSurface, gain,
						detectorBasedUncertainty);
				break;
			case VARIANCE:
				sigma = CalculationTools.calculateMeanIntensityAndSigmaVar(spectrumResult, squareIntensities,
						totalSurface, detectorBasedUncertainty);
				break;
			case MAX:
				sigma = CalculationTools.calculateSigma(spectrumResult, totalSurface, gain, detectorBasedUncertainty,
						false);
				double[] sigmaVariance = CalculationTools.calculateMeanIntensityAndSigmaVar(spectrumResult,
						squareIntensities, totalSurface, detectorBasedUncertainty);
				// Takes the larger sigma at each index. If either side is NaN the comparison is
				// false, so the first sigma is kept.
				for (int i = 0; i < sigma.length; i++) {
					if (sigmaVariance[i] > sigma[i]) {
						sigma[i] = sigmaVariance[i];
					}
				}
				break;
			default:
				sigma = meanSpectrumAndGetInvalidSigma(spectrumResult, totalSurface);
				break;
			}
		}
		return sigma;
	}

	public static double[][] circleGatheringCalculationSigmaWithIntegerCrownCenters(final double[] flatMatrix,
			final int width, final int height, final int matrixOriginX, final int matrixOriginZ, final int originalWidth,
			final int originalHeight, final double centerX, final double centerZ, final double pixelSize,
			final double distance, final double gain, final short bias, final double detectorBasedUncertainty,
			final double lambda, final boolean pixelSplit, final boolean ewaldSphericalCorrection,
			final double[] distanceToPONI, final SigmaType sigmaType) throws NumericalComputingException {
		double[][] result = new double[4][];
		// Width or height 0 is allowed. If distanceToPONI is null, all four results stay null. If
		// it is empty, only indices 0 and 1 get empty arrays.
		if ((flatMatrix != null) && (width > -1) && (height > -1) && (flatMatrix.length == width * height)) {
			double[] squareIntensities = new double[getCircleResultLength(width, height, distanceToPONI)];
			if (distanceToPONI != null) {
				if (distanceToPONI.length == 0) {
					result[0] = new double[0];
					result[1] = new double[0];
				} else {
					int xmax = width - 1, zmax = height - 1;
					// Bins start as NaN so that crowns nobody reached stay NaN after
					// normalisation. squareIntensities starts at 0 and is set on first use.
					double[] spectrumResult = new double[getCircleResultLength(width, height, distanceToPONI)];
					Arrays.fill(spectrumResult, Double.NaN);
					// Sums up the total surface contributing to each position
					// in the spectrum.
					double[] totalSurface = new double[spectrumResult.length];

					double currentValue, pixelDistance, alpha;
					int distanceFloor, flatIndex, distanceRound;
					for (int z = 0; z <= zmax; z++) {
						for (int x = 0; x <= xmax; x++) {
							flatIndex = z * width + x;
							currentValue = flatMatrix[flatIndex];
							if (!Double.isNaN(currentValue)) {
								currentValue -= bias;
								pixelDistance = distanceToPONI[flatIndex];
								distanceFloor = (int) Math.floor(pixelDistance);
								// Math.round rounds halves up, so a distance of 3.5 goes to crown
								// 4.
								distanceRound = (int) Math.round(pixelDistance);
								// Share of the pixel that goes to the next crown, e.g. distance
								// 3.25 puts 0.25 of value and surface in crown 4 and 0.75 in crown
								// 3.
								alpha = pixelDistance - distanceFloor;
								if (pixelSplit) {
									// split the pixel between the two neighbouring crowns
									addIntensityAndSurface(currentValue * alpha, alpha, spectrumResult,
											squareIntensities, totalSurface, distanceFloor + 1);
									addIntensityAndSurface(currentValue * (1 - alpha), (1 - alpha), spectrumResult,
											squareIntensities, totalSurface, distanceFloor);
								} else {
									// the whole pixel goes to the nearest crown
									addIntensityAndSurface(currentValue, 1, spectrumResult, squareIntensities,
											totalSurface, distanceRound);
								}
							}
						}

					}

					// Normalization of the spectrum
					double[] sigma = calculateMeanIntensityAndGetSigma(spectrumResult, totalSurface, squareIntensities,
							gain, detectorBasedUncertainty, sigmaType);
					double[] twoTheta = new double[spectrumResult.length];
					double[] q = new double[spectrumResult.length];
					for (int i = 0; i < twoTheta.length; i++) {
						// 2θ of crown i at radius i pixels from the PONI, for the full image and a
						// sub-region alike, with the same units as the step of the tilted method.
						twoTheta[i] = Math.atan(pixelSize * i / (1000 * distance));
						q[i] = CalculationTools.getQFrom2ThetaRadians(twoTheta[i], lambda);
						// The cos³ correction comes after normalisation and applies to both the
						// spectrum and sigma. It must happen before twoTheta is turned into
						// degrees.
						if (ewaldSphericalCorrection) {
							double cosCube = CalculationTools.cube(Math.cos(twoTheta[i]));
							spectrumResult[i] /= cosCube;
							sigma[i] /= cosCube;
						}
						twoTheta[i] = Math.toDegrees(twoTheta[i]);
					}

					result[0] = spectrumResult;
					result[1] = sigma;
					result[2] = twoTheta;
					result[3] = q;
				}
			}
		}
		return result;
	}

	/**
	 * Full image with origin 0,0.
	 */
	public static double[][] circleGatheringCalculationSigmaWithIntegerCrownCenters(final double[] flatMatrix,
			final int width, final int height, final double centerX, final double centerZ, final double pixelSize,
			final double distance, final double gain, final short bias, final double detectorBasedUncertainty,
			final double lambda, final boolean pixelSplit, final boolean ewaldSphericalCorrection,
			final double[] distanceToPONI, final SigmaType sigmaType) throws NumericalComputingException {
		return circleGatheringCalculationSigmaWithIntegerCrownCenters(flatMatrix, width, height, 0, 0, width, height,
				centerX, centerZ, pixelSize, distance, gain, bias, detectorBasedUncertainty, lambda, pixelSplit,
				ewaldSphericalCorrection, distanceToPONI, sigmaType);
	}

	/**
	 * An index past the end drops the contribution without error. The first value replaces the NaN
	 * mark. Squares are added per contribution, not per pixel.
	 */
	protected static void addIntensityAndSurface(final double intensity, final double surface,
			final double[] intensities, final double[] squareIntensities, final double[] surfaces, final int index) {
		if (index < intensities.length) {
			if (Double.isNaN(intensities[index])) {
				intensities[index] = intensity;
				squareIntensities[index] = Math.pow(intensity, 2);
			} else {
				intensities[index] += intensity;
				squareIntensities[index] += Math.pow(intensity, 2);
			}
			surfaces[index] += surface;
		}
	}
}
