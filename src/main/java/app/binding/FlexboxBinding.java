/*
 * Binds a CoordinatorLayout-rooted tree containing a NestedScrollView, a LinearLayout, an
 * EmptyView, a FlexboxLayout, an ImageView and a TextView, and keeps each one as a final field.
 * inflate creates the tree and passes its root to bind, and bind can also take a tree inflated
 * elsewhere. Lookups run in a fixed order, and the first absent id ends binding with an exception
 * naming that resource.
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

public final class FlexboxBinding implements ViewBinding {
  @NonNull
  public final androidx.coordinatorlayout.widget.CoordinatorLayout rootView;

  /**
   * Here the Y4 id maps to a NestedScrollView, while BookkeepingBinding expects a LinearLayout
   * under the same id. Lookups run under each root separately, so the expected class depends on
   * which tree reaches bind.
   */
  @NonNull
  public final androidx.core.widget.NestedScrollView scrollView;

  @NonNull
  public final android.widget.LinearLayout linearLayout;

  @NonNull
  public final com.garmevan.mutongji.views.EmptyView emptyView;

  @NonNull
  public final com.google.android.flexbox.FlexboxLayout flexboxLayout;

  @NonNull
  public final android.widget.ImageView imageView;

  /**
   * This is the same instance as rootView.
   */
  @NonNull
  public final androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout;

  @NonNull
  public final android.widget.TextView textView;

  /**
   * Only assigns fields; none of the views is checked here.
   */
  public FlexboxBinding(
      @NonNull androidx.coordinatorlayout.widget.CoordinatorLayout rootView,
      @NonNull androidx.core.widget.NestedScrollView scrollView,
      @NonNull android.widget.LinearLayout linearLayout,
      @NonNull com.garmevan.mutongji.views.EmptyView emptyView,
      @NonNull com.google.android.flexbox.FlexboxLayout flexboxLayout,
      @NonNull android.widget.ImageView imageView,
      @NonNull androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout,
      @NonNull android.widget.TextView textView) {
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.linearLayout = linearLayout;
    this.emptyView = emptyView;
    this.flexboxLayout = flexboxLayout;
    this.imageView = imageView;
    this.coordinatorLayout = coordinatorLayout;
    this.textView = textView;
  }

  @Override
  @NonNull
  public androidx.coordinatorlayout.widget.CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FlexboxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FlexboxBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing false keeps LayoutInflater from attaching, so the result is the new root and not
    // parent. When a parent is given, it only supplies layout params.
    View root = inflater.inflate(R.layout.l, parent, false);
    // Callers passing true must also pass a parent, or addView runs on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FlexboxBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup, so on a break it names the lookup that returned null.
    missingId:
    {
      id = R.id.Y4;
      androidx.core.widget.NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.c5;
      android.widget.LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.j5;
      com.garmevan.mutongji.views.EmptyView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.r5;
      com.google.android.flexbox.FlexboxLayout flexboxLayout = ViewBindings.findChildViewById(rootView, id);
      if (flexboxLayout == null) {
        break missingId;
      }

      id = R.id.z5;
      android.widget.ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // The root is cast, not looked up, because it is not among its own descendants. Because the
      // cast follows the first five lookups, a root of another type throws ClassCastException only
      // once those have succeeded.
      androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout = (androidx.coordinatorlayout.widget.CoordinatorLayout) rootView;

      id = R.id.W7;
      android.widget.TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new FlexboxBinding(coordinatorLayout, scrollView, linearLayout, emptyView, flexboxLayout,
          imageView, coordinatorLayout, textView);
    }
    // For example, if Y4, c5 and j5 resolve but r5 returns null, id is r5, and z5 and W7 are never
    // searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
