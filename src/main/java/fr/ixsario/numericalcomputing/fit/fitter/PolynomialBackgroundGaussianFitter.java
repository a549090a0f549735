package fr.ixsario.numericalcomputing.fit.fitter;

import fr.ixsario.numericalcomputing.fit.fitter.guesser.ConstantBackgroundGaussianParameterGuesser;

import java.util.List;

import org.apache.commons.math3.fitting.WeightedObservedPoint;

/**
 * A {@link ParametricCurveFitter} for Gaussians on a background aX² + bX + c, which guesses the
 * parameters of one Gaussian in the order h, &mu;, &sigma;, a, b, c
 */
public class PolynomialBackgroundGaussianFitter extends ParametricCurveFitter {

    /**
     * @param maxEval The evaluation limit of the fit; the limits given to each fit are the ones used
     */
    public PolynomialBackgroundGaussianFitter(int maxEval) {
        super(null);
    }

    /**
     * The background is guessed constant: a and b are 0.
     */
    @Override
    public double[] guess(List<WeightedObservedPoint> points) {
        double[] guess = new ConstantBackgroundGaussianParameterGuesser(points).guess();
        return new double[] { guess[0], guess[1], guess[2], 0, 0, guess[3] };
    }

}
