/*
 * Builds a keypad view in code: a header row with previous/next arrows, a centred single-line text
 * and a confirm label, and below it rows of key cells. bind installs the callbacks, gives the
 * first/last range and index listener to an IndexCursor, and picks a key layout from the dialpad
 * setting and the operator flag. Key taps send the raw key character to onKey, a long press on the
 * backspace key runs onClear, and the confirm label runs onConfirm. The arrows call state.move,
 * and their enabled state follows state.canMove in each direction.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevan.mutongji.R;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

import accessibility.rule.sync.EltaRioManager;

import app.util.ThemeColors;

public final class CalculatorPad extends LinearLayout {
    public final ImageButton nextButton;
    public final ImageButton prevButton;
    public final LinearLayout keyRows;
    public final TextView display;
    /**
     * Signature of the last built key layout; it lets bind skip rebuilding identical keys.
     */
    public String layoutKey;
    public Consumer<Character> onKey;
    public Runnable onClear;
    public Runnable onConfirm;
    /**
     * Shared by the arrows and bind: bind sets its range, and the arrows move it.
     */
    public final IndexCursor state = new IndexCursor();

    public CalculatorPad(Context context) {
        super(context);
        setOrientation(VERTICAL);
        FrameLayout header = new FrameLayout(context);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, dp(45)));

        LinearLayout arrows = new LinearLayout(context);
        header.addView(arrows, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START));
        prevButton = createArrowButton(-1);
        nextButton = createArrowButton(1);
        arrows.addView(prevButton, new LayoutParams(dp(48), LayoutParams.MATCH_PARENT));
        arrows.addView(nextButton, new LayoutParams(dp(48), LayoutParams.MATCH_PARENT));

        display = new TextView(context);
        display.setTextSize(12.0F);
        display.setGravity(Gravity.CENTER);
        display.setSingleLine(true);
        display.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams displayParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The 96dp side margins clear both 48dp arrows on the left, and being equal on both sides
        // keeps the text centred over the 56dp confirm label.
        displayParams.setMargins(dp(96), 0, dp(96), 0);
        header.addView(display, displayParams);

        TextView confirm = new TextView(context);
        confirm.setText(R.string.T0);
        confirm.setTextSize(14.0F);
        confirm.setGravity(Gravity.CENTER);
        confirm.setOnClickListener(this::onConfirmClick);
        header.addView(confirm, new FrameLayout.LayoutParams(dp(56), LayoutParams.MATCH_PARENT, Gravity.END));

        keyRows = new LinearLayout(context);
        keyRows.setOrientation(VERTICAL);
        addView(keyRows);
    }

    /**
     * -1 makes the previous button and anything positive makes the next one, which reuses the same
     * drawable rotated 180 degrees.
     */
    public final ImageButton createArrowButton(int direction) {
        ImageButton button = new ImageButton(getContext());
        button.setFocusable(false);
        button.setPadding(0, 0, 0, 0);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setBackgroundResource(R.drawable.f0);
        button.setImageResource(R.drawable.t0);
        if (direction > 0) {
            button.setRotation(180.0F);
        }
        button.setContentDescription(getContext().getString(direction < 0 ? R.string.p1 : R.string.g1));
        // The tint is recomputed on every theme refresh because it depends on both the theme and
        // the enabled state.
        ThemeColors.registerThemeRefresh(button, () -> updateArrowTint(button));
        button.setOnClickListener(view -> onArrowClick(direction, view));
        return button;
    }

    /**
     * text fills the header display, first/last and indexListener go to the cursor, checkEachOther
     * adds the operator column, and hideDecimal hides the dot key.
     */
    public void bind(String text, int first, int last, boolean checkEachOther, boolean hideDecimal, Consumer<Character> keyListener, Runnable clearListener, IntConsumer indexListener, Runnable confirmListener) {
        onKey = keyListener;
        onClear = clearListener;
        onConfirm = confirmListener;
        display.setText(text);
        state.setRange(first, last, indexListener);
        // The arrows are refreshed right after the range changes, so their enabled state matches
        // the new bounds.
        refreshArrows();
        // When dialpad is 2, the 7-8-9 row goes on top; otherwise 1-2-3 is on top.
        boolean descending = EltaRioManager.getInstance().getConfig().dialpad == 2;
        String[] rows;
        if (checkEachOther) {
            // 'C' in a row string is the backspace key.
            rows = new String[]{descending ? "789/" : "123/", "456*", descending ? "123+" : "789+", ".0C-"};
        } else {
            rows = new String[]{descending ? "789" : "123", "456", descending ? "123" : "789", ".0C"};
        }
        // hideDecimal 是 boolean 变量，需要转为字符串
        String signature = String.join("", rows) + hideDecimal;
        // The signature looks like "123/456*789+.0C-false"; an equal one reuses the existing keys,
        // which is safe because clicks read the callback fields at click time.
        if (!signature.equals(layoutKey)) {
            layoutKey = signature;
            buildKeys(rows, hideDecimal);
        }
        ThemeColors.applyPopupTheme(this);
    }

  public final void buildKeys(String[] rows, boolean hideDecimal) {
        // Each row string becomes one horizontal row, and every key has weight 1, so a row splits
        // its width evenly among 3 or 4 keys.
        keyRows.removeAllViews();
        for (String row : rows) {
            LinearLayout keyRow = new LinearLayout(getContext());
            keyRows.addView(keyRow);
            for (char key : row.toCharArray()) {
                TextView keyView = new TextView(getContext());
                // Only the label is swapped for a symbol; onKey still receives the raw 'C', '*' or
                // '/'.
                keyView.setText(key == 'C' ? "⌫" : key == '*' ? "×" : key == '/' ? "÷" : String.valueOf(key));
                keyView.setTextSize(24.0F);
                keyView.setTypeface(Typeface.DEFAULT_BOLD);
                keyView.setGravity(Gravity.CENTER);
                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius((float) dp(8));
                keyView.setBackground(shape);
                ThemeColors.setThemeBackground(keyView, R.color.z);
                LayoutParams params = new LayoutParams(0, dp(56), 1.0F);
                params.setMargins(dp(2), dp(2), dp(2), dp(2));
                keyRow.addView(keyView, params);
                if (key == '.' && hideDecimal) {
                    // INVISIBLE rather than GONE keeps the empty slot, so 0 and C stay the same
                    // width as the keys above.
                    keyView.setVisibility(INVISIBLE);
                }
                keyView.setOnClickListener(v -> onKeyClick(key, v));
                if (key == 'C') {
                    keyView.setContentDescription(getContext().getString(R.string.H1));
                    // Only the backspace key clears everything on a long press.
                    keyView.setOnLongClickListener(this::onKeyLongClick);
                }
            }
        }
    }

    public final void updateArrowTint(ImageButton button) {
        // A disabled arrow gets a fixed translucent white in dark mode or a fixed translucent
        // black otherwise, instead of the theme colour.
        button.setColorFilter(button.isEnabled()
                ? ThemeColors.resolveColor(button, R.color.C)
                : (ThemeColors.isDarkMode(getContext()) ? 0x62FFFFFF : 0x61000000));
    }

    public final void onArrowClick(int direction, View view) {
        // After the move, both arrows are re-enabled or disabled, since either bound may now be
        // reached or left.
        state.move(direction);
        refreshArrows();
    }

  public final void onKeyClick(char key, View view) {
        if (onKey != null) {
            // A tap with no listener bound does nothing.
            onKey.accept(key);
        }
    }

    public final boolean onKeyLongClick(View view) {
        if (onClear != null) {
            onClear.run();
        }
        // Consumes the long press, so the short-click backspace does not also fire.
        return true;
    }

    public final void onConfirmClick(View view) {
        if (onConfirm != null) {
            onConfirm.run();
        }
    }

    public final void refreshArrows() {
        prevButton.setEnabled(state.canMove(-1));
        nextButton.setEnabled(state.canMove(1));
        ThemeColors.applyPopupTheme(prevButton);
        ThemeColors.applyPopupTheme(nextButton);
    }

    public final int dp(int value) {
        // Scales density-independent pixels by the screen density and rounds, e.g. 48 at density
        // 2.75 gives 132 px.
        return Math.round((float) value * getResources().getDisplayMetrics().density);
    }
}
