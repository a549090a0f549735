package fr.ixsario.numericalcomputing.fit.runnable;

import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.LongScalarMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.expression.IExpressionParser;
import fr.ixsario.lib.project.expression.exception.ExpressionEvaluationException;
import fr.ixsario.numericalcomputing.fit.function.CloneableParametricUnivariateFunction;

import java.util.List;

import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.fitting.WeightedObservedPoints;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * An {@link AbstractRunnableFit} that can be built with any kind of fitting function
 */
public class CustomRunnableFit extends ACommonsMathFit<CustomRunnableFit.CustomFitFunction> {

	// Constants ----------------------------------------------------
	/** Arbitrarily chosen default variable value to compile fitter expressions */
	protected static final Integer DEFAULT_PARAMETER_VALUE = 1;
	protected static final String[] EMPTY_STRING_TAB = new String[0];
	/** Layout specific: text displayed before ajusting function in Layout components */
	protected static final String FUNCTION_PREFIX = "Y = ";
	/** Name of interactable displaying resulting min X selected in data plot */
	protected static final String MIN_INDEX_NAME = "Xmin";
	/** Name of interactable displaying resulting max X selected in data plot */
	protected static final String MAX_INDEX_NAME = "Xmax";

	// Static -------------------------------------------------------
	/** Number of created {@link CustomRunnableFit} instances */
	private static int instanceNb = 0;

	// Members ------------------------------------------------------
	/** Header unique name of the {@link CustomRunnableFit} */
	private final String name;
	/** Fitting function expression */
	private final String functionExpression;
	/** Expressions of gradient functions d/dp with p the specified parameters */
	private final String[] gradientExpressions;
	/** Expressions of additional user results */
	private final String[] resultExpressions;
	/** {@link String} version of the fitting function for ISoleil fitting layouts */
	private final String layoutFriendlyFitFunction;
	/** {@link String} version of the guesses for ISoleil fitting layouts */
	private final String layoutFriendlyGuesses;
	/** Fitting function parameters guesses */
	private final String[] initialGuesses;
	/** List of all the fitting results names */
	private final String[] resultsList;
	/** {@link IExpressionParser} instances adapted to {@link #resultExpressions} */
	private final IExpressionParser[] resultExpressionParsers;
	/** Expressions-compatible parsers {@link Class} */
	private final Class<? extends IExpressionParser> expressionParserClass;

