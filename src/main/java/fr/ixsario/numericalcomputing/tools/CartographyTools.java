/*
 * Resamples scattered measurements onto a regular two-dimensional grid. regrid derives one common
 * step from the position arrays, builds X and Z grids that span the positions, and passes them to
 * doRegrid. computeRegrid takes the step and the grid from the caller instead. doRegrid puts each
 * sample in its nearest cell and averages the samples of each cell, returning rows indexed by Z
 * and columns indexed by X.
 */
package fr.ixsario.numericalcomputing.tools;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.DoubleSummaryStatistics;

public class CartographyTools implements ICalculationUtilities {
	
	/**
	 * Rounds half up at the given number of decimals through BigDecimal. A value BigDecimal cannot
	 * hold, such as NaN or an infinity, makes the constructor throw, so it is returned unchanged.
	 */
	protected static double getValueRoundedToDecimalDigits (double value, int digits){
		double roundedValue;
		try {
			BigDecimal newValue = new BigDecimal(value);
			newValue = newValue.setScale(digits, BigDecimal.ROUND_HALF_UP);
			roundedValue = newValue.doubleValue();
		} catch (Exception e) {
			roundedValue = value;
		}
		return roundedValue;
	}
	
	/**
	 * X step comes from column 0 of the first two rows of the [x][z] X positions and Z step from
	 * column 0 of the first two rows of the [z][x] Z positions. Both arrays need at least two rows.
	 */
	public static double[] computeCentralSteps ( double[][] initPositionX,
                                                double[][] initPositionZ){
    	

    	double[] centralSteps = new double[2];
    	centralSteps[0] = Math.abs(initPositionX[0][0] - initPositionX[1][0]);
    	centralSteps[1] = Math.abs(initPositionZ[0][0] - initPositionZ[1][0]);

        // The larger of the two steps is used for both axes. Example: an X step of 0.0123 and a Z
        // step of 0.01 give 0.0123, which the rounding below turns into floor(2.46 + 0.5) / 200 =
        // 0.01.
        double finalStep = Math.max(centralSteps[0], centralSteps[1]);

        // Round to the nearest multiple of 0.005
        finalStep = ((Math.floor((finalStep * 200 ) + 0.5)) / 200 );

        System.out.println("Step central X is " + centralSteps[0]);
        System.out.println("Step central Z is " + centralSteps[1]);
        System.out.println("Final step  is " + finalStep);

    	return new double[] {finalStep, finalStep};

    };
    
    private static double[] getColumn(double[][] flatArray, int indexColumn ) {
    	double[] column = new double[flatArray.length];
    	for ( int i =0 ; i < flatArray.length; i++) {
    		column[i] = flatArray[i][indexColumn];
    	}    
    	return column;
    }
    
	/**
	 * Moves each grid value down by half a step; for example, 1.0 with step 0.2 becomes 0.9.
	 */
	public static double[] adjustGrid ( double[] metaGrid, double step) {
		double[] newGrid = new double[metaGrid.length];
		for (int i=0; i < metaGrid.length; i++ ){
			newGrid[i] = metaGrid[i] - 0.5*step ;
		}
		return newGrid;
	};

	/**
	 * Spans the smallest to the largest value over all rows, using round((max - min) / step) + 1
	 * points that start at min. Example: min 0, max 1 and step 0.25 give the 5 points 0, 0.25,
	 * 0.5, 0.75, 1. A step of zero or less gives a single point at min.
	 */
	public static double[] initGrid(double[][] initPos, double centralStep) {
		DoubleSummaryStatistics stats = Arrays.stream(initPos).flatMapToDouble(Arrays::stream).summaryStatistics();
		double max = stats.getMax();
		double min = stats.getMin();
		double intervalCount = 0;
		if (centralStep > 0) {
			intervalCount = ((max - min)/(centralStep));
		}
		int dimension = (int) Math.round(intervalCount+1);
		double[] newGrid = new double[dimension];
		newGrid[0] = min;
		for (int i = 1; i< dimension ; i++) {
			newGrid[i] = newGrid[i-1] + centralStep;
		}
		return newGrid;
	}

