/*
 * Binds a view tree with a RelativeLayout root holding five NumberPicker widgets and three
 * TextViews, and keeps each one as a final field. inflate builds the tree without attaching it
 * during inflation, optionally adds it to the parent, and hands the new root to bind. bind fetches
 * children by id in a fixed order, stops at the first id it cannot find, and throws with that
 * resource's name.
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

public final class DatePickerBinding implements ViewBinding {
  /**
   * This is the same object as relativeLayout, because bind casts the root once and passes it
   * twice.
   */
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final com.shawnlin.numberpicker.NumberPicker firstPicker;

  @NonNull
  public final com.shawnlin.numberpicker.NumberPicker secondPicker;

  @NonNull
  public final com.shawnlin.numberpicker.NumberPicker thirdPicker;

  @NonNull
  public final com.shawnlin.numberpicker.NumberPicker fourthPicker;

  @NonNull
  public final RelativeLayout relativeLayout;

  @NonNull
  public final android.widget.TextView firstText;

  @NonNull
  public final android.widget.TextView secondText;

  @NonNull
  public final android.widget.TextView thirdText;

  @NonNull
  public final com.shawnlin.numberpicker.NumberPicker fifthPicker;

  /**
   * Assigns each argument to its field unchanged and relies on bind to have confirmed that every
   * view exists.
   */
  public DatePickerBinding(
      @NonNull RelativeLayout rootView,
      @NonNull com.shawnlin.numberpicker.NumberPicker firstPicker,
      @NonNull com.shawnlin.numberpicker.NumberPicker secondPicker,
      @NonNull com.shawnlin.numberpicker.NumberPicker thirdPicker,
      @NonNull com.shawnlin.numberpicker.NumberPicker fourthPicker,
      @NonNull RelativeLayout relativeLayout,
      @NonNull android.widget.TextView firstText,
      @NonNull android.widget.TextView secondText,
      @NonNull android.widget.TextView thirdText,
      @NonNull com.shawnlin.numberpicker.NumberPicker fifthPicker) {
    this.rootView = rootView;
    this.firstPicker = firstPicker;
    this.secondPicker = secondPicker;
    this.thirdPicker = thirdPicker;
    this.fourthPicker = fourthPicker;
    this.relativeLayout = relativeLayout;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
    this.fifthPicker = fifthPicker;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DatePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DatePickerBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates without attaching, so the returned View is the layout's own root. If LayoutInflater
    // did the attaching it would return parent, and bind would search and cast the parent instead.
    View root = inflater.inflate(R.layout.m, parent, false);
    // A true flag requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DatePickerBinding bind(@NonNull View rootView) {
    int id;
    // Every failed lookup breaks out of this block to the shared error path, with id still set to
    // the resource it tried.
    missingId:
    {
      id = R.id.b5;
      com.shawnlin.numberpicker.NumberPicker firstPicker = ViewBindings.findChildViewById(rootView, id);
      if (firstPicker == null) {
        break missingId;
      }

      id = R.id.t5;
      com.shawnlin.numberpicker.NumberPicker secondPicker = ViewBindings.findChildViewById(rootView, id);
      if (secondPicker == null) {
        break missingId;
      }

      id = R.id.f6;
      com.shawnlin.numberpicker.NumberPicker thirdPicker = ViewBindings.findChildViewById(rootView, id);
      if (thirdPicker == null) {
        break missingId;
      }

      id = R.id.g6;
      com.shawnlin.numberpicker.NumberPicker fourthPicker = ViewBindings.findChildViewById(rootView, id);
      if (fourthPicker == null) {
        break missingId;
      }

      // The root is cast rather than fetched, because findChildViewById only looks below it. A
      // root that is not a RelativeLayout throws ClassCastException here, after the four picker
      // lookups have passed.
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

      id = R.id.T7;
      android.widget.TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      id = R.id.X7;
      com.shawnlin.numberpicker.NumberPicker fifthPicker = ViewBindings.findChildViewById(rootView, id);
      if (fifthPicker == null) {
        break missingId;
      }

      return new DatePickerBinding(relativeLayout, firstPicker, secondPicker, thirdPicker, fourthPicker,
          relativeLayout, firstText, secondText, thirdText, fifthPicker);
    }
    // For example, if all four pickers and I7 are found but P7 is not, id holds P7 and the message
    // names it; T7 and X7 are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