	/**
	 * Instantiates a {@link CustomRunnableFit}
	 * 
	 * @param name The unique {@link String} name of the {@link CustomRunnableFit}
	 * @param functionExpression The fitting function expression
	 * @param functionLayout The fitting function expression that might be formatted for a Layout
	 * @param gradientExpressions The expressions of gradient functions d/dp with p the specified parameters
	 * @param guesses The fitting function parameters guesses
	 * @param additionalResultsName The names of additional results extracted from the whole fitting parameters
	 * @param additionalResultsExpression The expressions for the additional results
	 * @param expressionParserClass The expressions-compatible parsers {@link Class}
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public CustomRunnableFit(String name, String functionExpression, String functionLayout,
			String[] gradientExpressions, String[] guesses, String[] additionalResultsName,
			String[] additionalResultsExpression, Class<? extends IExpressionParser> expressionParserClass)
			throws InstantiationException, IllegalAccessException {
		// Generation is delayed because the generate and compute methods read fields such as name,
		// initialGuesses and resultsList, which are only set in this constructor after super
		// returns.
		super(false); // Delay generation. See the end of generation process below.
		instanceNb++;
		this.observations = new WeightedObservedPoints();
		// Members --------------------------------------------------
		// Standard members
		this.name = name;
		// A null guess array becomes empty, so later length checks and loops see zero parameters
		// instead of failing.
		this.initialGuesses = guesses == null ? EMPTY_STRING_TAB : guesses;
		// Compute all the results names
		this.expressionParserClass = expressionParserClass;
		// If either array is null or their lengths differ, all additional results are dropped and
		// only the guess names remain.
		if (additionalResultsName == null || additionalResultsExpression == null
				|| (additionalResultsName.length != additionalResultsExpression.length)) {
			// This is cloned so resultsList is a separate array from initialGuesses.
			this.resultsList = this.initialGuesses.clone();
			this.resultExpressions = EMPTY_STRING_TAB;
		} else {
			// Guess names come first, then the additional names. For example, guesses {a,b} and
			// additional {c} give {a,b,c}, so user result i lands at guesses.length + i, as
			// fillResults expects.
			this.resultsList = new String[this.initialGuesses.length + additionalResultsName.length];
			System.arraycopy(this.initialGuesses, 0, this.resultsList, 0, this.initialGuesses.length);
			System.arraycopy(additionalResultsName, 0, this.resultsList, this.initialGuesses.length,
					additionalResultsName.length);
			this.resultExpressions = additionalResultsExpression;
		}
		// There is one parser per user expression, parsed once here. A parse failure is only
		// printed and the parser is still kept, so evaluation in fillResults may later give NaN.
		this.resultExpressionParsers = new IExpressionParser[this.resultExpressions.length];
		for (int i = 0; i < this.resultExpressions.length; i++) {
			// Initialize parser
			this.resultExpressionParsers[i] = this.expressionParserClass.newInstance();
			try {
				// Initialize expression
				this.resultExpressionParsers[i].parseExpression(this.resultExpressions[i]);
			} catch (ExpressionEvaluationException e) {
				e.printStackTrace();
			}
		}
		this.functionExpression = functionExpression;
		this.gradientExpressions = gradientExpressions;
		// Compute Layout friendly names
		layoutFriendlyFitFunction = formatFitFunction(functionLayout);
		layoutFriendlyGuesses = formatGuesses(this.initialGuesses);
		// Final Fitting process generation ---------------------
		this.fitter = generateCurveFitter();
		this.fitFunction = generateFitFunction();
		this.macro = computeName();
		this.results = generateResults();
	}

	@Override
	protected String computeName() {
		StringBuilder sb = new StringBuilder();
		if ((name == null) || name.trim().isEmpty()) {
			// The counter has already been incremented in the constructor, so the first unnamed
			// instance reads "CustomRunnableFit [1] (...)".
			sb.append(getClass().getSimpleName()).append(" [").append(instanceNb).append(']');
		} else {
			sb.append(name);
		}
		// Add chosen optimizer type
		sb.append(" (").append(getOptimizerMethod()).append(')');
		return sb.toString();
	}

	/**
	 * Generates a String for the initial guesses of the fitting function parameters from a {@link String} array
	 * 
	 * @param guesses The {@link String} array
	 * @return A {@link String}
	 */
	protected String formatGuesses(String[] guesses) {
		StringBuilder result = new StringBuilder();
		// The separator is written before every item except the first. For example, {"a","b","c"}
		// gives "a,b,c", and an empty array gives "".
		String prefix = ""; // "",",",",",".."
		for (String guessName : guesses) {
			result.append(prefix);
			prefix = ",";
			result.append(guessName);
		}
		return result.toString();
	}

	/**
	 * Transfers a fitting function expression to the pattern accepted by all ISoleil layouts
	 * 
	 * @param expression The formatted fitting function expression
	 * @return A {@link String}
	 */
	protected String formatFitFunction(String expression) {
		// Insert FUNCTION_PREFIX before the expression
		return new StringBuilder(FUNCTION_PREFIX.length() + expression.length()).append(FUNCTION_PREFIX)
				.append(expression).toString();
	}

	@Override
	protected CustomFitFunction generateFitFunction() {
		CustomFitFunction function;
		try {
			// Generate custom fitting function
			function = new CustomFitFunction(functionExpression, gradientExpressions, initialGuesses,
					expressionParserClass);
		} catch (Exception e) {
			// Any construction failure leaves fitFunction null; the exception is only printed.
			e.printStackTrace();
			function = null;
		}
		return function;
	}

	@Override
	protected MacroInteractable<?>[] generateParameters() {
		// Everything but locks
		return generateParameters(true, true, false);
	}

	@Override
	public int getGuessExpectedLenght() {
		return initialGuesses.length;
	}

	@Override
	public String getGuessName(int guessIndex, int guessLenght) {
		// No need of the guess lenght to generate guesses names
		// User choose each guesses name while creating this fitter
		return guessIndex < initialGuesses.length ? initialGuesses[guessIndex] : null;
	}

