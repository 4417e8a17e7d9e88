/*
 * Pairs a text string with its bounding rectangle; both fields are public and can be reassigned
 * directly.
 */
package app.bookkeeping.popup;

import android.graphics.Rect;

/**
 * 带坐标的文本区域
 */
public class TextRegion {
    public Rect bounds;
    public String text;

    public TextRegion(String text, Rect bounds) {
        this.text = text;
        this.bounds = bounds;
    }

    public Rect getBounds() {
        return bounds;
    }

    public String getText() {
        return text;
    }
}
