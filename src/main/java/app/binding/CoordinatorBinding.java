/*
 * Binds the coordinator layout, whose root is a CoordinatorLayout holding a required
 * content_layout LinearLayout. The inflate overloads create the layout, optionally add it to a
 * parent, and call bind. bind does one lookup, throws if it fails, and then casts the root.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.mutongji.R;

public final class CoordinatorBinding implements ViewBinding {

    @NonNull
    public final CoordinatorLayout rootView;

    @NonNull
    public final LinearLayout contentLayout;

    /**
     * The same object as rootView; bind passes the cast root for both fields.
     */
    @NonNull
    public final CoordinatorLayout coordinator;

    public CoordinatorBinding(@NonNull CoordinatorLayout rootView,
            @NonNull LinearLayout contentLayout,
            @NonNull CoordinatorLayout coordinator) {
        this.rootView = rootView;
        this.contentLayout = contentLayout;
        this.coordinator = coordinator;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * A missing content_layout throws NullPointerException before the root is cast; a root that is
     * not a CoordinatorLayout then throws ClassCastException.
     */
    @NonNull
    public static CoordinatorBinding bind(@NonNull View rootView) {
        int id = R.id.content_layout;
        LinearLayout contentLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (contentLayout == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        CoordinatorLayout coordinatorRoot = (CoordinatorLayout) rootView;
        return new CoordinatorBinding(coordinatorRoot, contentLayout,
                coordinatorRoot);
    }

    @NonNull
    public static CoordinatorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CoordinatorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToRoot) {
        // Inflated unattached, so the parent only supplies layout params; the attach below is done
        // by hand only when requested.
        View rootView = inflater.inflate(R.layout.coordinator, parent, false);
        if (attachToRoot) {
            // Requires a non-null parent when attachToRoot is true.
            parent.addView(rootView);
        }
        return bind(rootView);
    }
}
