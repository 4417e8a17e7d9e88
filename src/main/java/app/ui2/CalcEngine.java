/*
 * Builds a typed arithmetic expression one key at a time and evaluates it with BigDecimal, so that
 * * and / bind tighter than + and -. setValue loads an amount and marks the input fresh, so the
 * next digit or dot replaces the loaded text, while an operator extends it. appendChar, backspace
 * and clear edit the text, and evaluate reads it without changing it.
 */
package app.ui2;

import java.math.BigDecimal;
import java.math.MathContext;

public final class CalcEngine {
    /**
     * True after construction or setValue; the first digit or '.' typed then discards the current
     * text.
     */
    public boolean freshInput = true;
    public String expression = "";

    public void appendChar(char c) {
        boolean isDigit = Character.isDigit(c);
        // Input is capped at 64 characters; extra keys are dropped silently and leave freshInput
        // unchanged.
        if (this.expression.length() >= 64) {
            return;
        }
        // For example, after setValue(12.5) the text is "12.5": pressing '3' gives "3", but
        // pressing '+' gives "12.5+".
        if (this.freshInput && (isDigit || c == '.')) {
            this.expression = "";
        }
        this.freshInput = false;
        this.expression += c;
    }

    public void backspace() {
        if (!this.expression.isEmpty()) {
            String str = this.expression;
            this.expression = str.substring(0, str.length() - 1);
        }
        // Any backspace ends the fresh state, even on empty text, so a later digit appends instead
        // of replacing.
        this.freshInput = false;
    }

    public void clear() {
        this.expression = "";
        this.freshInput = false;
    }

    public String getExpression() {
        return this.expression;
    }

    // Evaluates the expression with * and / binding tighter than + and -; NaN when it is malformed
    public double evaluate() {
        // Empty text counts as zero, not as malformed.
        if (this.expression.isEmpty()) {
            return 0.0;
        }
        double result = Double.NaN;
        try {
            // total sums the finished additive terms, term holds the running product or quotient,
            // and operator is the symbol before the number being read, starting as '+'.
            BigDecimal total = BigDecimal.ZERO;
            char operator = '+';
            BigDecimal term = null;
            int start = 0;
            while (start < this.expression.length()) {
                int end = start;
                // A sign right after an operator belongs to the number, so "3*-2" reads -2 and
                // gives -6.
                if (this.expression.charAt(start) == '+' || this.expression.charAt(start) == '-') {
                    end = end + 1;
                }
                while (end < this.expression.length() && (Character.isDigit(this.expression.charAt(end)) || this.expression.charAt(end) == '.')) {
                    end++;
                }
                // An empty or lone "." substring, as in "5+*3", makes BigDecimal throw; the catch
                // below then returns NaN.
                BigDecimal number = new BigDecimal(this.expression.substring(start, end));
                if (operator != '*') {
                    if (operator != '+') {
                        if (operator != '-') {
                            if (operator != '/') {
                                return Double.NaN;
                            }
                            // DECIMAL128 rounds non-terminating quotients such as 1/3 to 34 digits
                            // instead of throwing; division by zero still throws and yields NaN.
                            term = term.divide(number, MathContext.DECIMAL128);
                        } else {
                            if (term != null) {
                                total = total.add(term);
                            }
                            term = number.negate();
                        }
                    } else {
                        if (term != null) {
                            total = total.add(term);
                        }
                        term = number;
                    }
                } else {
                    term = term.multiply(number);
                }
                // The character after a number becomes the next operator, and anything other than
                // + - * / returns NaN on the next pass.
                if (end < this.expression.length()) {
                    start = end + 1;
                    operator = this.expression.charAt(end);
                    // A trailing operator such as "5+" leaves nothing to read and is malformed.
                    if (start == this.expression.length()) {
                        return Double.NaN;
                    }
                    continue;
                }
                start = end;
            }
            // Adds the last open term, e.g. "2+3*4": term 2, then total 2 with term 3, then term
            // 12, so the result is 14.
            result = total.add(term).doubleValue();
        } catch (RuntimeException e) {
        }
        return result;
    }

    public void setValue(Double amount) {
        // Null or zero loads as empty text; other values drop trailing zeros and avoid exponent
        // form, e.g. 12.50 becomes "12.5" and 1e-7 becomes "0.0000001".
        this.expression = (amount == null || amount.doubleValue() == 0.0d) ? "" : BigDecimal.valueOf(amount.doubleValue()).stripTrailingZeros().toPlainString();
        this.freshInput = true;
    }
}
