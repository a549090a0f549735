package fr.ixsario.numericalcomputing.fit.fitter;

import java.util.List;

import org.apache.commons.math3.analysis.ParametricUnivariateFunction;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer.Optimum;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DiagonalMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularMatrixException;
import org.apache.commons.math3.util.Pair;

/**
 * An {@link ICurveFitter} that does a weighted least squares fit with the Levenberg-Marquardt
 * optimizer
 */
public class ParametricCurveFitter implements ICurveFitter {

    /** Default threshold under which the covariance matrix is considered singular */
    public static final double DEFAULT_COVARIANCE_SINGULARITY_THRESHOLD = 1e-14;

    protected ParametricUnivariateFunction function;

    private double covarianceSingularityThreshold;
    private double chiSquare;
    private double[] standardDeviation;
    private int evaluations;

    /**
     * @param function The function to fit, which may be <code>null</code> until
     *            {@link #setParametricUnivariateFunction(ParametricUnivariateFunction)} sets it
     */
    public ParametricCurveFitter(ParametricUnivariateFunction function) {
        this.function = function;
        covarianceSingularityThreshold = DEFAULT_COVARIANCE_SINGULARITY_THRESHOLD;
        chiSquare = Double.NaN;
    }

    @Override
    public void setParametricUnivariateFunction(ParametricUnivariateFunction function) {
        this.function = function;
    }

    /**
     * Minimizes the sum of weight * (y - f(x))². When the evaluation limit is reached,
     * {@link #getEvaluations()} is set above <code>maxEval</code> and the
     * {@link TooManyEvaluationsException} is thrown on.
     */
    @Override
    public double[] fit(List<WeightedObservedPoint> points, int maxEval, int maxIter, double... guess) {
        // What a failed fit leaves behind
        chiSquare = Double.NaN;
        standardDeviation = null;
        evaluations = 0;
        final double[] x = new double[points.size()];
        double[] target = new double[x.length];
        double[] weights = new double[x.length];
        int i = 0;
        for (WeightedObservedPoint point : points) {
            x[i] = point.getX();
            target[i] = point.getY();
            weights[i++] = point.getWeight();
        }
        final ParametricUnivariateFunction f = function;
        // The function values and gradients at each x
        MultivariateJacobianFunction model = new MultivariateJacobianFunction() {
            @Override
            public Pair<RealVector, RealMatrix> value(RealVector point) {
                double[] parameters = point.toArray();
                double[] values = new double[x.length];
                double[][] jacobian = new double[x.length][];
                for (int k = 0; k < x.length; k++) {
                    values[k] = f.value(x[k], parameters);
                    jacobian[k] = f.gradient(x[k], parameters);
                }
                return new Pair<RealVector, RealMatrix>(new ArrayRealVector(values, false),
                        new Array2DRowRealMatrix(jacobian, false));
            }
        };
        LeastSquaresBuilder builder = new LeastSquaresBuilder().maxEvaluations(maxEval).maxIterations(maxIter)
                .start(guess).target(target).weight(new DiagonalMatrix(weights)).model(model);
        Optimum optimum;
        try {
            optimum = new LevenbergMarquardtOptimizer().optimize(builder.build());
        } catch (TooManyEvaluationsException e) {
            evaluations = maxEval + 1;
            throw e;
        }
        evaluations = optimum.getEvaluations();
        // the cost is the square root of the weighted sum of squared residuals
        chiSquare = optimum.getCost() * optimum.getCost();
        try {
            standardDeviation = optimum.getSigma(covarianceSingularityThreshold).toArray();
        } catch (SingularMatrixException e) {
            standardDeviation = null;
        }
        return optimum.getPoint().toArray();
    }

    /**
     * @return <code>null</code>: this fitter does not guess
     */
    @Override
    public double[] guess(List<WeightedObservedPoint> points) {
        return null;
    }

    @Override
    public double[] getComputedStandardDeviation() {
        return standardDeviation;
    }

    @Override
    public double getChiSquare() {
        return chiSquare;
    }

    @Override
    public int getEvaluations() {
        return evaluations;
    }

    @Override
    public void setCovarianceSingularityThreshold(double threshold) {
        covarianceSingularityThreshold = threshold;
    }

}
