/*
 * Forms an abstract bottom sheet around a one-column grid list, with a side index strip for
 * jumping to sections, a sticky section header that follows scrolling, a bubble shown while
 * dragging over the index, and a row of selectable options. Subclasses provide getSectionTitle for
 * adapter positions and refreshSelection to react when an option is picked. buildIndex maps each
 * index label to an adapter position, and scrolling drives updateStickyHeader. Window insets and
 * keyboard visibility are tracked so that bottomInset can be recomputed, with a layout requested
 * whenever either changes.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmevan.mutongji.R;

import androidx.core.graphics.Insets;

import java.util.Collections;
import java.util.Map;

import androidx.annotation.NonNull;

import app.util.ThemeColors;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public abstract class SectionIndexSheet extends BottomSheetView {
    public GridLayoutManager layoutManager;
    public LinearLayout indexStrip;
    public View indexPanel;
    public LinearLayout optionList;
    public RecyclerView recycler;
    public TextView stickyHeader;
    public TextView bubble;
    public Insets insets = Insets.NONE;
    /**
     * Despite its name, this holds whether the soft keyboard (ime) was visible at the last insets
     * pass.
     */
    public boolean insetsVisible;
    public int selectedColor;
    public Map<Integer, String> options = Collections.emptyMap();
    /**
     * -1 and 0 are the ids of the two built-in options that rebuildOptions puts first.
     */
    public int selectedId = -1;

    public SectionIndexSheet(Context context, int layout) {
        super(context, layout);
    }

    public final int bottomInset() {
        // No bottom space while the keyboard is showing; otherwise the system bottom inset, but
        // never less than dp(16).
        return this.insetsVisible ? 0 : Math.max(this.insets.bottom, dp(16));
    }

    public abstract String getSectionTitle(int position);

    public abstract void refreshSelection();

    public final WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat in) {
        // Ignoring visibility counts hidden system bars too, so the inset does not jump when bars
        // show or hide.
        Insets barInsets = in.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        // From API 29 the mandatory gesture area is also considered, and the larger of it and the
        // bar inset is kept as the bottom.
        int extraBottom = Build.VERSION.SDK_INT >= 29
                ? in.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures()).bottom : 0;
        Insets combined = Insets.of(
                barInsets.left, barInsets.top, barInsets.right,
                Math.max(barInsets.bottom, extraBottom));
        boolean imeVisible = in.isVisible(WindowInsetsCompat.Type.ime());
        // Unchanged insets and keyboard state return early, so an insets pass does not trigger
        // another layout.
        if (combined.equals(this.insets)
                && imeVisible == this.insetsVisible) {
            return in;
        }
        this.insets = combined;
        this.insetsVisible = imeVisible;
        requestLayout();
        return in;
    }

    @Override // app.ui2.BottomSheetView
    public void bindContent(View root) {
        // onAttachedToWindow requests insets, so this listener gets a first pass as soon as the
        // sheet is attached.
        ViewCompat.setOnApplyWindowInsetsListener(this, (v, in) -> onApplyInsets(v, in));
        indexStrip = root.findViewById(R.id.U5);
        indexPanel = root.findViewById(R.id.R5);
        optionList = root.findViewById(R.id.Q5);
        recycler = root.findViewById(R.id.g7);
        layoutManager = new GridLayoutManager(getContext(), 1);
        recycler.setLayoutManager(layoutManager);
        stickyHeader = root.findViewById(R.id.e6);
        ThemeColors.setThemeBackground(stickyHeader, R.color.B);
        bubble = root.findViewById(R.id.S5);
        bubble.setBackgroundResource(R.drawable.S0);
        // Every scroll, including programmatic jumps from the index, recomputes the sticky header.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                SectionIndexSheet.onScrolled(SectionIndexSheet.this);
            }
        });
    }

    @Override // app.ui2.BottomSheetView, android.view.View
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewCompat.requestApplyInsets(this);
    }

    @Override // app.ui2.BottomSheetView
    public int softInputMode() {
        // 16 is the value of WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE.
        return 16;
    }

    public final void rebuildOptions() {
        optionList.removeAllViews();
        // An empty map shows no options at all, not even the two built-in ones; otherwise -1 and 0
        // come first, then entries in map order.
        if (!options.isEmpty()) {
            addOption(-1, getContext().getString(R.string.Y0));
            addOption(0, getContext().getString(R.string.Z0));
            // A map key of -1 or 0 would add a second item with the same id, and both would be
            // styled as selected together.
            for (Map.Entry<Integer, String> e : options.entrySet()) {
                addOption(e.getKey(), e.getValue());
            }
        }
    }

    public final void addOption(int id, String displayName) {
        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(dp(12), 0, dp(12), 0);
        TextView label = new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        label.setText(displayName);
        label.setTextSize(14.0F);
        label.setSingleLine(true);
        label.setMaxWidth(dp(160));
        label.setEllipsize(TextUtils.TruncateAt.END);
        // The label takes all height left above the 2dp indicator bar.
        item.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1.0f));
        View indicator = new View(getContext());
        item.addView(indicator, LinearLayout.LayoutParams.MATCH_PARENT, dp(2));
        optionList.addView(item, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        item.setOnClickListener(v -> onOptionClick(id, v));
        // The style is computed from selectedId when the theme refresh runs, so it reflects
        // whatever selection is current at that moment.
        ThemeColors.registerThemeRefresh(item, () -> updateOptionStyle(id, item, indicator, label));
        label.setTag("native_popup_dynamic");
    }

    public final void onOptionClick(int id, View v) {
        // Only the id is stored here; refreshSelection in the subclass decides what changes.
        selectedId = id;
        refreshSelection();
    }

    public final void updateOptionStyle(int id, LinearLayout root,
            View indicator, TextView label) {
        boolean selected = selectedId == id;
        root.setSelected(selected);
        indicator.setBackgroundColor(selected ? selectedColor : Color.TRANSPARENT);
        label.setTextColor(selected ? selectedColor
                : ThemeColors.resolveColor(root, R.color.T));
        label.setTypeface(Typeface.create(
                selected ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
    }

    public final void buildIndex(Map<String, Integer> entries) {
        // Rebuilding hides the header and bubble; an empty map also hides the strip, which keeps
        // updateStickyHeader from showing a header.
        stickyHeader.setVisibility(View.GONE);
        bubble.setVisibility(View.GONE);
        indexStrip.removeAllViews();
        indexStrip.setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
        for (Map.Entry<String, Integer> entry : entries.entrySet()) {
            TextView label = new TextView(getContext());
            label.setGravity(Gravity.CENTER);
            label.setTextSize(12.0F);
            label.setText(entry.getKey());
            // The tag holds the adapter position that onIndexTouch reads back.
            label.setTag(entry.getValue());
            label.setOnClickListener(v -> onIndexClick(entry, v));
            // Weight 1 gives every label an equal share of the strip height, which the slot
            // calculation in onIndexTouch depends on.
            indexStrip.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
            ThemeColors.applyPopupTheme(label);
            label.setOnTouchListener((v, event) ->
                    onIndexTouch(v, event));
        }
    }

    public final void onIndexClick(Map.Entry<String, Integer> entry, View v) {
        layoutManager.scrollToPositionWithOffset(entry.getValue(), 0);
    }

    public final boolean onIndexTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Keeps parent views from taking the drag away as a scroll.
            indexStrip.requestDisallowInterceptTouchEvent(true);
            // The event's y is relative to the touched label, so adding its top converts it to
            // strip coordinates.
            float y = v.getTop() + event.getY();
            // The position is scaled to a label slot and clamped; e.g. a 520px strip with 26
            // labels at y=130 gives 6. Math.max(1, ...) avoids division by zero before layout.
            int slot = Math.max(0, Math.min(indexStrip.getChildCount() - 1,
                    (int) (y * indexStrip.getChildCount()
                            / Math.max(1, indexStrip.getHeight()))));
            TextView selected = (TextView) indexStrip.getChildAt(slot);
            layoutManager.scrollToPositionWithOffset(
                    (Integer) selected.getTag(), 0);
            bubble.setText(selected.getText());
            bubble.setVisibility(View.VISIBLE);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            bubble.setVisibility(View.GONE);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && event.getY() >= 0.0F
                && event.getY() < v.getHeight()) {
            // The touch is always consumed, so the click listener fires only through this call,
            // when the finger lifts inside the touched label.
            v.performClick();
        }
        return true;
    }

    public static void onScrolled(SectionIndexSheet host) {
        host.updateStickyHeader();
    }

    public final void updateStickyHeader() {
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        // With no index shown or no visible item, there is no header to show.
        if (indexStrip.getVisibility() != View.VISIBLE
                || firstVisible < 0
                || firstVisible >= layoutManager.getItemCount()) {
            stickyHeader.setVisibility(View.GONE);
            return;
        }
        String title = getSectionTitle(firstVisible);
        stickyHeader.setVisibility(title != null
                ? View.VISIBLE : View.GONE);
        stickyHeader.setText(title);
        int offset = 0;
        // Finds the first visible child after the top row that starts a new section, and pushes
        // the header up by the amount it overlaps; e.g. a 40px header with the next section at top
        // 25 gives -15, and the offset is never positive.
        for (int i = 0; title != null && i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            int pos = recycler.getChildAdapterPosition(child);
            if (pos > firstVisible && pos < layoutManager.getItemCount()
                    && !title.equals(getSectionTitle(pos))) {
                offset = Math.min(0, child.getTop() - stickyHeader.getHeight());
                break;
            }
        }
        stickyHeader.setTranslationY(offset);
    }
}
