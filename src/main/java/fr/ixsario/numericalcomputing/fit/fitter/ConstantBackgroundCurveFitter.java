package fr.ixsario.numericalcomputing.fit.fitter;

import fr.ixsario.numericalcomputing.fit.fitter.guesser.ConstantBackgroundGaussianParameterGuesser;

import java.util.List;

import org.apache.commons.math3.fitting.WeightedObservedPoint;

/**
 * A {@link ParametricCurveFitter} for a Gaussian on a constant background, which guesses its
 * parameters in the order h, &mu;, &sigma;, a
 */
public class ConstantBackgroundCurveFitter extends ParametricCurveFitter {

    /**
     * @param maxEval The evaluation limit of the fit; the limits given to each fit are the ones used
     */
    public ConstantBackgroundCurveFitter(int maxEval) {
        super(null);
    }

    @Override
    public double[] guess(List<WeightedObservedPoint> points) {
        return new ConstantBackgroundGaussianParameterGuesser(points).guess();
    }

}
