/*
 * Binds the relative item layout, a RelativeLayout root with an avatar, three text views and an
 * arrow image. inflate creates the layout, optionally adds it to a parent, and calls bind. bind
 * checks the children in order and throws naming the first missing one. The root is stored both as
 * rootView and as itemLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.mutongji.R;

public final class RelativeItemBinding2 implements ViewBinding {

    @NonNull
    public final RelativeLayout rootView;

    @NonNull
    public final ImageView avatarImage;

    @NonNull
    public final TextView nameText;

    @NonNull
    public final TextView dateText;

    @NonNull
    public final TextView amountText;

    /**
     * The same object as rootView; bind passes the cast root for both fields.
     */
    @NonNull
    public final RelativeLayout itemLayout;

    @NonNull
    public final ImageView arrowImage;

    public RelativeItemBinding2(@NonNull RelativeLayout rootView,
            @NonNull ImageView avatarImage, @NonNull TextView nameText, @NonNull TextView dateText,
            @NonNull TextView amountText, @NonNull RelativeLayout itemLayout,
            @NonNull ImageView arrowImage) {
        this.rootView = rootView;
        this.avatarImage = avatarImage;
        this.nameText = nameText;
        this.dateText = dateText;
        this.amountText = amountText;
        this.itemLayout = itemLayout;
        this.arrowImage = arrowImage;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Lookups run in order avatar_image, name_text, date_text, amount_text, arrow_image, each only
     * after the one before succeeds.
     */
    @NonNull
    public static RelativeItemBinding2 bind(@NonNull View rootView) {
        int id = R.id.avatar_image;
        ImageView avatarImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (avatarImage != null) {
            id = R.id.name_text;
            TextView nameText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (nameText != null) {
                id = R.id.date_text;
                TextView dateText = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (dateText != null) {
                    id = R.id.amount_text;
                    TextView amountText = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (amountText != null) {
                        // The cast comes after four lookups and before arrow_image is searched, so
                        // a non-RelativeLayout root throws ClassCastException here once the first
                        // four views exist.
                        RelativeLayout rootLayout = (RelativeLayout) rootView;
                        id = R.id.arrow_image;
                        ImageView arrowImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
                        if (arrowImage != null) {
                            // rootLayout fills both the rootView and the itemLayout slots.
                            return new RelativeItemBinding2(rootLayout, avatarImage,
                                    nameText, dateText, amountText,
                                    rootLayout, arrowImage);
                        }
                    }
                }
            }
        }
        // Reached when any lookup returns null; id holds that lookup's id, so, for example, a
        // missing date_text is named even if arrow_image is missing too.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static RelativeItemBinding2 inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RelativeItemBinding2 inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToRoot) {
        // Inflated unattached; the addView below needs a non-null parent when attachToRoot is
        // true.
        View rootView = inflater.inflate(R.layout.relative_item, parent, false);
        if (attachToRoot) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }
}
