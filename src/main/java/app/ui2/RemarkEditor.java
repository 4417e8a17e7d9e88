/*
 * Shows a bottom sheet with one text field, where tapping the icon reports the trimmed text to the
 * listener without closing the sheet. setMark preloads the field, and setTintColor colours the
 * same icon that acts as the confirm button.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.garmevan.mutongji.R;

import app.util.ThemeColors;

public class RemarkEditor extends BottomSheetView {
    public EditText input;
    public RemarkListener listener;
    public ImageView tintIcon;

    public interface RemarkListener {
        void onTextChanged(String text);
    }

    public RemarkEditor(Context context) {
        super(context, R.layout.O);
    }

    @Override // app.ui2.BottomSheetView
    public void bindContent(View root) {
        this.input = (EditText) root.findViewById(R.id.m5);
        this.tintIcon = (ImageView) root.findViewById(R.id.F5);
        // The tinted icon doubles as the confirm button.
        root.findViewById(R.id.F5).setOnClickListener(this::onConfirm);
    }

    private void onConfirm(View v) {
        if (listener != null) {
            // Surrounding whitespace is removed, e.g. "  lunch " is reported as "lunch"; with no
            // listener set, nothing is read.
            String text = input.getText().toString().trim();
            listener.onTextChanged(text);
        }
    }

    public void setMark(String text) {
        input.setText(text);
    }

    public void setOnRemarkChanged(RemarkListener listener) {
        this.listener = listener;
    }

    public void setTintColor(int color) {
        ThemeColors.tintImageView(tintIcon, color);
    }
}
