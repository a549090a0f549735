/*
 * Stand-in: an IExpressionParser of the maker's library replacement, which hands the evaluation on
 * to the exp4j library, so that a caller of CustomRunnableFit has a parser class to hand in.
 */
package fr.ixsario.lib.project.expression;

import java.util.LinkedHashMap;
import java.util.Map;

import fr.ixsario.lib.project.expression.exception.ExpressionEvaluationException;
import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Evaluates with exp4j: + - * / ^, parentheses, numbers and functions such as exp. A failed parse
 * leaves the parser usable.
 */
public class Exp4jExpressionParser implements IExpressionParser {

	private final Map<String, Double> variables = new LinkedHashMap<>();
	private String builtText;
	private int builtVariableCount = -1;
	private Expression expression;

	@Override
	public void addVariable(String name, Object value) {
		variables.put(name, ((Number) value).doubleValue());
	}

	@Override
	public double parseExpression(String text) throws ExpressionEvaluationException {
		try {
			// Variables are only ever added, so the same text with the same count has the same set.
			if ((expression == null) || !text.equals(builtText) || (builtVariableCount != variables.size())) {
				expression = null;
				expression = new ExpressionBuilder(text).variables(variables.keySet()).build();
				builtText = text;
				builtVariableCount = variables.size();
			}
			return expression.setVariables(variables).evaluate();
		} catch (RuntimeException e) {
			throw new ExpressionEvaluationException("Can not evaluate " + text + ": " + e.getMessage(), e);
		}
	}
}