	@Override
	protected MacroInteractable<?>[] generateResults() {
		MacroInteractable<?>[] results = null;
		// Results are decided by the creator
		if (resultsList != null) {
			// Six fixed entries follow the named results, in this order: fit curve, error, fit
			// curve start, error start, data start, data end. The get*ResultIndex methods read
			// these positions. Example: with resultsList {a,b,c}, "fit curve" is at 3 and "data
			// end" is at 8.
			results = new MacroInteractable<?>[resultsList.length + 6];
			int index = 0;
			try {
				// Create all user results
				for (String resultName : resultsList) {
					MacroInteractableSingle<DoubleScalarMacroElement> macroRes = new MacroInteractableSingle<DoubleScalarMacroElement>(
							resultName, resultName, resultName, MacroElementType.SCALAR_FLOAT);
					results[index++] = macroRes;
				}
				// Standard curve result, with standard name
				MacroInteractableSingle<DoubleSpectrumMacroElement> fitCurveResult = new MacroInteractableSingle<DoubleSpectrumMacroElement>(
						"fit curve", "fit curve", "fit curve", MacroElementType.SPECTRUM_FLOAT);
				results[index++] = fitCurveResult;
				// Standard error result, with standard name
				MacroInteractableSingle<DoubleSpectrumMacroElement> errorResult = new MacroInteractableSingle<DoubleSpectrumMacroElement>(
						"error", "error", "error", MacroElementType.SPECTRUM_FLOAT);
				results[index++] = errorResult;
				MacroInteractableSingle<LongScalarMacroElement> fitCurveStartResult = new MacroInteractableSingle<LongScalarMacroElement>(
						"fit curve start", "fit curve start", "fit curve start", MacroElementType.SCALAR_INT);
				results[index++] = fitCurveStartResult;
				MacroInteractableSingle<LongScalarMacroElement> errorStartResult = new MacroInteractableSingle<LongScalarMacroElement>(
						"error start", "error start", "error start", MacroElementType.SCALAR_INT);
				results[index++] = errorStartResult;
				MacroInteractableSingle<LongScalarMacroElement> dataStartResult = new MacroInteractableSingle<LongScalarMacroElement>(
						"data start", "data start", "data start", MacroElementType.SCALAR_INT);
				results[index++] = dataStartResult;
				MacroInteractableSingle<LongScalarMacroElement> dataEndResult = new MacroInteractableSingle<LongScalarMacroElement>(
						"data end", "data end", "data end", MacroElementType.SCALAR_INT);
				results[index++] = dataEndResult;
			} catch (MacroCompatibilityException e) {
				e.printStackTrace();
				// If any single entry fails, the whole result array becomes null.
				results = null;
			}
		}
		return results;
	}

	@Override
	public String getFitFunction() {
		// Formatted once in the constructor through formatFitFunction()
		return layoutFriendlyFitFunction;
	}

	@Override
	public boolean areInitialGuessesMandatory() {
		return true;
	}

	@Override
	public String getInitialGuessesDescription() {
		return layoutFriendlyGuesses;
	}

	@Override
	public double getDefaultValue(int guessIndex) {
		// Arbitrary
		return 1;
	}

	@Override
	protected void fillResults(double[] fittedData, double[] xCoordinates, double[] yCoordinates, double min,
			int minIndex, double max, int maxIndex) throws MacroCompatibilityException {
		// First, fill standard results
		fillStandardResults(fittedData, xCoordinates, yCoordinates, min, minIndex, max, maxIndex, fitter.getChiSquare());
		// Parameter and user results are filled only for valid fitted data; otherwise only the
		// standard results are set.
		if (areValidFitFunctionParameters(fittedData)) {
			// Update the guessed values
			for (int i = 0; i < initialGuesses.length; i++) {
				// Results are always set as single interactables. We don't need to check if
				// (fittedData[i] is a table, because we know no interactable could be a tab
				fillInteractableSingle(results, i, fittedData[i], initialGuesses[i]);
			}
			for (int i = 0; i < resultExpressions.length; i++) {
				// Compute user results
				IExpressionParser expressionParser = resultExpressionParsers[i];
				String expression = resultExpressions[i];
				// This is a substring test, so a longer identifier containing "Xmin" or "Xmax"
				// also triggers it. The bounds are recomputed for each expression that needs them.
				if (expression.contains(MIN_INDEX_NAME) || expression.contains(MAX_INDEX_NAME)) {
					// Expression needs Xmin or Xmax
					double[] minmaxVal = computeMinMaxIndex();
					putParam(expressionParser, expression, MIN_INDEX_NAME, minmaxVal[0]);
					putParam(expressionParser, expression, MAX_INDEX_NAME, minmaxVal[1]);
				}
				// Fill parameters
				for (int j = 0; j < initialGuesses.length; j++) {
					// fittedData follows the order of initialGuesses, so each value is bound to
					// the name at the same index.
					putParam(expressionParser, expression, initialGuesses[j], fittedData[j]);
				}
				double val;
				try {
					// parseExpression both parses and returns the value. A failure stores NaN for
					// this result instead of stopping the others.
					val = expressionParser.parseExpression(expression);
				} catch (ExpressionEvaluationException e) {
					val = Double.NaN;
					e.printStackTrace();
				}
				fillInteractableSingle(results, getGuessExpectedLenght() + i, val,
						resultsList[getGuessExpectedLenght() + i]);
			}
		}
	}

