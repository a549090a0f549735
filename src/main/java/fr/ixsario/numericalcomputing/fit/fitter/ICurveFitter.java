package fr.ixsario.numericalcomputing.fit.fitter;

import java.util.List;

import org.apache.commons.math3.analysis.ParametricUnivariateFunction;
import org.apache.commons.math3.fitting.WeightedObservedPoint;

/**
 * A fitter that adjusts the parameters of a {@link ParametricUnivariateFunction} to weighted
 * observed points, and keeps what the last fit computed
 */
public interface ICurveFitter {

    /**
     * Sets the function to fit
     * 
     * @param function The {@link ParametricUnivariateFunction}
     */
    public void setParametricUnivariateFunction(ParametricUnivariateFunction function);

    /**
     * Fits the function to the points
     * 
     * @param points The weighted observed points
     * @param maxEval The maximum number of function evaluations
     * @param maxIter The maximum number of iterations
     * @param guess The initial parameters
     * @return The fitted parameters, in the order of <code>guess</code>
     */
    public double[] fit(List<WeightedObservedPoint> points, int maxEval, int maxIter, double... guess);

    /**
     * Guesses initial parameters from the points
     * 
     * @param points The weighted observed points
     * @return A <code>double[]</code>, or <code>null</code> when this fitter can not guess
     */
    public double[] guess(List<WeightedObservedPoint> points);

    /**
     * @return The standard deviations of the parameters of the last fit, or <code>null</code> if
     *         they could not be computed
     */
    public double[] getComputedStandardDeviation();

    /**
     * @return The weighted sum of squared residuals of the last fit, NaN if it failed
     */
    public double getChiSquare();

    /**
     * @return The number of function evaluations of the last fit, more than its limit if the limit
     *         was reached
     */
    public int getEvaluations();

    /**
     * Sets the threshold under which the covariance matrix is considered singular
     * 
     * @param threshold The threshold
     */
    public void setCovarianceSingularityThreshold(double threshold);

}
