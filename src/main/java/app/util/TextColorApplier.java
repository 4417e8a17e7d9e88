/*
 * Colours a text view from one tint: the tint goes on its background, and the text takes whatever
 * colour the config's textColorFor returns for that tint.
 */
package app.util;

import accessibility.rule.sync.EltaRioManager;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

public final class TextColorApplier {
    public static void applyDefaultTextColor(TextView view) {
        applyTextColor(view, EltaRioManager.getInstance().getConfig().tintColor);
    }

    public static void applyTextColor(TextView view, int color) {
        if (view == null) {
            return;
        }

        Drawable background = view.getBackground();
        if (background != null) {
            // mutate keeps the tint from spreading to other views that share this drawable's
            // state.
            background = background.mutate();
            background.setTintList(ColorStateList.valueOf(color));
            view.setBackground(background);
        }

        int textColor = EltaRioManager.getInstance().getConfig().textColorFor(color);
        view.setTextColor(textColor);
    }
}
