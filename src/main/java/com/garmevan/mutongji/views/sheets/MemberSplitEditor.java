/*
 * Builds a scrollable editor that divides a split's total among chosen members, with a picker card
 * of members not yet in the split and a card holding mode tabs and one editable row per split
 * entry. The summary, status and action buttons go into a separate sheetContent layout. bind must
 * run first, because rebuild reads split, sheetContent, members and memberPanel. Typed text passes
 * an input filter and then a text watcher, which stores the value in the Splitter or parks the raw
 * text in pendingInputs. refreshValues then rewrites the other fields, result labels, summary,
 * status and confirm state. Adding, removing or changing mode rebuilds everything, and the
 * rebuilding flag keeps programmatic writes from re-entering the watchers.
 */
package com.garmevan.mutongji.views.sheets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmevan.mutongji.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.ui.ImageUtils;
import app.ui.SelectableAdapter;

import accessibility.rule.sync.Splitter;

import ledger.FormState;

import app.util.ThemeColors;

import app.ui2.CalculatorPad;
import app.ui2.MemberPickerView;

public class MemberSplitEditor
extends NestedScrollView {
    /**
     * Focusable in touch mode so that requesting focus here takes focus away from an input field,
     * whose focus listener then hides the keypad.
     */
    public final LinearLayout root;
    /**
     * All members that can be shown, keyed by id, in the order bind received them; the picker
     * lists candidates in this order.
     */
    public final Map<Integer, FormState> members = new LinkedHashMap();
    /**
     * Recreated on every rebuild and keyed by member id; refreshValues and focusField look fields
     * up here.
     */
    public final Map<Integer, EditText> inputFields = new HashMap();
    /**
     * Filled only when the mode is not MODE_AMOUNT, so refreshValues skips result text for members
     * without an entry.
     */
    public final Map<Integer, TextView> resultViews = new HashMap();
    // Raw text of fields that do not hold a valid value yet, keyed by member id
    public final Map<Integer, String> pendingInputs = new HashMap();
    public Splitter split;
    public int accentColor;
    public LinearLayout sheetContent;
    public Runnable onConfirm;
    public Runnable onSkip;
    // Set while field contents are written programmatically, so the text watchers ignore them
    public boolean rebuilding;
    /**
     * Matched with contains against each name lowercased with Locale.ROOT; the empty string
     * matches every name and also lets the picker collapse.
     */
    public String filterText = "";
    /**
     * Reset by bind but kept across rebuild, so the picker stays expanded after adding or removing
     * a member.
     */
    public boolean expanded;
    public LinearLayout memberPanel;
    /**
     * Points at the picker list only while it is shown as a collapsed horizontal row; otherwise it
     * is null.
     */
    public RecyclerView memberRecycler;
    public LinearLayout actionRow;
    /**
     * Non-null exactly while a pad is attached after a field gained focus; handleBackPress reports
     * whether it consumed the press from this.
     */
    public CalculatorPad keypad;
    public TextView summaryText;
    public TextView statusText;
    public TextView confirmButton;

    public MemberSplitEditor(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.root = this.newColumn();
        this.root.setPadding(this.dpToPx(8), this.dpToPx(8), this.dpToPx(8), this.dpToPx(8));
        this.root.setFocusableInTouchMode(true);
        this.addView(this.root);
        this.setFillViewport(true);
    }

    /**
     * Resets per-session state before rebuilding. The members map must be filled before rebuild,
     * since the picker and entry rows read names and images from it.
     */
    public void bind(Splitter splitState, List<FormState> memberList, int accentColor, LinearLayout sheetContent, Runnable onConfirm, Runnable onSkip) {
        this.split = splitState;
        this.accentColor = accentColor;
        this.sheetContent = sheetContent;
        this.onConfirm = onConfirm;
        this.onSkip = onSkip;
        this.expanded = false;
        this.pendingInputs.clear();
        this.filterText = "";
        this.scrollTo(0, 0);
        this.members.clear();
        // A repeated id overwrites the earlier object but keeps the first insertion position in
        // the LinkedHashMap.
        memberList.forEach(member -> this.members.put(member.id, (FormState)member));
        this.rebuild();
    }

    /**
     * Only the picker is rebuilt, so the entry rows, their text and their focus are left
     * untouched.
     */
    public void setFilter(String filter) {
        if (this.filterText.equals(filter)) {
            return;
        }
        this.filterText = filter;
        this.rebuildMemberPicker();
    }

    /**
     * Returns false when no keypad is showing so the caller can handle back itself. Otherwise
     * moving focus to root makes the field's focus listener hide the keypad.
     */
    public boolean handleBackPress() {
        if (this.keypad == null) {
            return false;
        }
        this.root.requestFocus();
        return true;
    }

    /**
     * keypad is null whenever no input field has focus.
     */
    public boolean isTouchOutsideKeypad(MotionEvent motionEvent) {
        return !MemberPickerView.isTouchInside(this.keypad, motionEvent);
    }

    /**
     * memberRecycler is set only for the collapsed picker row, so in other picker layouts this
     * receives null.
     */
    public boolean isTouchOutsideList(MotionEvent motionEvent) {
        return !MemberPickerView.isTouchInside(this.memberRecycler, motionEvent);
    }

    /**
     * Discards every view and field map and builds both cards and the sheet area again from split
     * and members. memberPanel must exist before rebuildMemberPicker runs.
     */
    public final void rebuild() {
        this.rebuilding = true;
        this.root.removeAllViews();
        this.inputFields.clear();
        this.resultViews.clear();
        this.memberPanel = this.addCard();
        this.rebuildMemberPicker();
        LinearLayout linearLayout = this.addCard();
        LinearLayout tabRow = this.newRow();
        linearLayout.addView(tabRow);
        // Split modes: 2 = fixed amounts, 1 = shares, 3 = percentages
        int[] modes = new int[]{2, 1, 3};
        // titles and icons line up with modes by index.
        int[] titles = new int[]{R.string.X0, R.string.x1, R.string.m1};
        int[] icons = new int[]{R.drawable.q0, R.drawable.s0, R.drawable.r0};
        for (int i = 0; i < modes.length; ++i) {
            int mode = modes[i];
            LinearLayout tab = this.newColumn();
            tabRow.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            TextView textView = this.newLabel(this.getContext().getString(titles[i]), 14);
            textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            textView.setIncludeFontPadding(false);
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(icons[i], 0, 0, 0);
            textView.setCompoundDrawablePadding(this.dpToPx(4));
            // Captured per tab so the theme refresh callback can reapply the same tint later.
            boolean selected = mode == this.split.calcType;
            ThemeColors.registerThemeRefresh(textView, () -> this.applyTint(selected, textView));
            tab.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setGravity(Gravity.CENTER);
            tab.addView(textView, ViewGroup.LayoutParams.WRAP_CONTENT, this.dpToPx(32));
            View underline = new View(this.getContext());
            if (selected) {
                underline.setBackgroundColor(this.accentColor);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.dpToPx(2));
            layoutParams.setMargins(this.dpToPx(4), 0, this.dpToPx(4), 0);
            tab.addView(underline, layoutParams);
            // Clicking the already selected tab does nothing, because setMode returns early on an
            // unchanged mode.
            tab.setOnClickListener(clicked -> this.setMode(mode, clicked));
        }
        for (int i = 0; i < this.split.members.size(); ++i) {
            // Dividers go between rows only, never above the first one.
            if (i > 0) {
                View divider = new View(this.getContext());
                divider.setBackgroundColor(ThemeColors.resolveColor(divider, R.color.G));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.dpToPx(1));
                layoutParams.setMargins(this.dpToPx(12), 0, this.dpToPx(12), 0);
                linearLayout.addView(divider, layoutParams);
            }
            this.addEntryRow(linearLayout, this.split.members.get(i));
        }
        // A placeholder keeps the card 150dp tall when the split has no entries.
        if (this.split.members.isEmpty()) {
            TextView textView = this.newLabel(this.getContext().getString(R.string.k1), 12);
            textView.setGravity(Gravity.CENTER);
            linearLayout.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, this.dpToPx(150));
        }
        // sheetContent is cleared here, which also drops any attached keypad, so keypad is reset
        // to null below.
        this.sheetContent.removeAllViews();
        this.summaryText = this.newLabel("", 18);
        this.summaryText.setGravity(Gravity.END);
        this.summaryText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        this.sheetContent.addView(this.summaryText);
        this.statusText = this.newLabel("", 11);
        this.statusText.setGravity(Gravity.END);
        this.sheetContent.addView(this.statusText);
        this.keypad = null;
        this.actionRow = this.newRow();
        this.actionRow.setPadding(0, this.dpToPx(12), 0, 0);
        this.sheetContent.addView(this.actionRow);
        // The secondary button exists only when an onSkip callback was given, and its end margin
        // separates it from the confirm button.
        if (this.onSkip != null) {
            TextView textView = this.newLabel(this.getContext().getString(R.string.R0), 14);
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundResource(R.drawable.l1);
            ThemeColors.setThemeBackground(textView, R.color.S);
            textView.setTag("native_popup_secondary_text");
            textView.setOnClickListener(view -> this.onSecondaryClick(view));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, this.dpToPx(44), 1.0f);
            layoutParams.setMarginEnd(this.dpToPx(8));
            this.actionRow.addView(textView, layoutParams);
        }
        this.confirmButton = this.newLabel(this.getContext().getString(R.string.F1), 16);
        this.confirmButton.setGravity(Gravity.CENTER);
        this.confirmButton.setBackgroundResource(R.drawable.l1);
        ThemeColors.setBackgroundColorCompat(this.confirmButton, this.accentColor);
        this.confirmButton.setOnClickListener(view -> this.onConfirmClick(view));
        this.actionRow.addView(this.confirmButton, new LinearLayout.LayoutParams(0, this.dpToPx(44), 1.0f));
        ThemeColors.applyPopupTheme(this.sheetContent);
        // The flag is cleared before refreshValues, which sets and clears it again itself while it
        // fills every field from the split's values.
        this.rebuilding = false;
        this.refreshValues(null);
        ThemeColors.applyPopupTheme(this.root);
    }

    /**
     * Only one pad is shown at a time, and it replaces the action row while a field has focus. The
     * pad gets the entry's position and the entry count, and its next action calls focusField.
     * Keys edit the field's Editable directly, so the input filter and text watcher still run on
     * each key.
     */
    public final void showKeypad(EditText editText, Splitter.Member splitEntry, String title) {
        this.hideKeypad();
        this.actionRow.setVisibility(View.GONE);
        this.keypad = new CalculatorPad(this.getContext());
        this.sheetContent.addView(this.keypad);
        this.keypad.bind(title, this.split.members.indexOf(splitEntry), this.split.members.size(), false, this.split.calcType == Splitter.MODE_PERCENT, character -> {
            Editable editable = editText.getText();
            // 'C' deletes the last character
            if (character.charValue() == 'C') {
                if (editable.length() > 0) {
                    editable.delete(editable.length() - 1, editable.length());
                }
            } else {
                editable.append(character.charValue());
            }
        }, () -> editText.setText(""), this::focusField, this::onKeypadBack);
        // Posted so the field's size is known after layout before the scroll asks for its
        // rectangle to be shown.
        editText.post(() -> editText.requestRectangleOnScreen(new Rect(0, 0, editText.getWidth(), editText.getHeight())));
    }

    public final void hideKeypad() {
        if (this.keypad == null) {
            return;
        }
        // The action row is shown again only after the pad is removed.
        this.sheetContent.removeView(this.keypad);
        this.keypad = null;
        this.actionRow.setVisibility(View.VISIBLE);
    }

    /**
     * A candidate has a null status, no entry in the split, a non-null name, and a name containing
     * the filter. The column count comes from the available width minus 24dp, divided by 72dp,
     * with a minimum of one. For example, at density 3 and 1080px wide the result is (1080 - 72) /
     * 216 = 4 columns.
     */
    public final void rebuildMemberPicker() {
        this.memberRecycler = null;
        this.memberPanel.removeAllViews();
        ArrayList candidates = new ArrayList();
        for (FormState member : this.members.values()) {
            if (member.status != null || this.split.findMember(member.id) != null || member.name == null || !member.name.toLowerCase(Locale.ROOT).contains(this.filterText)) continue;
            candidates.add(member);
        }
        // Before the first layout getWidth is 0, so the screen width is used instead.
        int availableWidth = (this.getWidth() > 0 ? this.getWidth() : this.getResources().getDisplayMetrics().widthPixels) - this.dpToPx(24);
        int columns = Math.max(1, availableWidth / this.dpToPx(72));
        // The header becomes a toggle only when the candidates overflow one row of columns.
        boolean collapsible = candidates.size() > columns;
        // Collapsed: a single horizontal row instead of the full grid
        boolean collapsed = collapsible && !this.expanded && this.filterText.isEmpty();
        String title = this.getContext().getString(R.string.P0);
        // The header's arrow shows the state: a right-pointing mark when collapsed and a down mark
        // when expanded.
        TextView textView = this.newLabel(collapsible ? title + (collapsed ? "  \u203a" : "  \u2304") : title, 12);
        textView.setPadding(this.dpToPx(12), this.dpToPx(10), this.dpToPx(12), this.dpToPx(10));
        if (collapsible) {
            textView.setOnClickListener(view -> this.toggleExpanded(view));
        }
        this.memberPanel.addView(textView);
        if (candidates.isEmpty()) {
            // A different message is shown depending on whether a filter is active.
            TextView emptyLabel = this.newLabel(this.getContext().getString(this.filterText.isEmpty() ? R.string.V0 : R.string.h1), 12);
            emptyLabel.setGravity(Gravity.CENTER);
            this.memberPanel.addView(emptyLabel, ViewGroup.LayoutParams.MATCH_PARENT, this.dpToPx(48));
        } else {
            RecyclerView recyclerView = new RecyclerView(this.getContext());
            if (collapsed) {
                this.memberRecycler = recyclerView;
            }
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setPadding(this.dpToPx(8), this.dpToPx(8), this.dpToPx(8), this.dpToPx(8));
            // Orientation 0 is horizontal; the grid uses the computed column count.
            recyclerView.setLayoutManager(collapsed ? new LinearLayoutManager(this.getContext(), 0, false) : new GridLayoutManager(this.getContext(), columns));
            SelectableAdapter memberListAdapter = new SelectableAdapter(member -> this.onMemberPicked((FormState)member));
            memberListAdapter.setFixedWidth(collapsed);
            recyclerView.setAdapter((RecyclerView.Adapter)memberListAdapter);
            memberListAdapter.setList(candidates);
            // The collapsed row has a fixed 80dp height, while the grid wraps all its rows.
            this.memberPanel.addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, collapsed ? this.dpToPx(80) : ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ThemeColors.applyPopupTheme(this.memberPanel);
    }

    /**
     * Adds a rounded column to root. Only cards after the first get an 8dp top margin, so the
     * first card sits flush with root's padding.
     */
    public final LinearLayout addCard() {
        LinearLayout linearLayout = this.newColumn();
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius((float)this.dpToPx(8));
        gradientDrawable.setColor(Color.WHITE);
        linearLayout.setBackground(gradientDrawable);
        ThemeColors.setThemeBackground(linearLayout, R.color.z);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (this.root.getChildCount() > 0) {
            layoutParams.topMargin = this.dpToPx(8);
        }
        this.root.addView(linearLayout, layoutParams);
        return linearLayout;
    }

    /**
     * Builds one member row containing a remove button, image, name column, optional result label
     * and input box. It registers the field and result label in the maps by member id.
     */
    public final void addEntryRow(LinearLayout linearLayout, Splitter.Member splitEntry) {
        FormState member = this.members.get(splitEntry.memberId);
        // An entry whose id is missing from members is shown as "?".
        String name = member == null ? "?" : member.name;
        LinearLayout row = this.newRow();
        row.setMinimumHeight(this.dpToPx(56));
        row.setPadding(0, this.dpToPx(8), this.dpToPx(12), this.dpToPx(8));
        linearLayout.addView(row);
        TextView removeButton = this.newLabel("\u2296", 22);
        removeButton.setGravity(Gravity.CENTER);
        removeButton.setTag("native_popup_dynamic");
        removeButton.setTextColor(-504222);
        removeButton.setContentDescription(this.getContext().getString(R.string.t1, new Object[]{name}));
        removeButton.setOnClickListener(view -> this.removeEntry(splitEntry, view));
        row.addView(removeButton, this.dpToPx(40), this.dpToPx(40));
        ImageView imageView = new ImageView(this.getContext());
        ImageUtils.loadItemImage(imageView, member);
        row.addView(imageView, this.dpToPx(32), this.dpToPx(32));
        LinearLayout nameColumn = this.newColumn();
        nameColumn.setPadding(this.dpToPx(8), 0, this.dpToPx(4), 0);
        row.addView(nameColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView nameLabel = this.newLabel(name, 14);
        nameLabel.setSingleLine(true);
        nameLabel.setEllipsize(TextUtils.TruncateAt.END);
        nameColumn.addView(nameLabel);
        if (member != null && Integer.valueOf(1).equals(member.status)) {
            nameColumn.addView(this.newLabel(this.getContext().getString(R.string.O0), 10));
        }
        // The computed amount is shown under the name in every mode except MODE_AMOUNT, where the
        // field already holds the amount.
        if (this.split.calcType != Splitter.MODE_AMOUNT) {
            TextView resultLabel = this.newLabel("", 12);
            nameColumn.addView(resultLabel);
            this.resultViews.put(splitEntry.memberId, resultLabel);
        }
        LinearLayout inputBox = this.newRow();
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(0);
        gradientDrawable.setStroke(this.dpToPx(1), ThemeColors.resolveColor(row, R.color.G));
        gradientDrawable.setCornerRadius((float)this.dpToPx(4));
        inputBox.setBackground(gradientDrawable);
        row.addView(inputBox, ViewGroup.LayoutParams.WRAP_CONTENT, this.dpToPx(30));
        // In MODE_PERCENT the field is placed between minus and plus buttons that call
        // adjustValue.
        if (this.split.calcType == Splitter.MODE_PERCENT) {
            this.addAdjustButton(inputBox, splitEntry, -1);
        }
        EditText editText = new EditText(this.getContext());
        editText.setGravity(Gravity.CENTER);
        editText.setSingleLine();
        editText.setTextSize(14.0f);
        editText.setShowSoftInputOnFocus(false);
        editText.setBackgroundColor(0);
        editText.setTypeface(Typeface.DEFAULT_BOLD);
        editText.setPadding(this.dpToPx(2), 0, this.dpToPx(2), 0);
        editText.setContentDescription(name);
        // The decimal flag is left off in MODE_PERCENT, matching the whole-number pattern in
        // filterInput.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | (this.split.calcType == Splitter.MODE_PERCENT ? 0 : InputType.TYPE_NUMBER_FLAG_DECIMAL));
        // The 10-character limit runs first, then the pattern check on the resulting text.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10), (source, start, end, dest, dstart, dend) -> this.filterInput(source, start, end, dest, dstart, dend)});
        inputBox.addView(editText, this.dpToPx(this.split.calcType == Splitter.MODE_PERCENT ? 40 : 60), ViewGroup.LayoutParams.MATCH_PARENT);
        editText.setOnFocusChangeListener((view, hasFocus) -> this.onFieldFocusChanged(editText, splitEntry, name, view, hasFocus));
        this.inputFields.put(splitEntry.memberId, editText);
        editText.addTextChangedListener(new TextWatcher(){

            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Writes from refreshValues and rebuild are ignored, so refreshing cannot feed
                // back into the split.
                if (MemberSplitEditor.this.rebuilding) {
                    return;
                }
                // An empty field or a lone "." becomes NaN, which keeps the raw text pending
                // instead of storing a value.
                double value = s.length() == 0 || ".".contentEquals(s) ? Double.NaN : Double.parseDouble(s.toString());
                // Text is kept pending when it is not a finite number, when MODE_PERCENT has a
                // value below 1 (for example "0"), or when MODE_PARTS has a value above 100 (for
                // example "150"). Anything else goes to the split and clears that member's pending
                // entry.
                if (!Double.isFinite(value) || MemberSplitEditor.this.split.calcType == Splitter.MODE_PERCENT && value < 1.0 || MemberSplitEditor.this.split.calcType == Splitter.MODE_PARTS && value > 100.0) {
                    MemberSplitEditor.this.pendingInputs.put(splitEntry.memberId, s.toString());
                } else {
                    MemberSplitEditor.this.pendingInputs.remove(splitEntry.memberId);
                    MemberSplitEditor.this.split.setMemberValue(splitEntry, value);
                }
                // Passing this field prevents refreshValues from overwriting the text being typed,
                // which would reset the cursor.
                MemberSplitEditor.this.refreshValues(editText);
            }
        });
        if (this.split.calcType == Splitter.MODE_PERCENT) {
            this.addAdjustButton(inputBox, splitEntry, 1);
        }
        // In MODE_PARTS a "%" suffix follows the field, and refreshValues shows portion times 100
        // there.
        if (this.split.calcType == Splitter.MODE_PARTS) {
            inputBox.addView(this.newLabel("%", 14));
        }
    }

    /**
     * direction is +1 or -1 and picks both the label and its accessibility description.
     */
    public final void addAdjustButton(LinearLayout linearLayout, Splitter.Member splitEntry, int direction) {
        TextView textView = this.newLabel(direction == 1 ? "+" : "\u2212", 18);
        textView.setGravity(Gravity.CENTER);
        textView.setContentDescription(this.getContext().getText(direction == 1 ? R.string.o1 : R.string.e1));
        textView.setOnClickListener(view -> this.adjustValue(splitEntry, direction, view));
        linearLayout.addView(textView, this.dpToPx(30), ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public final LinearLayout newColumn() {
        LinearLayout linearLayout = new LinearLayout(this.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        return linearLayout;
    }

    public final LinearLayout newRow() {
        LinearLayout linearLayout = new LinearLayout(this.getContext());
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        return linearLayout;
    }

    public final TextView newLabel(String text, int size) {
        TextView textView = new TextView(this.getContext());
        textView.setTextSize(size);
        textView.setText(text);
        return textView;
    }

    private int dpToPx(int dp) {
        // Rounded to the nearest pixel; for example, 8dp at density 2.625 gives 21px.
        return Math.round((float)dp * this.getResources().getDisplayMetrics().density);
    }

    /**
     * A full rebuild both removes the member from the picker candidates and adds their entry row.
     */
    public final void addMember(int memberId) {
        this.split.addMember(memberId);
        this.rebuild();
    }

    /**
     * The member's pending text is discarded so it cannot reappear in a later row for the same id.
     */
    public final void removeEntry(Splitter.Member splitEntry, View view) {
        this.pendingInputs.remove(splitEntry.memberId);
        this.split.removeMember(splitEntry.memberId);
        this.rebuild();
    }

    // Shares accept whole numbers only, the other modes up to two decimals
    public final CharSequence filterInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Assembles the text as it would look after the edit. Returning null accepts the edit and
        // "" rejects it. For example, with "12.3" in the other modes, typing "4" gives "12.34" and
        // is accepted, while a further "5" gives "12.345" and is rejected.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        return result.matches(this.split.calcType == Splitter.MODE_PERCENT ? "[0-9]*" : "[0-9]*(\\.[0-9]{0,2})?") ? null : "";
    }

    /**
     * Rounds via Splitter.roundCents, then drops trailing zeros; toPlainString keeps whole values
     * out of exponent form, so 12.50 prints as "12.5" and 100.0 as "100".
     */
    public static String formatAmount(double value) {
        return BigDecimal.valueOf(Splitter.roundCents(value)).stripTrailingZeros().toPlainString();
    }

    /**
     * Gaining focus opens the keypad for this field titled with the member's name; losing focus
     * removes it.
     */
    public final void onFieldFocusChanged(EditText editText, Splitter.Member splitEntry, String name, View view, boolean hasFocus) {
        if (hasFocus) {
            this.showKeypad(editText, splitEntry, name);
        } else {
            this.hideKeypad();
        }
    }

    /**
     * Steps the portion by one and clamps it to between 1 and 9.999999999E9, so minus at 1 stays
     * at 1. Pending text is dropped so the field shows the stored value.
     */
    public final void adjustValue(Splitter.Member splitEntry, int direction, View view) {
        this.pendingInputs.remove(splitEntry.memberId);
        this.split.setMemberValue(splitEntry, Math.min(9.999999999E9, Math.max(1.0, splitEntry.portion + (double)direction)));
        this.refreshValues(null);
    }

    public final void toggleExpanded(View view) {
        boolean newState;
        // Only the picker is rebuilt; the flag is read there only while the filter is empty.
        this.expanded = newState = !this.expanded;
        this.rebuildMemberPicker();
    }

    public final void onMemberPicked(FormState member) {
        this.addMember(member.id);
    }

    public final void applyTint(boolean selected, TextView textView) {
        // The selected tab uses the accent color for both text and icon tint, and the others use
        // the theme color.
        int color = selected ? this.accentColor : ThemeColors.resolveColor(textView, R.color.T);
        textView.setTextColor(color);
        textView.setCompoundDrawableTintList(ColorStateList.valueOf(color));
    }

    /**
     * Pending text is cleared because it belongs to the old mode's inputs. The mode change is
     * applied to the split before the rows are rebuilt for the new mode.
     */
    public final void setMode(int mode, View view) {
        if (this.split.calcType == mode) {
            return;
        }
        this.pendingInputs.clear();
        this.split.setCalcType(mode);
        this.rebuild();
    }

    public final void onSecondaryClick(View view) {
        this.onSkip.run();
    }

    public final void onConfirmClick(View view) {
        // The click checks validity again, although refreshValues also disables the button when
        // the split is invalid.
        if (this.split.isValid()) {
            this.onConfirm.run();
        }
    }

    public final void focusField(int index) {
        // An index past the last entry, such as "next" on the final row, is ignored.
        if (index >= this.split.members.size()) {
            return;
        }
        EditText editText = this.inputFields.get(this.split.members.get(index).memberId);
        if (editText != null) {
            editText.requestFocus();
        }
    }

    public final void onKeypadBack() {
        this.handleBackPress();
    }

    /**
     * Rewrites every field except editing, preferring pending raw text over the stored value. The
     * stored value shown is amount in MODE_AMOUNT, portion times 100 in MODE_PARTS, and portion
     * otherwise. It then updates the result labels, summary, status line and confirm button. The
     * rebuilding flag wraps the writes so the watchers skip them.
     */
    public final void refreshValues(EditText editing) {
        this.rebuilding = true;
        for (Splitter.Member splitEntry : this.split.members) {
            EditText field = this.inputFields.get(splitEntry.memberId);
            if (field != editing) {
                field.setText(this.pendingInputs.containsKey(splitEntry.memberId) ? this.pendingInputs.get(splitEntry.memberId) : MemberSplitEditor.formatAmount(this.split.calcType == Splitter.MODE_AMOUNT ? splitEntry.amount : (this.split.calcType == Splitter.MODE_PARTS ? splitEntry.portion * 100.0 : splitEntry.portion)));
            }
            TextView textView = this.resultViews.get(splitEntry.memberId);
            if (textView == null) continue;
            textView.setText(MemberSplitEditor.formatAmount(splitEntry.amount));
        }
        String totalText = MemberSplitEditor.formatAmount(this.split.total);
        String summary = this.getResources().getString(R.string.A1, new Object[]{totalText});
        SpannableString spannableString = new SpannableString(summary);
        // Shrink and dim the label part in front of the amount
        int amountStart = summary.lastIndexOf(totalText);
        // Styling applies only when label text precedes the amount; an index of 0 or -1 leaves the
        // summary unstyled.
        if (amountStart > 0) {
            spannableString.setSpan(new RelativeSizeSpan(0.6666667f), 0, amountStart, 0);
            spannableString.setSpan(new ForegroundColorSpan(ThemeColors.resolveColor(this.summaryText, R.color.T)), 0, amountStart, 0);
        }
        this.summaryText.setText(spannableString);
        double difference = this.split.remainingTotal();
        // Status follows a fixed priority: any pending text first, then in MODE_PARTS portions
        // that do not sum to one, then a nonzero remaining difference formatted as its absolute
        // value with a message picked by sign. An empty status means the split balances.
        String status = this.pendingInputs.isEmpty() ? (this.split.calcType == Splitter.MODE_PARTS && !this.split.portionsSumToOne() ? this.getResources().getString(R.string.n1) : (difference == 0.0 ? "" : this.getContext().getString(difference > 0.0 ? R.string.s1 : R.string.j1, new Object[]{MemberSplitEditor.formatAmount(Math.abs(difference))}))) : this.getResources().getString(R.string.b1);
        // 8 is View.GONE and 0 is View.VISIBLE.
        this.statusText.setVisibility(status.isEmpty() ? 8 : 0);
        this.statusText.setText(status);
        // Confirm is enabled only with no pending inputs and a valid split; otherwise it is dimmed
        // to 45% opacity.
        this.confirmButton.setEnabled(this.pendingInputs.isEmpty() && this.split.isValid());
        this.confirmButton.setAlpha(this.confirmButton.isEnabled() ? 1.0f : 0.45f);
        this.rebuilding = false;
    }

}
