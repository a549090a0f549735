package fr.ixsario.numericalcomputing.fit.fitter.guesser;

import java.util.Collection;

import org.apache.commons.math3.fitting.WeightedObservedPoint;

/**
 * {@link AGaussianGuesser} that gives guesses of what a gaussian function looks like<br/>
 * This guesser considers the background as constant, close to the minimum of the data
 */
public class ConstantBackgroundGaussianParameterGuesser extends AGaussianGuesser {

    protected double a;

    /**
     * Constructs a {@link AGaussianGuesser} that will compute guesses from given values
     * 
     * @param observations
     *            the values from which guesses are computed
     */
    public ConstantBackgroundGaussianParameterGuesser(Collection<WeightedObservedPoint> observations) {
	// The base class collects the observations; the guesses are filled in through fillGuesses.
	super(observations);
    }

    @Override
    protected void fillGuesses(WeightedObservedPoint[] pointArray) {
	if (pointArray == null) {
	    norm = Double.NaN;
	    mean = Double.NaN;
	    sigma = Double.NaN;
	    a = Double.NaN;
	} else {
	    // get minimum value of the data
	    double min = Double.POSITIVE_INFINITY;
	    for (WeightedObservedPoint point : pointArray) {
		if (point.getY() < min) {
		    min = point.getY();
		}
	    }
	    // min stays infinite only when no y is below it, as with an empty array or all-NaN values;
	    // it is then used unscaled.
	    if (!Double.isInfinite(min)) {
		// The background is put just under the lowest point: 200 becomes 198, so every shifted y
		// is at least 2, and -10 becomes -10.1.
		min = min - 0.01 * Math.abs(min);
	    }
	    a = min;
	    // base guess computation considering this minimum is the background
	    for (int i = 0; i < pointArray.length; i++) {
		// Replaces the caller's array entries with background-subtracted copies before the base
		// guess runs.
		pointArray[i] = new WeightedObservedPoint(pointArray[i].getWeight(), pointArray[i].getX(),
			pointArray[i].getY() - min);
	    }
	    double[] gaussianGuess = basicGuess(pointArray);
	    norm = gaussianGuess[0];
	    mean = gaussianGuess[1];
	    sigma = gaussianGuess[2];
	}

    }

    @Override
    public double[] guess() {
	// Order is norm, mean, sigma, then background.
	return new double[] { norm, mean, sigma, a };
    }

}