	/**
	 * Same point count and spacing as the other initGrid, but the bounds are given directly.
	 */
	public static double[] initGrid(double minGrid, double maxGrid, double centralStep) {
		double intervalCount = 0;
		if (centralStep > 0) {
			intervalCount = ((maxGrid - minGrid)/(centralStep));
		}
		int dimension = (int) Math.round(intervalCount+1);
		double[] newGrid = new double[dimension];
		newGrid[0] = minGrid;
		if (dimension > 1) {
			for (int i = 1; i< dimension ; i++) {
				newGrid[i] = newGrid[i-1] + centralStep;
			}
		}
		return newGrid;
	}


	
	/**
	 * 
	 * @param dataToRegrid
	 * @param initPositionX
	 * @param initPositionZ
	 * @return regrid data
	 */
    public static double[][] regrid(double [][] dataToRegrid, 
            						double[][] initPositionX, 
            						double[][] initPositionZ
									) {
		double[] centralSteps = computeCentralSteps (initPositionX, initPositionZ);
		double[] gridX = initGrid( initPositionX, centralSteps[0]);
		double[] gridZ = initGrid( initPositionZ, centralSteps[1]);

		return doRegrid(dataToRegrid, initPositionX, initPositionZ, gridX[0], gridX.length, gridZ[0], gridZ.length,centralSteps[0], centralSteps[1]);
    }

    /**
     *
     * @param dataToRegrid
     * @param posMotX
     * @param posMotZ
     * @param steps (stepX, stepZ)
     * @param minGridX
     * @param dimGridX
     * @param minGridZ
     * @param dimGridZ
     * @return regrid data
     */
    public static double[][] computeRegrid ( double[][] dataToRegrid,
            double[][] posMotX,
            double[][] posMotZ, double[] steps, double minGridX, int dimGridX, double minGridZ, int dimGridZ) {

   	 return doRegrid(dataToRegrid, posMotX, posMotZ, minGridX, dimGridX, minGridZ, dimGridZ, steps[0], steps[1]);
    }
    
    private static double[][] doRegrid (double[][] pixelValueOrigin, 
									    double[][] initPositionX, 
									    double[][] initPositionZ, 
									    double minX,
									    int gridDimX,
									    double minZ, 
									    int gridDimZ,
									    double stepX,
									    double stepZ){

    
    	// Weights count the samples that land in each cell, for the averaging at the end.
    	double[][] pixelValueCorrected = new double[gridDimZ][gridDimX];
    	double[][] pixelWeight = new double[gridDimZ][gridDimX];
    	try{
			// With one row in each position array, the samples form a flat list: sample i sits at
			// (X[0][i], Z[0][i]) and carries value[0][i].
			if (initPositionZ.length == 1 && initPositionX.length == 1) {    		
				int size = initPositionZ[0].length;
				for (int i = 0; i< size ; i++) {
					// The nearest cell comes from rounding; for example, min 0, step 0.01 and
					// position 0.034 give 3.4, so cell 3.
					int corPixelIndexX = (int) Math.round(((initPositionX[0][i]-minX)/ stepX));
					int corPixelIndexZ = (int) Math.round(((initPositionZ[0][i]-minZ)/ stepZ));

					pixelValueCorrected[corPixelIndexZ][corPixelIndexX] += pixelValueOrigin[0][i];
					pixelWeight[corPixelIndexZ][corPixelIndexX] += 1;

				}
			}else {
				// Otherwise X positions are read as [x][z] and Z positions as [z][x], as
				// computeCentralSteps expects, and values follow the X layout [x][z].
				for (int i = 0; i< initPositionZ.length ; i++) {
					for (int j = 0; j< initPositionX.length ; j++) {
						if (i == initPositionZ.length -1 && j == 0) {
							System.out.println("stop here");
						}
						int corPixelIndexX = (int) Math.round(((initPositionX[j][i]-minX)/ stepX));
						int corPixelIndexZ = (int) Math.round(((initPositionZ[i][j]-minZ)/ stepZ));
						pixelValueCorrected[corPixelIndexZ][corPixelIndexX] += pixelValueOrigin[j][i];
						pixelWeight[corPixelIndexZ][corPixelIndexX] += 1;
					}
				}
			}
    	}catch(Exception e) {
    		// A sample outside the grid, or arrays of other shapes, leave no usable grid.
    		throw new IllegalArgumentException("The positions do not fit the regrid grid", e);
    	}
		
		// Average of the values accumulated in each cell
		for(int i = 0; i < gridDimZ; i++) {
			for(int j = 0; j < gridDimX; j++) {
				// A cell that received no sample divides 0 by 0 and therefore holds NaN.
				pixelValueCorrected[i][j] /= pixelWeight[i][j];
			}
		}
		return pixelValueCorrected;
	}
}
