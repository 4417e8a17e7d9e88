/*
 * Bottom sheet with two switches that say whether income and expense are excluded. Confirm passes
 * both switch states to the ExcludeListener and cancel dismisses. The switches are bound in
 * bindContent, so setSwitchStates and setTintColor must run after it.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.garmevan.mutongji.R;

import app.util.ThemeColors;

public class ExcludeDialog extends BottomSheetView {
    public Switch expenseSwitch, incomeSwitch;
    public ExcludeListener excludeListener;

    public ExcludeDialog(Context context) {
        super(context, R.layout.v);
    }

    @Override public void bindContent(View root) {
        incomeSwitch = root.findViewById(R.id.c0);
        expenseSwitch = root.findViewById(R.id.t7);
        root.findViewById(R.id.I7).setOnClickListener(this::onCancelClick);
        root.findViewById(R.id.P7).setOnClickListener(this::onConfirmClick);
    }

    public void show() {
        super.show2();
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    /**
     * Reports both switches without dismissing the sheet, and does nothing if no listener is set.
     */
    private void onConfirmClick(View v) {
        if (excludeListener != null) {
            excludeListener.onExcludeChanged(incomeSwitch.isChecked(),
                    expenseSwitch.isChecked());
        }
    }

    public void setOnExcludeChanged(ExcludeListener excludeListener) {
        this.excludeListener = excludeListener;
    }

    public void setTintColor(int color) {
        ThemeColors.applySwitchTint(expenseSwitch, color);
        ThemeColors.applySwitchTint(incomeSwitch, color);
        TextView okBtn = findViewById(R.id.P7);
        ThemeColors.applyTintedText(okBtn, color);
    }

    /**
     * Sets the switches to the caller's current choices, so confirming without changes returns
     * them unchanged.
     */
    public void setSwitchStates(boolean excludeIncome, boolean excludeExpense) {
        incomeSwitch.setChecked(excludeIncome);
        expenseSwitch.setChecked(excludeExpense);
    }

    public interface ExcludeListener {
        void onExcludeChanged(boolean excludeIncome, boolean excludeExpense);
    }
}
