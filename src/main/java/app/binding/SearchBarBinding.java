/*
 * Binds a RelativeLayout-rooted tree holding an EditText, an ImageView and three TextViews, and
 * keeps each one as a final field. inflate builds the tree unattached, optionally adds it to the
 * parent, then defers to bind. bind resolves the children in a fixed order and throws with the
 * name of the first id it cannot find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.mutongji.R;

public final class SearchBarBinding implements ViewBinding {
  /**
   * This is the same object as relativeLayout.
   */
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final android.widget.EditText editText;

  @NonNull
  public final android.widget.ImageView imageView;

  @NonNull
  public final RelativeLayout relativeLayout;

  @NonNull
  public final android.widget.TextView firstText;

  @NonNull
  public final android.widget.TextView secondText;

  @NonNull
  public final android.widget.TextView thirdText;

  /**
   * Assigns fields only and relies on bind having verified each view.
   */
  public SearchBarBinding(
      @NonNull RelativeLayout rootView,
      @NonNull android.widget.EditText editText,
      @NonNull android.widget.ImageView imageView,
      @NonNull RelativeLayout relativeLayout,
      @NonNull android.widget.TextView firstText,
      @NonNull android.widget.TextView secondText,
      @NonNull android.widget.TextView thirdText) {
    this.rootView = rootView;
    this.editText = editText;
    this.imageView = imageView;
    this.relativeLayout = relativeLayout;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchBarBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing false makes the call return the new root. With true, LayoutInflater would return
    // parent, and bind would cast and search the parent.
    View root = inflater.inflate(R.layout.M, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchBarBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup leaves the block with id holding the resource that was being searched.
    missingId:
    {
      id = R.id.n5;
      android.widget.EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.z5;
      android.widget.ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // The root is cast between the ImageView and text lookups, so a root of another type raises
      // ClassCastException once n5 and z5 are found, before any text view is checked.
      RelativeLayout relativeLayout = (RelativeLayout) rootView;

      id = R.id.I7;
      android.widget.TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = R.id.P7;
      android.widget.TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = R.id.U7;
      android.widget.TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      return new SearchBarBinding(relativeLayout, editText, imageView, relativeLayout, firstText, secondText, thirdText);
    }
    // For example, with n5, z5 and I7 present and P7 absent, id is P7 and the U7 lookup never
    // runs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
