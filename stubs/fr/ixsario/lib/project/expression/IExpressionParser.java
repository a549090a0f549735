/*
 * Stand-in for the maker's library interface fr.ixsario.lib.project.expression.IExpressionParser,
 * which can not be had. Only the members the project calls.
 */
package fr.ixsario.lib.project.expression;

import fr.ixsario.lib.project.expression.exception.ExpressionEvaluationException;

/**
 * A parser that keeps variables between calls and evaluates expressions that use them.
 */
public interface IExpressionParser {

	/**
	 * Declares the variable, or updates its value.
	 */
	void addVariable(String name, Object value);

	/**
	 * Parses the expression and returns its value with the current variable values.
	 */
	double parseExpression(String expression) throws ExpressionEvaluationException;
}
