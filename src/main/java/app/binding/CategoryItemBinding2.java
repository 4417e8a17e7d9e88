/*
 * Binds the category item layout, a LinearLayout root, to typed references for its eight child
 * views. The inflate overloads create the layout without attaching it, optionally add it to a
 * parent, and then pass the new root to bind. bind checks the children in a fixed order and stops
 * at the first missing one. It reports that one by resource name, and casts the root only after
 * all eight children are found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.mutongji.R;

public final class CategoryItemBinding2 implements ViewBinding {

    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final ImageView leadingIcon;

    /**
     * Held as plain View, so the layout may use any view type for item_divider.
     */
    @NonNull
    public final View divider;

    @NonNull
    public final TextView labelText;

    @NonNull
    public final ImageView trailingIcon;

    @NonNull
    public final LinearLayout contentRow;

    @NonNull
    public final FrameLayout badgeFrame;

    @NonNull
    public final TextView valueText;

    @NonNull
    public final TextView detailText;

    public CategoryItemBinding2(@NonNull LinearLayout rootView,
            @NonNull ImageView leadingIcon, @NonNull View divider, @NonNull TextView labelText,
            @NonNull ImageView trailingIcon, @NonNull LinearLayout contentRow,
            @NonNull FrameLayout badgeFrame, @NonNull TextView valueText,
            @NonNull TextView detailText) {
        this.rootView = rootView;
        this.leadingIcon = leadingIcon;
        this.divider = divider;
        this.labelText = labelText;
        this.trailingIcon = trailingIcon;
        this.contentRow = contentRow;
        this.badgeFrame = badgeFrame;
        this.valueText = valueText;
        this.detailText = detailText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Lookups run in the order of the constructor's child parameters, each nested in the previous
     * success, so the exception names the first missing id in that order.
     */
    @NonNull
    public static CategoryItemBinding2 bind(@NonNull View rootView) {
        int id = R.id.leading_icon;
        ImageView leadingIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (leadingIcon != null) {
            id = R.id.item_divider;
            // Not cast, unlike the other lookups, so its type in the layout is not checked.
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider != null) {
                id = R.id.label_text;
                TextView labelText = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (labelText != null) {
                    id = R.id.trailing_icon;
                    ImageView trailingIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
                    if (trailingIcon != null) {
                        id = R.id.content_row;
                        LinearLayout contentRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                        if (contentRow != null) {
                            id = R.id.badge_frame;
                            FrameLayout badgeFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                            if (badgeFrame != null) {
                                id = R.id.value_text;
                                TextView valueText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (valueText != null) {
                                    id = R.id.detail_text;
                                    TextView detailText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (detailText != null) {
                                        // The root cast runs after every child is found, so a root
                                        // that is not a LinearLayout fails with ClassCastException
                                        // only when no child is missing.
                                        return new CategoryItemBinding2((LinearLayout) rootView,
                                                leadingIcon, divider, labelText,
                                                trailingIcon, contentRow, badgeFrame,
                                                valueText, detailText);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The id variable holds the last id tried, which is the one that came back null.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static CategoryItemBinding2 inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the inflated root gets no layout params from a container, and it is
        // not attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CategoryItemBinding2 inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToRoot) {
        // Always inflates with attach set to false, so the parent only supplies layout params;
        // attaching is done separately below, which keeps the returned root the item itself rather
        // than the parent.
        View rootView = inflater.inflate(R.layout.category_item, parent, false);
        if (attachToRoot) {
            // When attachToRoot is true, parent must be non-null.
            parent.addView(rootView);
        }
        // Binding happens after any attach, against the item root, not the parent.
        return bind(rootView);
    }
}
