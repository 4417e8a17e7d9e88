/*
 * Binds the record list layout, a FrameLayout root with header and footer rows, an EmptyView, a
 * search field, icons, a NestedScrollView, a RecyclerView and two text views. inflate creates the
 * layout, optionally adds it to a parent, and passes the new root to bind. bind checks the
 * children in a fixed order and throws naming the first missing id. The root is kept both as
 * rootView and as contentFrame.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.mutongji.R;
import com.garmevan.mutongji.views.EmptyView;

public final class RecordListBinding implements ViewBinding {

    @NonNull
    public final FrameLayout rootView;

    @NonNull
    public final LinearLayout headerRow;

    /**
     * Bound to id content_panel, the same id name BookkeepingBinding2 binds as a LinearLayout.
     * Each bind searches only under its own root, so the two types are checked separately.
     */
    @NonNull
    public final EmptyView emptyView;

    /**
     * Bound to id edit_input.
     */
    @NonNull
    public final EditText searchInput;

    @NonNull
    public final ImageView iconImage;

    @NonNull
    public final ImageButton actionButton;

    @NonNull
    public final LinearLayout footerRow;

    @NonNull
    public final NestedScrollView contentScroll;

    /**
     * The same object as rootView; bind passes the cast root for both fields.
     */
    @NonNull
    public final FrameLayout contentFrame;

    /**
     * Bound to id recycler_view.
     */
    @NonNull
    public final RecyclerView itemList;

    @NonNull
    public final TextView titleText;

    /**
     * Bound to id info_text.
     */
    @NonNull
    public final TextView subtitleText;

    public RecordListBinding(@NonNull FrameLayout rootView,
            @NonNull LinearLayout headerRow, @NonNull EmptyView emptyView,
            @NonNull EditText searchInput, @NonNull ImageView iconImage,
            @NonNull ImageButton actionButton, @NonNull LinearLayout footerRow,
            @NonNull NestedScrollView contentScroll, @NonNull FrameLayout contentFrame,
            @NonNull RecyclerView itemList, @NonNull TextView titleText,
            @NonNull TextView subtitleText) {
        this.rootView = rootView;
        this.headerRow = headerRow;
        this.emptyView = emptyView;
        this.searchInput = searchInput;
        this.iconImage = iconImage;
        this.actionButton = actionButton;
        this.footerRow = footerRow;
        this.contentScroll = contentScroll;
        this.contentFrame = contentFrame;
        this.itemList = itemList;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Ten child lookups run in a fixed order, each nested in the success of the one before.
     * Changing the order changes which id the exception names when several are missing.
     */
    @NonNull
    public static RecordListBinding bind(@NonNull View rootView) {
        int id = R.id.header_row;
        LinearLayout headerRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (headerRow != null) {
            id = R.id.content_panel;
            EmptyView emptyView = (EmptyView) ViewBindings.findChildViewById(rootView, id);
            if (emptyView != null) {
                id = R.id.edit_input;
                EditText searchInput = (EditText) ViewBindings.findChildViewById(rootView, id);
                if (searchInput != null) {
                    id = R.id.icon_image;
                    ImageView iconImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
                    if (iconImage != null) {
                        id = R.id.action_button;
                        ImageButton actionButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                        if (actionButton != null) {
                            id = R.id.footer_row;
                            LinearLayout footerRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                            if (footerRow != null) {
                                id = R.id.content_scroll;
                                NestedScrollView contentScroll = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
                                if (contentScroll != null) {
                                    // The root is cast after the first seven lookups and before
                                    // recycler_view is searched. A non-FrameLayout root therefore
                                    // fails here with ClassCastException only when those seven
                                    // views exist.
                                    FrameLayout rootFrame = (FrameLayout) rootView;
                                    id = R.id.recycler_view;
                                    RecyclerView itemList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                                    if (itemList != null) {
                                        // The title view carries id list_title.
                                        id = R.id.list_title;
                                        TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (titleText != null) {
                                            id = R.id.info_text;
                                            TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                            if (subtitleText != null) {
                                                // rootFrame fills both the rootView and the
                                                // contentFrame slots.
                                                return new RecordListBinding(rootFrame, headerRow,
                                                        emptyView, searchInput, iconImage,
                                                        actionButton, footerRow, contentScroll,
                                                        rootFrame, itemList, titleText,
                                                        subtitleText);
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
        // The id variable still holds the id whose lookup returned null, and getResourceName gives
        // its name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static RecordListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RecordListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToRoot) {
        // Inflated unattached so the returned root is this layout; when attachToRoot is true,
        // parent must be non-null for the addView below.
        View rootView = inflater.inflate(R.layout.record_list, parent, false);
        if (attachToRoot) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }
}
