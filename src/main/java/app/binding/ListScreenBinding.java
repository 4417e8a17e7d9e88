/*
 * Holds references to the views of a list screen under a CoordinatorLayout root: three
 * LinearLayouts, an EmptyView, an EditText, an ImageView, an ImageButton, a RecyclerView and two
 * TextViews. Both inflate methods funnel into bind, which runs ten lookups by id in a fixed order,
 * casts the root after the seventh, and builds the instance. The first lookup that returns null
 * stops the sequence, and its id goes into a NullPointerException message. containerLayout and
 * rootView hold the same CoordinatorLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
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

public final class ListScreenBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final LinearLayout bottomLayout;

  /**
   * Not a separate view: bind passes the cast root for both this and rootView.
   */
  @NonNull
  public final CoordinatorLayout containerLayout;

  @NonNull
  public final LinearLayout filterLayout;

  @NonNull
  public final EmptyView listEmptyView;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final EditText searchEdit;

  @NonNull
  public final ImageView searchIcon;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final LinearLayout topLayout;

  /**
   * Parameters follow the lookup order in bind, not the field order; several share a type, so a
   * swapped pair would still compile and fill the wrong fields.
   */
  public ListScreenBinding(@NonNull CoordinatorLayout rootView, @NonNull LinearLayout topLayout,
      @NonNull LinearLayout bottomLayout, @NonNull EmptyView listEmptyView,
      @NonNull EditText searchEdit, @NonNull ImageView searchIcon,
      @NonNull ImageButton backButton, @NonNull LinearLayout filterLayout,
      @NonNull CoordinatorLayout containerLayout, @NonNull RecyclerView recyclerView,
      @NonNull TextView titleText, @NonNull TextView hintText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.bottomLayout = bottomLayout;
    this.containerLayout = containerLayout;
    this.filterLayout = filterLayout;
    this.listEmptyView = listEmptyView;
    this.hintText = hintText;
    this.recyclerView = recyclerView;
    this.searchEdit = searchEdit;
    this.searchIcon = searchIcon;
    this.titleText = titleText;
    this.topLayout = topLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attachToParent is forced to false here, parent only shapes the root's layout params;
    // the addView below attaches it and needs a non-null parent.
    View root = inflater.inflate(R.layout.Q, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListScreenBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this block early means the view with the current id is missing.
    missingId: {
      id = R.id.Y4;
      LinearLayout topLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }

      id = R.id.c5;
      LinearLayout bottomLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.j5;
      // Cast to the app's EmptyView type; a view with this id of any other class fails with
      // ClassCastException instead of the missing-view message.
      EmptyView listEmptyView = (EmptyView) ViewBindings.findChildViewById(rootView, id);
      if (listEmptyView == null) {
        break missingId;
      }

      id = R.id.o5;
      EditText searchEdit = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (searchEdit == null) {
        break missingId;
      }

      id = R.id.z5;
      ImageView searchIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (searchIcon == null) {
        break missingId;
      }

      id = R.id.C5;
      ImageButton backButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.K5;
      LinearLayout filterLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (filterLayout == null) {
        break missingId;
      }

      // The cast comes between the seventh and eighth lookups; a root that is not a
      // CoordinatorLayout throws ClassCastException before the list and the two labels are
      // checked.
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.g7;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.R7;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.W7;
      TextView hintText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      return new ListScreenBinding(coordinatorLayout, topLayout, bottomLayout, listEmptyView,
          searchEdit, searchIcon, backButton, filterLayout, coordinatorLayout, recyclerView,
          titleText, hintText);
    }
    // Only the first missing id is reported; if both the back button and the list were absent, the
    // back button's id appears because its lookup runs earlier.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
