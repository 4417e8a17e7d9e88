/*
 * Holds the amount typed on a calculator-style keypad as text, next to the double it came from.
 * setValue loads a value and sets fresh, so the next key replaces the text. The edit methods set
 * edited, which makes getValue parse the text instead of returning the stored double.
 */
package app.ledger;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** 平台无关的计算键盘输入状态。 */
public final class Calculator {
  public static final int MAX_LENGTH = 10;
  public String text = "0";
  public boolean fresh = true;
  public double numericValue;
  public boolean edited;

  /**
   * Accepts only digits and one dot, with at most two decimals and MAX_LENGTH characters. For
   * example, with 12.34 the dot is at index 2 and 5 - 2 = 3 > 2, so another digit is dropped.
   */
  public void appendChar(char key) {
    if (key != '.' && (key < '0' || key > '9')) {
      return;
    }
    String current = fresh ? "0" : text;
    String next;
    if (key == '.') {
      if (current.contains(".")) {
        return;
      }
      next = current + ".";
    } else {
      int dot = current.indexOf('.');
      if (dot >= 0 && current.length() - dot > 2) {
        return;
      }
      next = current.equals("0") ? String.valueOf(key) : current + key;
    }
    if (next.length() <= MAX_LENGTH) {
      text = next;
      fresh = false;
      edited = true;
    }
  }

  public void deleteLast() {
    // A one-character text, or a lone minus sign left from a value such as -5, falls back to 0.
    String next = text.length() > 1 ? text.substring(0, text.length() - 1) : "0";
    text = next.equals("-") ? "0" : next;
    fresh = false;
    edited = true;
  }

  public void reset() {
    text = "0";
    fresh = false;
    edited = true;
  }

  public String getText() {
    return text;
  }

  public double getValue() {
    // 编辑后解析文本；否则返回原始 double，避免经两位小数的文本圆整。
    return edited ? new BigDecimal(text).doubleValue() : numericValue;
  }

  public void setValue(Double value) {
    // Null, NaN and infinite inputs become 0. The text is rounded half-up to two decimals with
    // trailing zeros stripped, so 12.345 shows 12.35 and 100.0 shows 100.
    double safeValue = value == null || !Double.isFinite(value) ? 0d : value;
    numericValue = safeValue;
    text =
        BigDecimal.valueOf(safeValue)
            .setScale(2, RoundingMode.HALF_UP)
            .stripTrailingZeros()
            .toPlainString();
    fresh = true;
    edited = false;
  }

  public boolean isFresh() {
    return fresh;
  }
}