	/**
	 * @return A double[] {min X, max X} of the observed points; both are NaN when there are no points
	 */
	protected double[] computeMinMaxIndex() {
		double[] result = null;
		List<WeightedObservedPoint> points = observations.toList();
		DescriptiveStatistics stats = new DescriptiveStatistics();
		if (points != null) {
			for (WeightedObservedPoint point : points) {
				stats.addValue(point.getX());
			}
			// With no points the statistics hold no values, so both bounds come out NaN.
			result = new double[] { stats.getMin(), stats.getMax() };
		}
		return result;
	}

	/**
	 * @return 1 + Index of the last parameter before curveResult
	 */
	@Override
	protected int getCurveResultIndex() {
		return resultsList.length;
	}

	/**
	 * @return 2 + Index of the last parameter before errorResult
	 */
	@Override
	protected int getErrorResultIndex() {
		return resultsList.length + 1;
	}

	@Override
	protected int getCurveStartResultIndex() {
		return resultsList.length + 2;
	}

	@Override
	protected int getErrorStartResultIndex() {
		return resultsList.length + 3;
	}

	@Override
	protected int getDisplayStartResultIndex() {
		return resultsList.length + 4;
	}

	@Override
	protected int getCurveEndResultIndex() {
		return resultsList.length + 5;
	}

	@Override
	protected int getChiSquareResultIndex() {
		return resultsList.length + 6;
	}

	@Override
	public boolean equals(Object obj) {
		boolean areEquals = false;
		if (obj instanceof CustomRunnableFit) {
			CustomRunnableFit objectToTest = (CustomRunnableFit) obj;
			// Equality depends only on the macro name, which is the given name, or the class name
			// with the instance counter, plus the optimizer method.
			areEquals = getMacro().equals(objectToTest.getMacro());
		}
		return areEquals;
	}

	/**
	 * Sets the value for a parameter in a {@link IExpressionParser} <br>
	 * Ensures the parameter in the {@link IExpressionParser} instance is present in the {@link String} expression.
	 * 
	 * @param expressionParser The {@link IExpressionParser} on which we set a parameter
	 * @param expression The String expression that is parsed in the parser
	 * @param param The name of the String parameter to set
	 * @param paramValue The value of the parameter to set
	 */
	protected static void putParam(IExpressionParser expressionParser, String expression, String param,
			Object paramValue) {
		// A variable is added only when its name occurs as a substring of the expression, so a
		// name that appears inside a longer identifier still counts.
		if (expression.indexOf(param) > -1) {
			expressionParser.addVariable(param, paramValue);
		}
	}

	// SubClasses --------------------------------------------------------------

	/**
	 * Custom fitting function, generated from String inputs
	 */
	public static class CustomFitFunction implements CloneableParametricUnivariateFunction {

		// Constants --------------------------------------------------------------
		/** Name of this function's unique parameter */
		protected static final String X = "X";

		// Members --------------------------------------------------------------
		/** Instance for fitting function output computing */
		protected final IExpressionParser functionExpressionParser;
		/** Instances for successive gradient functions to be evaluated */
		protected final IExpressionParser[] gradientExpressionParsers;

		/** This function expression */
		protected final String fitFunction;
		/** Gradient expression for each function parameter */
		protected final String[] gradients;
		/** Names of other the parameters of this function */
		protected final String[] fitParameters;

