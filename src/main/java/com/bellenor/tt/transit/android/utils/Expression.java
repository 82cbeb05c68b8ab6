/*
 * Evaluates the string in one pass by recursive descent. Each parse method handles one precedence
 * level and calls the next tighter one: || first, then &&, comparisons, + and -, then * / %, and
 * last unary operators, parentheses and numbers. pos is the shared cursor, and eval resets it, so
 * the same instance can be evaluated again, but not from two threads at once.
 */
package com.bellenor.tt.transit.android.utils;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Evaluates an arithmetic and logical expression such as "(1&&0)||!0" or "2*(3+4)>=14". Logical
 * and comparison operators give 1 for true and 0 for false; any nonzero operand counts as true.
 */
public class Expression {
    private final String expression;
    private int pos;

    public Expression(String expression) {
        this.expression = expression;
    }

    public BigDecimal eval() {
        pos = 0;
        // Once the top level returns, any text left that is not whitespace was not taken by the
        // grammar. For example, "1 2" reads 1, stops with pos at 1, skips the space and throws at
        // position 2.
        BigDecimal result = parseOr();
        skipSpaces();
        if (pos < expression.length()) {
            throw new IllegalArgumentException("Unexpected character at " + pos + ": " + expression);
        }
        return result;
    }

    private BigDecimal parseOr() {
        BigDecimal left = parseAnd();
        while (accept("||")) {
            BigDecimal right = parseAnd();
            // Both operands are always evaluated, because the right side must be parsed to move
            // pos past it. An exception thrown there propagates whatever the left value is.
            left = bool(isTrue(left) || isTrue(right));
        }
        return left;
    }

    private BigDecimal parseAnd() {
        BigDecimal left = parseComparison();
        while (accept("&&")) {
            BigDecimal right = parseComparison();
            left = bool(isTrue(left) && isTrue(right));
        }
        return left;
    }

    private BigDecimal parseComparison() {
        BigDecimal left = parseSum();
        while (true) {
            // Two-character tokens are tried before their one-character prefixes, so "2>=1" is not
            // read as > followed by =. Comparisons chain from the left: "3>2>1" gives (3>2)=1,
            // then 1>1 = 0.
            if (accept("==")) left = bool(left.compareTo(parseSum()) == 0);
            else if (accept("!=")) left = bool(left.compareTo(parseSum()) != 0);
            else if (accept(">=")) left = bool(left.compareTo(parseSum()) >= 0);
            else if (accept("<=")) left = bool(left.compareTo(parseSum()) <= 0);
            else if (accept(">")) left = bool(left.compareTo(parseSum()) > 0);
            else if (accept("<")) left = bool(left.compareTo(parseSum()) < 0);
            else return left;
        }
    }

    private BigDecimal parseSum() {
        BigDecimal left = parseProduct();
        while (true) {
            if (accept("+")) left = left.add(parseProduct());
            else if (accept("-")) left = left.subtract(parseProduct());
            else return left;
        }
    }

    private BigDecimal parseProduct() {
        BigDecimal left = parseUnary();
        while (true) {
            if (accept("*")) left = left.multiply(parseUnary());
            else if (accept("/")) left = left.divide(parseUnary(), MathContext.DECIMAL64);
            else if (accept("%")) left = left.remainder(parseUnary());
            else return left;
        }
    }

    private BigDecimal parseUnary() {
        // The operators recurse into parseUnary, so they stack: "!!5" gives 1 and "--2" gives 2.
        if (accept("!")) return bool(!isTrue(parseUnary()));
        if (accept("-")) return parseUnary().negate();
        if (accept("+")) return parseUnary();
        if (accept("(")) {
            BigDecimal result = parseOr();
            if (!accept(")")) {
                throw new IllegalArgumentException("Missing ')' at " + pos + ": " + expression);
            }
            return result;
        }

        skipSpaces();
        int start = pos;
        // Only digits and dots are taken, with no exponent. A run such as "1.2.3" passes this loop
        // and is then rejected by the BigDecimal constructor with a NumberFormatException.
        while (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
            pos++;
        }
        if (start == pos) {
            throw new IllegalArgumentException("Number expected at " + pos + ": " + expression);
        }
        return new BigDecimal(expression.substring(start, pos));
    }

    private boolean accept(String token) {
        skipSpaces();
        if (expression.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) {
            pos++;
        }
    }

    private static boolean isTrue(BigDecimal value) {
        // signum ignores scale, so 0.00 counts as false just as 0 does.
        return value.signum() != 0;
    }

    private static BigDecimal bool(boolean value) {
        return value ? BigDecimal.ONE : BigDecimal.ZERO;
    }
}
