/*
 * Looks up the views of a coordinator-rooted screen layout and keeps them in final fields, so
 * callers can reach them without repeating id searches. A caller either passes an already inflated
 * root to bind, or calls an inflate overload, which inflates the layout and passes the result to
 * bind. bind looks up six child ids in a fixed order and stops at the first one that is missing,
 * throwing with that id's resource name. The root itself is cast to CoordinatorLayout and stored
 * twice, as coordinatorLayout and as rootView.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.mutongji.R;
import com.garmevan.mutongji.views.EmptyView;

// View binding for layout R.layout.J.
public final class CoordinatorRecyclerBinding implements ViewBinding {
    /**
     * The inflated root, which getRoot returns; bind stores the same object in rootView.
     */
    @NonNull
    public final CoordinatorLayout coordinatorLayout;

   @NonNull
    public final LinearLayout emptyHintLayout;

   @NonNull
    public final LinearLayout emptyLayout;

   @NonNull
    public final EmptyView emptyView;

   @NonNull
    public final ImageView ivToolbarIcon;

   @NonNull
    public final CoordinatorLayout rootView;

   @NonNull
    public final RecyclerView rvList;

   @NonNull
    public final TextView tvToolbarTitle;

   /**
    * Each lookup overwrites i before it searches, so when a lookup returns null, i still holds the
    * id that failed and control falls through to the throw below. For example, if the first three
    * views are found but R.id.z5 is not, i equals R.id.z5 when the message is built. The cast of
    * rootView throws ClassCastException if the root is not a CoordinatorLayout, even when every
    * child exists.
    */
   @NonNull
    public static CoordinatorRecyclerBinding bind(@NonNull View rootView) {
        int i = R.id.Y4;
        LinearLayout emptyHintLayout = ViewBindings.findChildViewById(rootView, i);
        if (emptyHintLayout != null) {
            i = R.id.c5;
            LinearLayout emptyLayout = ViewBindings.findChildViewById(rootView, i);
            if (emptyLayout != null) {
                i = R.id.j5;
                EmptyView emptyView = ViewBindings.findChildViewById(rootView, i);
                if (emptyView != null) {
                    i = R.id.z5;
                    ImageView ivToolbarIcon = ViewBindings.findChildViewById(rootView, i);
                    if (ivToolbarIcon != null) {
                        CoordinatorLayout rootViewBinded = (CoordinatorLayout) rootView;
                        i = R.id.g7;
                        RecyclerView rvList = ViewBindings.findChildViewById(rootView, i);
                        if (rvList != null) {
                            i = R.id.W7;
                            TextView tvToolbarTitle = ViewBindings.findChildViewById(rootView, i);
                            if (tvToolbarTitle != null) {
                                return new CoordinatorRecyclerBinding(rootViewBinded, emptyHintLayout,
                                        emptyLayout, emptyView, ivToolbarIcon, rootViewBinded, rvList,
                                        tvToolbarTitle);
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a failed lookup; the id is turned into its resource name so the
        // message names the missing view.
        String rootViewMissingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(rootViewMissingId));
    }

   @NonNull
    public static CoordinatorRecyclerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

   /**
    * The layout is inflated against parent with attach set to false, so parent can supply layout
    * params without the view being added yet. The view is added only when attachToParent is true,
    * and parent must then be non-null.
    */
   @NonNull
    public static CoordinatorRecyclerBinding inflate(
            @NonNull LayoutInflater inflater,
           @Nullable ViewGroup parent,
            boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.J, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public CoordinatorRecyclerBinding(
            @NonNull CoordinatorLayout coordinatorLayout,
            @NonNull LinearLayout emptyHintLayout, @NonNull LinearLayout emptyLayout,
            @NonNull EmptyView emptyView, @NonNull ImageView ivToolbarIcon,
            @NonNull CoordinatorLayout rootView, @NonNull RecyclerView recyclerView,
            @NonNull TextView tvToolbarTitle) {
        this.coordinatorLayout = coordinatorLayout;
        this.emptyHintLayout = emptyHintLayout;
        this.emptyLayout = emptyLayout;
        this.emptyView = emptyView;
        this.ivToolbarIcon = ivToolbarIcon;
        this.rootView = rootView;
        this.rvList = recyclerView;
        this.tvToolbarTitle = tvToolbarTitle;
    }

   @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return coordinatorLayout;
    }
}
