/*
 * Binds a small tree rooted at a LinearLayout and holds two TextViews and two ImageViews as final
 * fields. inflate creates the tree, and bind resolves the four children in order, throwing with
 * the first missing id's name. Callers that already have the inflated root can call bind directly.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.mutongji.R;

public final class ListItemBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final android.widget.TextView firstText;

  @NonNull
  public final android.widget.ImageView firstImage;

  @NonNull
  public final android.widget.ImageView secondImage;

  @NonNull
  public final android.widget.TextView secondText;

  /**
   * Stores the root and the four children without any checks.
   */
  public ListItemBinding(
      @NonNull LinearLayout rootView,
      @NonNull android.widget.TextView firstText,
      @NonNull android.widget.ImageView firstImage,
      @NonNull android.widget.ImageView secondImage,
      @NonNull android.widget.TextView secondText) {
    this.rootView = rootView;
    this.firstText = firstText;
    this.firstImage = firstImage;
    this.secondImage = secondImage;
    this.secondText = secondText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached so the LinearLayout root, not parent, reaches bind; parent only lends
    // layout params.
    View root = inflater.inflate(R.layout.L, parent, false);
    // A true flag with a null parent makes addView run on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemBinding bind(@NonNull View rootView) {
    int id;
    missingId:
    {
      // Searches only below the root; a null result breaks out with id left at this resource.
      id = R.id.a;
      android.widget.TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = R.id.p6;
      android.widget.ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = R.id.q6;
      android.widget.ImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = R.id.C7;
      android.widget.TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      // The root is cast inline only after all four children are found, so a root that is not a
      // LinearLayout throws ClassCastException only when no child is missing.
      return new ListItemBinding((LinearLayout) rootView, firstText, firstImage, secondImage, secondText);
    }
    // For example, if a and p6 resolve but q6 does not, the message names q6 and C7 is never
    // searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
