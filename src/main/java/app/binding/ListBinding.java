/*
 * Binds the list layout: a LinearLayout root with one required ListView. inflate creates the
 * layout, optionally adds it to a parent, and calls bind. bind throws a NullPointerException
 * naming list_view if it is absent, and then casts the root.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.mutongji.R;

public final class ListBinding implements ViewBinding {

    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final ListView listView;

    public ListBinding(@NonNull LinearLayout rootView,
            @NonNull ListView listView) {
        this.rootView = rootView;
        this.listView = listView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The only lookup is list_view, so that is the only id the exception can name.
     */
    @NonNull
    public static ListBinding bind(@NonNull View rootView) {
        int id = R.id.list_view;
        ListView listView = (ListView) ViewBindings.findChildViewById(rootView, id);
        if (listView == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        // Cast after the lookup, so a root that is not a LinearLayout fails with
        // ClassCastException only when list_view was found.
        return new ListBinding((LinearLayout) rootView, listView);
    }

    @NonNull
    public static ListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToRoot) {
        // Inflated unattached; the parent, if given, only supplies layout params until it is added
        // below, which needs a non-null parent when attachToRoot is true.
        View rootView = inflater.inflate(R.layout.list_layout, parent, false);
        if (attachToRoot) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }
}
