/*
 * Bottom sheet for typing a single amount into an EditText. Confirm parses the text and reports
 * the number to the registered listener, clear reports null, and neither of them dismisses the
 * sheet. Showing the sheet schedules focusInput, which puts the cursor at the end and asks for the
 * soft keyboard.
 */
package app.ui2;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevan.mutongji.R;

import java.text.DecimalFormat;

import app.util.ThemeColors;

// 纯数字输入 BottomSheet（用于金额输入）
public class NumberInputPopup extends BottomSheetView {

    public interface OnNumberChangedListener {
        void onNumberChanged(Double number);
    }

    /**
     * Set through setOnNumberChanged; both buttons check it for null, so with no listener they
     * report nothing.
     */
    public OnNumberChangedListener listener;

    public EditText vNumber;

    public NumberInputPopup(Context context) {
        super(context, R.layout.M);
    }

    @Override
    public void bindContent(View contentView) {
        vNumber = contentView.findViewById(R.id.n5);

        contentView.findViewById(R.id.P7).setOnClickListener(this::onConfirmClick);
        contentView.findViewById(R.id.I7).setOnClickListener(this::onClearClick);
    }

    @Override
    public void show2() {
        super.show2();

        // 延迟 200ms 后自动聚焦输入框
        new Handler().postDelayed(this::focusInput, 200);
    }

    public void setNumber(Double number) {
        DecimalFormat formatter = new DecimalFormat("#.##");
        // Null and zero both show an empty field; an amount keeps its cents, e.g. 12.6 shows as
        // "12.6".
        String text = (number == null || number == 0) ? "" : formatter.format(number);
        vNumber.setText(text);
    }

    public void setOnNumberChanged(OnNumberChangedListener listener) {
        this.listener = listener;
    }

    public void setTintColor(int tintColor) {
        TextView vConfirm = findViewById(R.id.P7);
        ThemeColors.applyTintedText(vConfirm, tintColor);
    }

    private void onConfirmClick(View v) {
        try {
            // Empty or non-numeric text throws NumberFormatException and shows the toast instead
            // of reporting; "12.5", for example, reports 12.5.
            double number = Double.parseDouble(vNumber.getText().toString());
            if (listener != null) {
                listener.onNumberChanged(number);
            }
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), "请输入有效的金额", Toast.LENGTH_SHORT).show();
        }
    }

    private void onClearClick(View v) {
        if (listener != null) {
            listener.onNumberChanged(null);
        }
    }

    // 聚焦输入框并弹出软键盘
    public final void focusInput() {
        vNumber.requestFocus();
        // The cursor goes after the existing text, so a value set by setNumber is extended rather
        // than overwritten.
        vNumber.setSelection(vNumber.getText().length());

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, hence the check before showing the keyboard.
        if (imm != null) {
            imm.showSoftInput(vNumber, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
