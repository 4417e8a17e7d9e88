/*
 * Binds a layout whose root is a LinearLayout and which has no child views to bind. bind only
 * checks the root for null and casts it, and inflate creates the layout, optionally adds it to a
 * parent, and calls bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.garmevan.mutongji.R;

public final class SimpleLinearBinding implements ViewBinding {

    @NonNull
    public final LinearLayout rootView;

    public SimpleLinearBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SimpleLinearBinding bind(@NonNull View rootView) {
        // With no child ids to look up, this null check is the only validation, and it fails with
        // the message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // Throws ClassCastException if the view passed in is not a LinearLayout.
        return new SimpleLinearBinding((LinearLayout) rootView);
    }

    @NonNull
    public static SimpleLinearBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SimpleLinearBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToRoot) {
        // Inflated unattached so the returned root is this layout; when attachToRoot is true,
        // parent must be non-null.
        View rootView = inflater.inflate(R.layout.simple_linear, parent, false);
        if (attachToRoot) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }
}
