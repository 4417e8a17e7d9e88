/*
 * Pairs a string with a Rect in public mutable fields, exposed through plain getters.
 */
package app.notification;

import android.graphics.Rect;

public class TextBounds {
    public String text;
    public Rect bounds;
    public TextBounds(String text, Rect bounds) {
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
