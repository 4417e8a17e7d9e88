package segmented_control.widget.custom.android.com.segmentedcontrol;

import android.view.View;
import android.widget.TextView;

/** Stand-in (see SegmentedControl): one segment, its view, data and position. */
public class SegmentViewHolder<D> {
    public final SegmentedControl<D> control;
    public final TextView view;
    public final D data;
    public final int position;

    public SegmentViewHolder(SegmentedControl<D> control, TextView view, D data, int position) {
        this.control = control;
        this.view = view;
        this.data = data;
        this.position = position;
    }

    public int getAbsolutePosition() {
        return position;
    }

    public boolean isSelected() {
        return control.getSelectedAbsolutePosition() == position;
    }

    public View getSectionView() {
        return view;
    }

    public D getSegmentData() {
        return data;
    }

    /** Re-applies the selected or unselected colours. */
    public void onSegmentSelected(boolean isSelected, boolean isReselected) {
        view.setBackgroundColor(isSelected ? control.selectedBackgroundColor : control.unSelectedBackgroundColor);
        view.setTextColor(isSelected ? control.selectedTextColor : control.unSelectedTextColor);
    }
}