		// Constructors --------------------------------------------------------------
		/**
		 * Instantiates a {@link CustomFitFunction}
		 * 
		 * @param fitFunction The fitting function expression
		 * @param gradients The expressions of gradient functions d/dp with p the specified parameters
		 * @param fitParameters Names of other the parameters of this function
		 * @param expressionParserClass The expressions-compatible parsers {@link Class}
		 * @throws IllegalAccessException
		 * @throws InstantiationException
		 */
		public CustomFitFunction(String fitFunction, String[] gradients, String[] fitParameters,
				Class<? extends IExpressionParser> expressionParserClass)
				throws InstantiationException, IllegalAccessException {
			this.fitFunction = fitFunction;
			this.gradients = gradients;
			this.fitParameters = fitParameters;
			// Initialize updatable parser
			functionExpressionParser = expressionParserClass.newInstance();
			// Initialize all variables with a default value
			for (String param : fitParameters) {
				functionExpressionParser.addVariable(param, DEFAULT_PARAMETER_VALUE);
			}
			// If needed, add the function parameter (X)
			boolean hasX;
			// This is a substring test on "X". If the function text has no X, X is not predeclared
			// for the gradients either.
			if ((fitFunction == null) || !fitFunction.contains(X)) {
				hasX = false;
			} else {
				functionExpressionParser.addVariable(X, DEFAULT_PARAMETER_VALUE);
				hasX = true;
			}
			try {
				// Initialize expression
				functionExpressionParser.parseExpression(fitFunction);
			} catch (ExpressionEvaluationException e) {
				e.printStackTrace();
			}
			// Initialize as many parsers as derivative functions
			gradientExpressionParsers = new IExpressionParser[gradients.length];
			for (int i = 0; i < gradientExpressionParsers.length; i++) {
				// Initialize parser
				gradientExpressionParsers[i] = expressionParserClass.newInstance();
				// In gradient functions, Arbitrarily set all parameters with 1 to compile expression
				// All variables can be updated with putParam
				for (String param : fitParameters) {
					gradientExpressionParsers[i].addVariable(param, DEFAULT_PARAMETER_VALUE);
				}
				// A gradient that uses X while the function does not still gets X at evaluation,
				// through putParam in gradient().
				if (hasX) {
					gradientExpressionParsers[i].addVariable(X, DEFAULT_PARAMETER_VALUE);
				}
				try {
					// Initialize expression
					gradientExpressionParsers[i].parseExpression(gradients[i]);
				} catch (ExpressionEvaluationException e) {
					e.printStackTrace();
				}
			}
		}

		// General --------------------------------------------------------------

		/**
		 * @param x {@link #X}, the unique variable input of this function
		 * @param parameters The other parameters needed for this function. Must be in the same order as in
		 *            {@link #fitParameters}
		 * @return A double value associated to (x, parameters) with the specified {@link #functionExpressionParser};
		 *         Double.NaN if computing failed
		 */
		@Override
		public double value(double x, double... parameters) {
			double val;
			// Parameters are matched to fitParameters by position. A null or wrong-length array
			// gives NaN without evaluating.
			if ((parameters != null) && (parameters.length == fitParameters.length)) {
				try {
					// Allowed parametric formulas (like Y=X+a*exp(b*X))
					functionExpressionParser.addVariable(X, x);
					int index = 0;
					for (double paramValue : parameters) {
						functionExpressionParser.addVariable(fitParameters[index++], paramValue);
					}
					val = functionExpressionParser.parseExpression(fitFunction);
				} catch (Exception e) {
					val = Double.NaN;
					e.printStackTrace();
				}
			} else {
				val = Double.NaN;
			}
			return val;
		}

		/**
		 * @see org.apache.commons.math3.analysis.ParametricUnivariateFunction#gradient(double, double[])
		 * @param x {@link #X}, the unique variable input of this function
		 * @param parameters The other parameters needed for this function. Must be in the same order as in
		 *            {@link #fitParameters}
		 * @return A double[] associated to (x, parameters) with the specified {@link #gradientExpressionParsers};
		 *         Double.NaN if computing failed
		 */
		@Override
		public double[] gradient(double x, double... parameters) {
			// The result has one slot per gradient expression. On a null or wrong-length parameter
			// array every slot stays 0.
			double[] gradient = new double[gradients.length];
			if ((parameters != null) && (parameters.length == fitParameters.length)) {
				int i = 0;
				for (String expression : gradients) {
					try {
						// 1 parser per derivative function
						IExpressionParser gradientExpressionParser = gradientExpressionParsers[i];
						putParam(gradientExpressionParser, expression, X, x);
						int index = 0;
						for (double paramValue : parameters) {
							putParam(gradientExpressionParser, expression, fitParameters[index++], paramValue);
						}
						gradient[i] = gradientExpressionParser.parseExpression(expression);
					} catch (Exception e) {
						gradient[i] = Double.NaN;
						e.printStackTrace();
					}
					// This is incremented even after a failure, so each slot stays aligned with
					// its expression.
					i++;
				}
			}
			return gradient;
		}

		@Override
		public CustomFitFunction clone() {
			CustomFitFunction function;
			try {
				// Object.clone copies fields by reference, so the clone shares the parsers and
				// arrays. If cloning is refused, this same instance is returned.
				function = (CustomFitFunction) super.clone();
			} catch (CloneNotSupportedException e) {
				function = this;
			}
			return function;
		}
	}

	@Override
	protected boolean withStandardDeviationComputing() {
		return false;
	}

	@Override
	public boolean allowLockedParameters() {
		// Custom fits do not support parameter locking
		return false;
	}

}
