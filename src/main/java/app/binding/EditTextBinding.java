/*
 * Holds references to the views of a text-entry layout: an EditText, two ImageViews and a TextView
 * inside a FrameLayout root. Both inflate methods end in bind, which looks up four children by id,
 * casts the root, and returns the instance or throws NullPointerException naming the first id it
 * cannot find. container and rootView refer to the same FrameLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.mutongji.R;

public final class EditTextBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final ImageView clearIcon;

  /**
   * Same object as rootView, because bind passes the cast root twice.
   */
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final EditText editText;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final ImageView searchIcon;

  public EditTextBinding(@NonNull FrameLayout rootView, @NonNull EditText editText,
      @NonNull ImageView clearIcon, @NonNull ImageView searchIcon,
      @NonNull FrameLayout container, @NonNull TextView hintText) {
    this.rootView = rootView;
    this.clearIcon = clearIcon;
    this.container = container;
    this.editText = editText;
    this.hintText = hintText;
    this.searchIcon = searchIcon;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditTextBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater gets false so parent only supplies layout params; addView attaches afterwards,
    // which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.O, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditTextBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this block early means the view with the current id is missing.
    missingId: {
      // findChildViewById searches below rootView and skips rootView itself, so none of these ids
      // can match the root.
      id = R.id.m5;
      EditText editText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.z5;
      ImageView clearIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (clearIcon == null) {
        break missingId;
      }

      id = R.id.F5;
      ImageView searchIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (searchIcon == null) {
        break missingId;
      }

      // The root cast sits between the third and fourth lookups, so a non-FrameLayout root throws
      // ClassCastException before the hint view is searched for.
      FrameLayout frameLayout = (FrameLayout) rootView;

      id = R.id.W7;
      TextView hintText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      return new EditTextBinding(frameLayout, editText, clearIcon, searchIcon, frameLayout,
          hintText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
