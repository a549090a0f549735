package fr.ixsario.numericalcomputing.fit.fitter.guesser;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.util.FastMath;

/**
 * Base of the guessers that give guesses of what a gaussian function looks like: norm, mean and
 * sigma
 */
public abstract class AGaussianGuesser {

    protected double norm, mean, sigma;

    /**
     * Hands a copy of the observations sorted by x to fillGuesses, or <code>null</code> when there
     * are less than 3 observations
     * 
     * @param observations
     *            the values from which guesses are computed
     */
    public AGaussianGuesser(Collection<WeightedObservedPoint> observations) {
	WeightedObservedPoint[] pointArray;
	if ((observations == null) || (observations.size() < 3)) {
	    pointArray = null;
	} else {
	    pointArray = observations.toArray(new WeightedObservedPoint[observations.size()]);
	    Arrays.sort(pointArray, new Comparator<WeightedObservedPoint>() {
		@Override
		public int compare(WeightedObservedPoint p1, WeightedObservedPoint p2) {
		    return Double.compare(p1.getX(), p2.getX());
		}
	    });
	}
	fillGuesses(pointArray);
    }

    /**
     * Computes the guesses
     * 
     * @param pointArray
     *            the observations sorted by x, or <code>null</code> if there are too few
     */
    protected abstract void fillGuesses(WeightedObservedPoint[] pointArray);

    /**
     * Guesses a gaussian with no background: norm is the highest y, mean its x, and sigma comes from
     * the full width at half of that height, interpolated between points (or the x range when the
     * data never go below half height)
     * 
     * @param points
     *            the observations, sorted by x
     * @return <code>{norm, mean, sigma}</code>
     */
    protected double[] basicGuess(WeightedObservedPoint[] points) {
	int maxIndex = 0;
	for (int i = 1; i < points.length; i++) {
	    if (points[i].getY() > points[maxIndex].getY()) {
		maxIndex = i;
	    }
	}
	double halfHeight = points[maxIndex].getY() / 2;
	double left = points[0].getX();
	for (int i = maxIndex; i > 0; i--) {
	    if (points[i - 1].getY() < halfHeight) {
		left = interpolateX(points[i - 1], points[i], halfHeight);
		break;
	    }
	}
	double right = points[points.length - 1].getX();
	for (int i = maxIndex; i < points.length - 1; i++) {
	    if (points[i + 1].getY() < halfHeight) {
		right = interpolateX(points[i], points[i + 1], halfHeight);
		break;
	    }
	}
	// FWHM = 2 sqrt(2 ln 2) sigma
	return new double[] { points[maxIndex].getY(), points[maxIndex].getX(),
		(right - left) / (2 * FastMath.sqrt(2 * FastMath.log(2))) };
    }

    private static double interpolateX(WeightedObservedPoint p1, WeightedObservedPoint p2, double y) {
	return p1.getX() + (y - p1.getY()) * (p2.getX() - p1.getX()) / (p2.getY() - p1.getY());
    }

    /**
     * @return <code>{norm, mean, sigma}</code>
     */
    public double[] guess() {
	return new double[] { norm, mean, sigma };
    }

}
