/*
 * Edits one SplitItem's pay amount, optional exchange rate and discount, each held in a CalcEngine
 * and typed on a CalculatorPad. bindContent rebuilds the inherited layout once, and bind loads an
 * account and item and shows the sheet. Every key or selection change then goes through
 * refreshViews, which recomputes the amount from the rate, rebinds the keypad and repaints the
 * labels. selectedItem decides which engine receives keys, and firstEdited stops the rate-driven
 * recompute once the user types into the amount. submit validates the values, writes them back and
 * hands the item to the callback before dismissing.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.garmevan.mutongji.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import accessibility.rule.sync.Splitter;
import accessibility.rule.sync.SplitItem;

import ledger.Account;

import app.util.ThemeColors;

public final class NativePopup extends BottomSheetView {
    public CalculatorPad keypad;
    public TextView firstLabel;
    public TextView secondLabel;
    public TextView thirdLabel;
    /**
     * The whole rate row; its visibility decides whether the rate is shown, recomputes the amount,
     * appears on the keypad, is validated and is written back.
     */
    public View optionalRow;
    public ImageView thumbnailImage;

    public CalcEngine firstItem;
    public CalcEngine secondItem;
    public CalcEngine thirdItem;

    /**
     * Target amount from bind, may be null; when set, it and a positive rate drive the pay amount
     * until the user edits it.
     */
    public Double amount;

    /**
     * Set by any key or clear while the amount is selected, and reset only by bind.
     */
    public boolean firstEdited;
    public CalcEngine selectedItem;
    public SplitItem calculation;
    public Consumer<SplitItem> resultCallback;

    public NativePopup(Context context) {
        super(context, R.layout.c);
    }

    @Override
    public void bindContent(View rootView) {
        firstItem = new CalcEngine();
        secondItem = new CalcEngine();
        thirdItem = new CalcEngine();
        selectedItem = firstItem;

        TextView amountText = rootView.findViewById(R.id.r);
        // The amount text leaves its original row and moves into a new header beside the
        // thumbnail, inserted at index 1 with weight 1 so it fills the space the text left.
        LinearLayout amountRow = (LinearLayout) amountText.getParent();
        amountRow.getLayoutParams().height = dp(50);
        amountRow.removeView(amountText);

        LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER);
        thumbnailImage = new ImageView(getContext());
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dp(20), dp(20));
        imageParams.setMarginEnd(dp(4));
        header.addView(thumbnailImage, imageParams);
        header.addView(amountText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        amountRow.addView(header, 1, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        rootView.findViewById(R.id.s).setVisibility(View.GONE);
        rootView.findViewById(R.id.p).setVisibility(View.GONE);

        LinearLayout section = new LinearLayout(getContext());
        section.setOrientation(LinearLayout.VERTICAL);
        section.setBackgroundResource(R.drawable.p);
        section.setTag("native_popup_card");
        ((LinearLayout) contentView).addView(section, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        firstLabel = createRow(section, R.string.r0, firstItem);
        // The rate row is created between the amount and discount rows, so the visual order is
        // amount, rate, discount, which showKeypad's indicator list mirrors.
        thirdLabel = createRow(section, R.string.B0, thirdItem);
        optionalRow = (View) thirdLabel.getParent();
        secondLabel = createRow(section, R.string.w0, secondItem);

        ViewGroup content = (LinearLayout) contentView;
        // Keeps only the first child and the new card, dropping the rest of the inflated layout,
        // then appends the keypad as the last child.
        while (content.getChildCount() > 2) {
            content.removeViewAt(2);
        }
        keypad = new CalculatorPad(getContext());
        content.addView(keypad);
    }

    public void bind(Account account, String parentPayCode, SplitItem splitItem, Double targetAmount, Consumer<SplitItem> callback) {
        calculation = splitItem.copy();
        amount = targetAmount;
        firstEdited = false;
        resultCallback = callback;

        firstItem.setValue(calculation.payAmount);
        secondItem.setValue(calculation.payDiscount);
        // The rate applies only when both currency codes are non-null and differ; equal or missing
        // codes hide the rate row.
        boolean foreign = calculation.payCode != null && parentPayCode != null && !parentPayCode.equals(calculation.payCode);
        // A missing rate loads as 0, which refreshViews ignores and submit rejects while the row
        // is visible.
        thirdItem.setValue(calculation.exchangeRate == null ? 0 : calculation.exchangeRate);
        optionalRow.setVisibility(foreign ? View.VISIBLE : View.GONE);
        TextView rateTitle = (TextView) ((LinearLayout) optionalRow).getChildAt(0);
        rateTitle.setText(getContext().getString(R.string.C0, calculation.payCode, parentPayCode));

        // 账户信息
        TextView accountName = findViewById(R.id.r);
        accountName.setText(account == null ? "" : account.name);
        if (account != null && account.customIcon != null && !account.customIcon.isEmpty()) {
            Glide.with(getContext())
                    .load(account.customIcon)
                    .error(R.drawable.V)
                    .into(thumbnailImage);
        } else {
            thumbnailImage.setImageResource(R.drawable.V);
        }

        selectedItem = firstItem;
        refreshViews();

        // selectItem runs after show2, so the focus request and the posted scroll act on the shown
        // sheet.
        show2();
        selectItem(firstItem);
    }

    @Override
    public void dismiss() {
        // With the callback cleared here, nothing reaches the caller once the sheet closes, which
        // is why submit calls the callback before dismiss.
        resultCallback = null;
        super.dismiss();
    }
    
    private void refreshViews() {
        // Recomputes the amount only when a target amount exists, the user hasn't typed into it,
        // the rate row is shown and the rate is finite and positive; with a rate of 0, for
        // example, the amount keeps its last value.
        if (amount != null && !firstEdited && optionalRow.getVisibility() == View.VISIBLE && Double.isFinite(thirdItem.evaluate()) && thirdItem.evaluate() > 0) {
            firstItem.setValue(SplitItem.ratio(amount, thirdItem.evaluate()));
        }
        showKeypad();
        firstLabel.setText(formatValue(firstItem));
        // A zero discount shows the R.string.A0 text unless the discount is selected, so the typed
        // value is visible while it is being edited.
        secondLabel.setText(secondItem.evaluate() == 0 && selectedItem != secondItem ? getContext().getString(R.string.A0) : formatValue(secondItem));
        thirdLabel.setText(thirdItem.getExpression());
        TextView[] labels = {firstLabel, secondLabel, thirdLabel};
        CalcEngine[] items = {firstItem, secondItem, thirdItem};
        for (int i = 0; i < labels.length; i++) {
            TextView label = labels[i];
            boolean selected = selectedItem == items[i];
            label.setTag("native_popup_dynamic");
            // The selection state is captured at this refresh, so the selected label takes
            // R.color.C and the other two take R.color.Q.
            ThemeColors.registerThemeRefresh(label, () -> label.setTextColor(ThemeColors.resolveColor(label, selected ? R.color.C : R.color.Q)));
        }
    }

    public final void submit() {
        double main = firstItem.evaluate();
        double discount = secondItem.evaluate();
        // Rejects a non-finite or non-positive amount, a negative discount, a discount above the
        // amount, and a visible rate that isn't finite and positive; amount 50 with discount 60,
        // for example, shows the R.string.z0 toast and keeps the sheet open.
        if (!Double.isFinite(main) || !Double.isFinite(discount) || main <= 0 || discount < 0 || discount > main
                || optionalRow.getVisibility() == View.VISIBLE && (!Double.isFinite(thirdItem.evaluate()) || thirdItem.evaluate() <= 0)) {
            Toast.makeText(getContext(), R.string.z0, Toast.LENGTH_SHORT).show();
            return;
        }
        // Amounts pass through Splitter.roundCents before storing; the rate is stored as
        // evaluated, or null when the row is hidden.
        calculation.payAmount = Splitter.roundCents(main);
        calculation.payDiscount = Splitter.roundCents(discount);
        calculation.exchangeRate = optionalRow.getVisibility() == View.VISIBLE ? thirdItem.evaluate() : null;
        calculation.convertAmounts();
        if (calculation.amount <= 0 || !Double.isFinite(calculation.amount)) {
            Toast.makeText(getContext(), R.string.z0, Toast.LENGTH_SHORT).show();
            return;
        }
        if (resultCallback != null) {
            resultCallback.accept(calculation);
        }
        dismiss();
    }

    public final String formatValue(CalcEngine item) {
        double value = item.evaluate();
        if (!Double.isFinite(value)) {
            return item.getExpression();
        }
        // Rounds half up to two places and drops trailing zeros without exponent form: 12.345
        // gives "12.35", 12.50 gives "12.5" and 100.00 gives "100".
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * Appends a padded row holding a title and a bold value, routes the value's focus and click
     * and the row's click to item, and returns the value, whose parent is the row.
     */
    public final TextView createRow(LinearLayout parent, int titleRes, CalcEngine item) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(55));
        row.setPadding(dp(16), dp(8), dp(16), dp(8));
        parent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(getContext());
        title.setText(titleRes);
        title.setTextSize(16);
        row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView value = new TextView(getContext());
        value.setTextSize(16);
        value.setTypeface(Typeface.DEFAULT_BOLD);
        value.setGravity(Gravity.END);
        value.setMaxLines(2);
        value.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(value, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        value.setFocusableInTouchMode(true);
        value.setOnFocusChangeListener((v, f) -> onItemFocusChanged(item, v, f));
        value.setOnClickListener(v -> onItemClicked(item, v));
        row.setOnClickListener(v -> onRowClicked(item, v));

        return value;
    }

    // ----- 事件处理 -----
    public final void onItemFocusChanged(CalcEngine item, View v, boolean hasFocus) {
        // selectItem sets selectedItem before it requests focus, so this guard skips a second
        // refresh on that path and acts only when focus arrives some other way.
        if (hasFocus && selectedItem != item) {
            selectedItem = item;
            refreshViews();
        }
    }

    public final void onItemClicked(CalcEngine item, View v) {
        selectItem(item);
    }

    public final void onRowClicked(CalcEngine item, View v) {
        selectItem(item);
    }

    public final void onCharInput(Character c) {
        if (selectedItem == firstItem) firstEdited = true;
        // The 'C' key removes through backspace(); every other character is appended to the
        // selected expression.
        if (c == 'C') selectedItem.backspace();
        else selectedItem.appendChar(c);
        refreshViews();
    }

    public final void onBackspace() {
        if (selectedItem == firstItem) firstEdited = true;
        selectedItem.clear();
        refreshViews();
    }

    public final void onIndexSelected(List<CalcEngine> items, int index) {
        selectItem(items.get(index));
    }

    public final void showKeypad() {
        // The indicator order of amount, optional rate and discount matches the rows, so the index
        // sent to the keypad and the index it reports back refer to the same list.
        List<CalcEngine> indicators = new ArrayList<>();
        indicators.add(firstItem);
        if (optionalRow.getVisibility() == View.VISIBLE) {
            indicators.add(thirdItem);
        }
        indicators.add(secondItem);

        String inputHint = getContext().getString(
                selectedItem == firstItem ? R.string.r0 :
                        selectedItem == secondItem ? R.string.w0 :
                                R.string.B0);

        keypad.bind(
                inputHint,
                indicators.indexOf(selectedItem),
                indicators.size(),
                selectedItem != thirdItem,
                false,
                c -> onCharInput(c),
                () -> onBackspace(),
                index -> onIndexSelected(indicators, index),
                () -> submit()
        );
    }

    /**
     * The selection is set before focusing so onItemFocusChanged sees no change; the scroll is
     * posted so it uses the label's laid-out width and height.
     */
    public final void selectItem(CalcEngine item) {
        selectedItem = item;
        TextView target = item == firstItem ? firstLabel : item == thirdItem ? thirdLabel : secondLabel;
        target.requestFocus();
        refreshViews();
        target.post(() -> target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight())));
    }
}
