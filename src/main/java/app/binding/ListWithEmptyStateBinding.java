/*
 * Holds the views of a coordinator-rooted screen with a toolbar icon and title, a RecyclerView
 * list and empty-state layouts, found once so callers avoid repeated searches. An inflate overload
 * inflates the layout and passes its root to bind, or a caller passes an existing root to bind
 * directly. bind searches six ids in a fixed order and throws naming the first missing one.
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

// View binding for layout R.layout.f.
public final class ListWithEmptyStateBinding implements ViewBinding {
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

    /**
     * Same object as coordinatorLayout; bind passes the cast root into both constructor slots.
     */
    @NonNull
    public final CoordinatorLayout rootView;

   @NonNull
    public final RecyclerView rvList;

   @NonNull
    public final TextView tvToolbarTitle;

   /**
    * The id under test is kept in i across the nested checks, so the first null result leaves that
    * id in i for the throw. If every child except R.id.W7 is found, the message names R.id.W7. The
    * cast of rootView to CoordinatorLayout happens after the fourth lookup and throws
    * ClassCastException for any other root type.
    */
   @NonNull
    public static ListWithEmptyStateBinding bind(@NonNull View rootView) {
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
                                return new ListWithEmptyStateBinding(rootViewBinded, emptyHintLayout,
                                        emptyLayout, emptyView, ivToolbarIcon, rootViewBinded, rvList,
                                        tvToolbarTitle);
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; getResourceName gives the readable id name for
        // the message.
        String rootViewMissingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(rootViewMissingId));
    }

   @NonNull
    public static ListWithEmptyStateBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

   /**
    * Inflating with parent but with attach set to false lets parent shape the layout params.
    * addView runs only when attachToParent is true and then needs a non-null parent. bind runs
    * either way, so a missing child throws after the view has already been attached.
    */
   @NonNull
    public static ListWithEmptyStateBinding inflate(
            @NonNull LayoutInflater inflater,
           @Nullable ViewGroup parent,
            boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.f, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public ListWithEmptyStateBinding(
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
