/*
 * Drives CalcEngine the way the keypad does: typed() seeds an optional starting value with
 * setValue, then feeds each character to appendChar before evaluate() or getExpression() is read.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The split-payment calculator: what the keypad types is what evaluate() computes. */
public class CalcEngineTest {
    private static CalcEngine typed(Double start, String keys) {
        CalcEngine engine = new CalcEngine();
        engine.setValue(start);
        for (char c : keys.toCharArray()) engine.appendChar(c);
        return engine;
    }

    @Test
    public void typedExpressionBindsTimesBeforePlus() {
        // 12.5 + (3 * 2) = 18.5, whereas left to right would give (12.5 + 3) * 2 = 31.
        assertEquals(18.5, typed(null, "12.5+3*2").evaluate(), 0);
    }

    @Test
    public void divisionByZeroAndMalformedInputAreRefused() {
        assertTrue(Double.isNaN(typed(null, "5/0").evaluate()));
        // A trailing operator or two operators in a row give NaN instead of throwing.
        assertTrue(Double.isNaN(typed(null, "5+").evaluate()));
        assertTrue(Double.isNaN(typed(null, "5+*2").evaluate()));
    }

    @Test
    public void freshValueIsReplacedByDigitButExtendedByOperator() {
        // A seeded 12.5 is discarded when a digit is typed first, leaving 7, but extended when an
        // operator comes first: 12.5 + 2.5 = 15.
        assertEquals(7.0, typed(12.5, "7").evaluate(), 0);
        assertEquals(15.0, typed(12.5, "+2.5").evaluate(), 0);
        // A minus right after an operator is read as a sign, so this is 3 * -2 = -6.
        assertEquals(-6.0, typed(null, "3*-2").evaluate(), 0);
        CalcEngine engine = typed(null, "12+");
        // Backspace removes the trailing operator and leaves the expression 12.
        engine.backspace();
        assertEquals("12", engine.getExpression());
    }
}
