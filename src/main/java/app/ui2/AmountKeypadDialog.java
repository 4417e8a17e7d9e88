/*
 * Runs a bottom-sheet keypad for typing one amount. The digit, dot and backspace keys edit a
 * Calculator and redraw the display after each edit. A long press on backspace resets the
 * Calculator. OK hands calc.getValue() to the registered listener and then dismisses, while Cancel
 * only dismisses. bindContent must run before showAmount or showWithTitle, because it creates calc
 * and looks up the views they use.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garmevan.mutongji.R;

import androidx.annotation.StringRes;

import app.util.ThemeColors;

import app.ledger.Calculator;

public class AmountKeypadDialog extends BottomSheetView {
    public Calculator calc;
    public TextView display;
    public View okIndicator;
    public AmountListener listener;

    public interface AmountListener {
        void onAmount(double amount);
    }

    public AmountKeypadDialog(Context context) {
        super(context, R.layout.c);
    }

    @Override // app.ui2.BottomSheetView
    public void bindContent(View root) {
        // A new Calculator is made on every bindContent, so any value typed earlier is lost and
        // showWithTitle must seed it again.
        this.calc = new Calculator();
        this.display = (TextView) root.findViewById(R.id.s);
        this.okIndicator = root.findViewById(R.id.p);
        // Consumes clicks on the content area
        root.findViewById(R.id.Y4).setOnClickListener(v -> {});

        int[] digits = {R.id.d, R.id.e, R.id.f, R.id.g, R.id.h,
                        R.id.i, R.id.j, R.id.k, R.id.l, R.id.m};
        // Button i appends the character '0' + i, so the ids in digits must stay in 0–9 order; for
        // example, the button at digits[7] types '7'.
        for (int i = 0; i < 10; i++) {
            final char digit = (char)('0' + i);
            root.findViewById(digits[i]).setOnClickListener(v -> onDigit(digit, v));
        }

        root.findViewById(R.id.n).setOnClickListener(this::onDot);
        root.findViewById(R.id.o).setOnClickListener(this::onBackspace);
        // Returning true from onClearAll consumes the long press, so the plain backspace click
        // does not also fire after a clear.
        root.findViewById(R.id.o).setOnLongClickListener(this::onClearAll);
        root.findViewById(R.id.b).setOnClickListener(this::onCancelClick);
        root.findViewById(R.id.c).setOnClickListener(this::onOkClick);
    }

    private void refreshDisplay() {
        display.setText(calc.getText());
        // The indicator shows only while the Calculator reports isFresh(), and it is hidden, not
        // removed, so the layout does not shift.
        okIndicator.setVisibility(this.calc.isFresh() ? View.VISIBLE : View.INVISIBLE);
    }

    public final void onDigit(char digit, View v) {
        calc.appendChar(digit);
        refreshDisplay();
    }

    public final void onDot(View v) {
        calc.appendChar('.');
        refreshDisplay();
    }

    public final void onBackspace(View v) {
        calc.deleteLast();
        refreshDisplay();
    }

    public final boolean onClearAll(View v) {
        calc.reset();
        refreshDisplay();
        return true;
    }

    public final void onCancelClick(View v) {
        dismiss();
    }

    public final void onOkClick(View v) {
        if (listener != null) {
            // The listener is called before dismiss(), because dismiss() sets it to null.
            listener.onAmount(calc.getValue());
        }
        dismiss();
    }

    public void showAmount(Double initial, int accentColor) {
        showWithTitle(initial, accentColor, R.string.J1);
    }

    public void showWithTitle(Double initial, int accentColor, @StringRes int titleRes) {
        // The initial value is passed to the Calculator as it is, including null.
        calc.setValue(initial);
        ((TextView)findViewById(R.id.r)).setText(titleRes);
        ThemeColors.applyTintedText((TextView)findViewById(R.id.c), accentColor);
        refreshDisplay();
    }

    @Override
    public void dismiss() {
        // Clearing the listener means every close drops the callback, so callers must call
        // setOnAmountConfirmed again before each reuse.
        listener = null;
        super.dismiss();
    }

    public void setOnAmountConfirmed(AmountListener listener) {
        this.listener = listener;
    }
}
