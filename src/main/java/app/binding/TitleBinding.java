/*
 * Binds the title layout: a LinearLayout root with one required message TextView. inflate creates
 * the layout, optionally adds it to a parent, and calls bind. bind throws a NullPointerException
 * naming message_text if that view is absent, and otherwise casts the root and builds the holder.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.mutongji.R;

public final class TitleBinding implements ViewBinding {

    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final TextView messageText;

    public TitleBinding(@NonNull LinearLayout rootView,
            @NonNull TextView messageText) {
        this.rootView = rootView;
        this.messageText = messageText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * A single lookup, so message_text is the only id the exception can name.
     */
    @NonNull
    public static TitleBinding bind(@NonNull View rootView) {
        int id = R.id.message_text;
        TextView messageText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (messageText == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        // The root is cast only after message_text is found, so a wrong root type shows up as
        // ClassCastException, not as a missing view.
        return new TitleBinding((LinearLayout) rootView, messageText);
    }

    @NonNull
    public static TitleBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TitleBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToRoot) {
        // Inflated unattached so the parent only supplies layout params; the addView below needs a
        // non-null parent when attachToRoot is true.
        View rootView = inflater.inflate(R.layout.title_layout, parent, false);
        if (attachToRoot) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }
}
