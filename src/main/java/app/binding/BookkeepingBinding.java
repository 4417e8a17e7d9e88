/*
 * Wraps an inflated view tree whose root is a CoordinatorLayout and keeps the root and its
 * required child views as final fields, so callers reach them without repeated lookups. A caller
 * either gives inflate a LayoutInflater, which builds the tree and hands its root to bind, or
 * passes an existing root straight to bind. bind resolves each child id in a fixed order and
 * throws with the first unresolved id's resource name; a binding is built only when every lookup
 * succeeds.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.mutongji.R;

public final class BookkeepingBinding implements ViewBinding {
  /**
   * Returned by getRoot; this is the same object as coordinatorLayout, because bind passes its
   * cast root for both parameters.
   */
  @NonNull
  public final androidx.coordinatorlayout.widget.CoordinatorLayout rootView;

  @NonNull
  public final android.widget.TextView firstText;

  @NonNull
  public final com.garmevan.mutongji.views.BookkeepingSegmentedControl segmentedControl;

  @NonNull
  public final android.widget.ScrollView scrollView;

  @NonNull
  public final android.widget.LinearLayout firstLayout;

  @NonNull
  public final android.widget.LinearLayout secondLayout;

  @NonNull
  public final android.widget.LinearLayout thirdLayout;

  @NonNull
  public final com.garmevan.mutongji.views.EmptyView emptyView;

  @NonNull
  public final android.widget.ImageView firstImage;

  @NonNull
  public final android.widget.ImageView secondImage;

  @NonNull
  public final androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout;

  @NonNull
  public final androidx.recyclerview.widget.RecyclerView recyclerView;

  @NonNull
  public final android.widget.TextView secondText;

  /**
   * Stores the views as given without checking them; bind verifies that each one exists before it
   * calls this constructor.
   */
  public BookkeepingBinding(
      @NonNull androidx.coordinatorlayout.widget.CoordinatorLayout rootView,
      @NonNull android.widget.TextView firstText,
      @NonNull com.garmevan.mutongji.views.BookkeepingSegmentedControl segmentedControl,
      @NonNull android.widget.ScrollView scrollView,
      @NonNull android.widget.LinearLayout firstLayout,
      @NonNull android.widget.LinearLayout secondLayout,
      @NonNull android.widget.LinearLayout thirdLayout,
      @NonNull com.garmevan.mutongji.views.EmptyView emptyView,
      @NonNull android.widget.ImageView firstImage,
      @NonNull android.widget.ImageView secondImage,
      @NonNull androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout,
      @NonNull androidx.recyclerview.widget.RecyclerView recyclerView,
      @NonNull android.widget.TextView secondText) {
    this.rootView = rootView;
    this.firstText = firstText;
    this.segmentedControl = segmentedControl;
    this.scrollView = scrollView;
    this.firstLayout = firstLayout;
    this.secondLayout = secondLayout;
    this.thirdLayout = thirdLayout;
    this.emptyView = emptyView;
    this.firstImage = firstImage;
    this.secondImage = secondImage;
    this.coordinatorLayout = coordinatorLayout;
    this.recyclerView = recyclerView;
    this.secondText = secondText;
  }

  @Override
  @NonNull
  public androidx.coordinatorlayout.widget.CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookkeepingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater ignores the layout_ attributes on the inflated root, and the
    // root is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookkeepingBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false even when a parent is given, because with true LayoutInflater returns
    // the parent, and bind needs the new root. The parent still supplies layout params.
    View root = inflater.inflate(R.layout.k, parent, false);
    // When attachToParent is true, parent must be non-null, or addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookkeepingBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets every failed lookup jump to the single error path below, with id
    // still holding the resource it was looking for.
    missingId:
    {
      // Each lookup searches only the root's descendants and returns null when none carries the
      // id. The result is cast to the declared type, so a view of another class with this id
      // throws ClassCastException instead of reaching the error path.
      id = R.id.Q4;
      android.widget.TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = R.id.R4;
      com.garmevan.mutongji.views.BookkeepingSegmentedControl segmentedControl = ViewBindings.findChildViewById(rootView, id);
      if (segmentedControl == null) {
        break missingId;
      }

      id = R.id.S4;
      android.widget.ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.T4;
      android.widget.LinearLayout firstLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstLayout == null) {
        break missingId;
      }

      id = R.id.Y4;
      android.widget.LinearLayout secondLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondLayout == null) {
        break missingId;
      }

      id = R.id.c5;
      android.widget.LinearLayout thirdLayout = ViewBindings.findChildViewById(rootView, id);
      if (thirdLayout == null) {
        break missingId;
      }

      id = R.id.j5;
      com.garmevan.mutongji.views.EmptyView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.z5;
      android.widget.ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = R.id.H5;
      android.widget.ImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because the lookups only search below it. This
      // cast sits between lookups, so a root of another type throws ClassCastException before the
      // g7 and W7 children are checked.
      androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout = (androidx.coordinatorlayout.widget.CoordinatorLayout) rootView;

      id = R.id.g7;
      androidx.recyclerview.widget.RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.W7;
      android.widget.TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      return new BookkeepingBinding(coordinatorLayout, firstText, segmentedControl, scrollView,
          firstLayout, secondLayout, thirdLayout, emptyView, firstImage, secondImage, coordinatorLayout,
          recyclerView, secondText);
    }
    // This line is reached only through a break, so id is the first lookup that failed. For
    // example, if Q4 through T4 resolve and Y4 returns null, the message names Y4 and the later
    // lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
