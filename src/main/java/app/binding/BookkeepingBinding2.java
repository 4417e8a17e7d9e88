/*
 * Binds the bookkeeping panel layout to typed view references. inflate adds the layout into a
 * given parent and hands that parent to bind. bind looks up each required child by id, casts it to
 * its field type, and builds the holder only if every lookup succeeds. The first missing id ends
 * the search and is reported by resource name in a NullPointerException. Callers then read the
 * public final fields or call getRoot; no field is looked up again after construction, so each
 * reference points at the view found at bind time.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.mutongji.R;
import com.garmevan.mutongji.views.BookkeepingSegmentedControl;

/**
 * Holds one final reference per bound view, all set once in the constructor and read directly by
 * callers.
 */
public final class BookkeepingBinding2 implements ViewBinding {

    /**
     * When the binding comes from inflate, this is the parent passed in, so it may also hold views
     * that were there before the panel was added.
     */
    @NonNull
    public final View rootView;

    @NonNull
    public final FrameLayout headerFrame;

    @NonNull
    public final TextView titleText;

    /**
     * Bound to the view with id content_panel, not to an id matching the field name.
     */
    @NonNull
    public final LinearLayout dateRow;

    /**
     * Bound to the view with id edit_input.
     */
    @NonNull
    public final EditText amountInput;

    @NonNull
    public final FrameLayout noteFrame;

    @NonNull
    public final LinearLayout categoryRow;

    @NonNull
    public final HorizontalScrollView tabScroll;

    @NonNull
    public final TextView emptyText;

    @NonNull
    public final ImageButton backButton;

    @NonNull
    public final LinearLayout toolbarRow;

    @NonNull
    public final BookkeepingSegmentedControl segmentedControl;

    @NonNull
    public final ImageButton saveButton;

    @NonNull
    public final View divider;

    @NonNull
    public final TextView totalText;

    /**
     * Bound to the view with id recycler_view.
     */
    @NonNull
    public final RecyclerView recordList;

    /**
     * Bound to the view with id info_text.
     */
    @NonNull
    public final TextView summaryText;

    /**
     * Stores the references without checking them; bind is the path that checks for missing views,
     * so direct callers must pass views that already exist.
     */
    public BookkeepingBinding2(@NonNull View rootView, @NonNull FrameLayout headerFrame, @NonNull TextView titleText,
            @NonNull LinearLayout dateRow, @NonNull EditText amountInput, @NonNull FrameLayout noteFrame,
            @NonNull LinearLayout categoryRow, @NonNull HorizontalScrollView tabScroll, @NonNull TextView emptyText,
            @NonNull ImageButton backButton, @NonNull LinearLayout toolbarRow, @NonNull BookkeepingSegmentedControl segmentedControl,
            @NonNull ImageButton saveButton, @NonNull View divider, @NonNull TextView totalText,
            @NonNull RecyclerView recordList, @NonNull TextView summaryText) {
        this.rootView = rootView;
        this.headerFrame = headerFrame;
        this.titleText = titleText;
        this.dateRow = dateRow;
        this.amountInput = amountInput;
        this.noteFrame = noteFrame;
        this.categoryRow = categoryRow;
        this.tabScroll = tabScroll;
        this.emptyText = emptyText;
        this.backButton = backButton;
        this.toolbarRow = toolbarRow;
        this.segmentedControl = segmentedControl;
        this.saveButton = saveButton;
        this.divider = divider;
        this.totalText = totalText;
        this.recordList = recordList;
        this.summaryText = summaryText;
    }

    @Override
    @NonNull
    public View getRoot() {
        // Typed as plain View because, after inflate, the root is whatever container the caller
        // supplied.
        return rootView;
    }

    @NonNull
    public static BookkeepingBinding2 bind(@NonNull View rootView) {
        // The single id variable is reassigned before each lookup, so when the method throws it
        // still holds the id that failed. For example, if title_text is missing, the message names
        // title_text and no later lookups run.
        int id = R.id.header_frame;
        // The unchecked cast throws ClassCastException if the view carrying this id is of another
        // class in the layout.
        FrameLayout headerFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
        if (headerFrame != null) {
            id = R.id.title_text;
            TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (titleText != null) {
                id = R.id.content_panel;
                LinearLayout dateRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                if (dateRow != null) {
                    id = R.id.edit_input;
                    EditText amountInput = (EditText) ViewBindings.findChildViewById(rootView, id);
                    if (amountInput != null) {
                        id = R.id.note_frame;
                        FrameLayout noteFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                        if (noteFrame != null) {
                            id = R.id.category_row;
                            LinearLayout categoryRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                            if (categoryRow != null) {
                                id = R.id.tab_scroll;
                                HorizontalScrollView tabScroll = (HorizontalScrollView) ViewBindings.findChildViewById(rootView, id);
                                if (tabScroll != null) {
                                    id = R.id.empty_text;
                                    TextView emptyText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (emptyText != null) {
                                        id = R.id.back_button;
                                        ImageButton backButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                                        if (backButton != null) {
                                            id = R.id.toolbar_row;
                                            LinearLayout toolbarRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                            if (toolbarRow != null) {
                                                id = R.id.segmented_control;
                                                BookkeepingSegmentedControl segmentedControl = (BookkeepingSegmentedControl) ViewBindings.findChildViewById(rootView, id);
                                                if (segmentedControl != null) {
                                                    id = R.id.save_button;
                                                    ImageButton saveButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                                                    if (saveButton != null) {
                                                        id = R.id.divider;
                                                        // Not cast, so any view type with this id is
                                                        // accepted.
                                                        View divider = ViewBindings.findChildViewById(rootView, id);
                                                        if (divider != null) {
                                                            id = R.id.total_text;
                                                            TextView totalText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                            if (totalText != null) {
                                                                id = R.id.recycler_view;
                                                                RecyclerView recordList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                                                                if (recordList != null) {
                                                                    id = R.id.info_text;
                                                                    TextView summaryText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                    if (summaryText != null) {
                                                                        // Reached only when all sixteen lookups returned
                                                                        // non-null.
                                                                        return new BookkeepingBinding2(rootView, headerFrame, titleText,
                                                                                dateRow, amountInput, noteFrame,
                                                                                categoryRow, tabScroll, emptyText,
                                                                                backButton, toolbarRow, segmentedControl,
                                                                                saveButton, divider, totalText,
                                                                                recordList, summaryText);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached as soon as any lookup returns null; getResourceName turns the numeric id into
        // its resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static BookkeepingBinding2 inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // Checked before inflating, so a null parent fails with the message parent and nothing is
        // added to any hierarchy.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // The layout is inflated straight into the parent, which then serves as the root.
        inflater.inflate(R.layout.bookkeeping_panel, parent);
        // Because bind searches under the parent, a view with a matching id that the parent
        // already held can be found instead of the one just inflated.
        return bind(parent);
    }
}
