/*
 * Shows a bottom sheet with a message and two buttons, which setContent fills before showing the
 * sheet. Button taps only call the ConfirmListener and never close the sheet, so the listener must
 * call dismiss itself; dismiss then reports onDismiss after closing. The listener field is
 * volatile, and each handler copies it to a local first, so a concurrent change between the null
 * check and the call cannot cause a NullPointerException. Exceptions thrown by callbacks are
 * swallowed so they cannot break the click or the dismiss.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garmevan.mutongji.R;

import app.util.ColorUtils;
import app.util.ThemeColors;

public class ConfirmDialog extends BottomSheetView {
    public TextView okButton;
    public TextView cancelButton;
    public TextView messageView;

    public volatile ConfirmListener listener;

    public interface ConfirmListener {
        void onOk();
        void onCancel();
        void onDismiss();
    }

    public ConfirmDialog(Context context) {
        super(context, R.layout.p);
    }

    @Override // app.ui2.BottomSheetView
    public void bindContent(View root) {
        cancelButton = (TextView) root.findViewById(R.id.I7);
        okButton = (TextView) root.findViewById(R.id.N7);
        messageView = (TextView) root.findViewById(R.id.S7);
        cancelButton.setOnClickListener(this::onCancelClick);
        okButton.setOnClickListener(this::onOkClick);
    }

    @Override // app.ui2.BottomSheetView
    public boolean shouldTurnScreenOn() {
        return true;
    }

    /**
     * Writes straight to views found in bindContent, so it must run after binding.
     */
    public void setContent(String message, String confirmLabel, String cancelLabel) {
        cancelButton.setText(cancelLabel);
        okButton.setText(confirmLabel);
        messageView.setText(message);
        show2();
    }

    public void setOnConfirmCallback(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override // app.ui2.BottomSheetView
    public void dismiss() {
        // The sheet closes before onDismiss runs, and the listener is kept, so each dismiss call
        // reports onDismiss again.
        super.dismiss();
        ConfirmListener listener = this.listener;
        if (listener != null) {
            try {
                listener.onDismiss();
            } catch (Exception ignored) {}
        }
    }

    public void setOkTextColor(int color) {
        // Colouring through the theme-refresh hook means the OK colour is recomputed whenever the
        // theme changes.
        ThemeColors.registerThemeRefresh(okButton, () -> applyOkColor(color));
    }

    public final void applyOkColor(int lightColor) {
        // The caller's colour first goes through ColorUtils.clampLightness, then
        // ThemeColors.ensureContrast with R.color.D gives the text colour.
        int darkColor = ColorUtils.clampLightness(lightColor);
        okButton.setTextColor(ThemeColors.ensureContrast(okButton, darkColor, R.color.D));
    }

    /**
     * Cancel only reports to the listener; the sheet stays open unless the listener dismisses it.
     */
    private void onCancelClick(View v) {
        ConfirmListener listener = this.listener;
        if (listener != null) {
            try {
                listener.onCancel();
            } catch (Exception ignored) {}
        }
    }

    public final void onOkClick(View v) {
        ConfirmListener listener = this.listener;
        if (listener != null) {
            try {
                listener.onOk();
            } catch (Exception ignored) {}
        }
    }
}
