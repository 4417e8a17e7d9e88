package segmented_control.widget.custom.android.com.segmentedcontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevan.mutongji.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the SegmentedControl library (served only from JitPack, not from Maven Central):
 * the members this project calls. A row of TextView segments; the labels come from the XML
 * attribute {@code app:segments} (a string array) or {@link #addSegments}. A click selects a
 * segment and tells each listener (the old segment unselected, then the new one selected).
 */
public class SegmentedControl<D> extends LinearLayout {
    public final List<SegmentViewHolder<D>> segments = new ArrayList<>();
    public final List<OnSegmentSelectedListener<D>> listeners = new ArrayList<>();
    public final LinearLayout row;
    public int selectedPosition = -1;
    public int selectedBackgroundColor;
    public int unSelectedBackgroundColor;
    public int focusedBackgroundColor;
    public int selectedTextColor = 0xFFFFFFFF;
    public int unSelectedTextColor = 0xFF000000;
    public int selectionAnimationDuration;

    public SegmentedControl(Context context) {
        this(context, null);
    }

    @SuppressWarnings("unchecked")
    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        row = new LinearLayout(context);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (attrs != null) {
            // Only app:segments is read from XML here; the real library also reads colours, column
            // count and other layout attributes.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentedControl);
            CharSequence[] labels = a.getTextArray(R.styleable.SegmentedControl_segments);
            a.recycle();
            if (labels != null) {
                List<D> data = new ArrayList<>();
                for (CharSequence label : labels) data.add((D) label.toString());
                addSegments(data);
            }
        }
    }

    public void addSegments(D[] data) {
        addSegments(Arrays.asList(data));
    }

    public void addSegments(List<D> data) {
        for (D item : data) {
            TextView view = new TextView(getContext());
            view.setText(String.valueOf(item));
            view.setGravity(Gravity.CENTER);
            SegmentViewHolder<D> holder = new SegmentViewHolder<>(this, view, item, segments.size());
            view.setOnClickListener(v -> setSelectedSegment(holder.getAbsolutePosition()));
            segments.add(holder);
            row.addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            holder.onSegmentSelected(false, false);
        }
    }

    public void setSelectedSegment(int position) {
        if (position < 0 || position >= segments.size()) return;
        int old = selectedPosition;
        selectedPosition = position;
        if (old >= 0 && old != position) notifySelection(segments.get(old), false, false);
        notifySelection(segments.get(position), true, old == position);
    }

    public final void notifySelection(SegmentViewHolder<D> holder, boolean selected, boolean reselected) {
        holder.onSegmentSelected(selected, reselected);
        for (OnSegmentSelectedListener<D> l : new ArrayList<>(listeners)) {
            l.onSegmentSelected(holder, selected, reselected);
        }
    }

    public int getSelectedAbsolutePosition() {
        return selectedPosition;
    }

    public SegmentViewHolder<D> findSegmentByAbsolutePosition(int position) {
        return position >= 0 && position < segments.size() ? segments.get(position) : null;
    }

    public void forEachSegment(SegmentConsumer<D> consumer) {
        for (SegmentViewHolder<D> holder : segments) consumer.apply(holder);
    }

    public void addOnSegmentSelectListener(OnSegmentSelectedListener<D> listener) {
        listeners.add(listener);
    }

    public void removeOnSegmentSelectListener(OnSegmentSelectedListener<D> listener) {
        listeners.remove(listener);
    }

    public void setSelectedBackgroundColor(int color) {
        selectedBackgroundColor = color;
        refreshSegments();
    }

    public void setUnSelectedBackgroundColor(int color) {
        unSelectedBackgroundColor = color;
        refreshSegments();
    }

    public void setFocusedBackgroundColor(int color) {
        focusedBackgroundColor = color;
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        refreshSegments();
    }

    public void setUnSelectedTextColor(int color) {
        unSelectedTextColor = color;
        refreshSegments();
    }

    public void setSelectionAnimationDuration(int duration) {
        selectionAnimationDuration = duration;
    }

    public final void refreshSegments() {
        for (SegmentViewHolder<D> holder : segments) holder.onSegmentSelected(holder.isSelected(), false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (SegmentViewHolder<D> holder : segments) holder.getSectionView().setEnabled(enabled);
    }

    /** Called for each segment by {@link #forEachSegment}. */
    public interface SegmentConsumer<D> {
        void apply(SegmentViewHolder<D> segment);
    }

    /** Told when a segment becomes selected or unselected; isReselected for a second selection. */
    public interface OnSegmentSelectedListener<D> {
        void onSegmentSelected(SegmentViewHolder<D> segment, boolean isSelected, boolean isReselected);
    }
}
