/*
 * Binds a FrameLayout-rooted tree holding nine ImageViews, three nested FrameLayouts, three
 * LinearLayouts and three TextViews as final fields. inflate creates the tree without attaching
 * it, adds it to parent on request, and passes the root to bind. bind resolves the eighteen
 * children in a fixed order and stops at the first absent id, throwing an exception that names it.
 * Only after every lookup succeeds does it cast the root and build the binding.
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

public final class ToolbarBinding implements ViewBinding {
  /**
   * This is the same instance as frameLayout.
   */
  @NonNull
  public final android.widget.FrameLayout rootView;

  @NonNull
  public final android.widget.ImageView firstImage;

  @NonNull
  public final android.widget.FrameLayout firstFrame;

  @NonNull
  public final android.widget.LinearLayout firstLayout;

  @NonNull
  public final android.widget.ImageView secondImage;

  @NonNull
  public final android.widget.TextView firstText;

  @NonNull
  public final android.widget.ImageView thirdImage;

  @NonNull
  public final android.widget.ImageView fourthImage;

  @NonNull
  public final android.widget.ImageView fifthImage;

  @NonNull
  public final android.widget.LinearLayout secondLayout;

  @NonNull
  public final android.widget.ImageView sixthImage;

  @NonNull
  public final android.widget.TextView secondText;

  @NonNull
  public final android.widget.FrameLayout secondFrame;

  @NonNull
  public final android.widget.LinearLayout thirdLayout;

  @NonNull
  public final android.widget.ImageView seventhImage;

  @NonNull
  public final android.widget.TextView thirdText;

  @NonNull
  public final android.widget.FrameLayout thirdFrame;

  @NonNull
  public final android.widget.ImageView eighthImage;

  @NonNull
  public final android.widget.ImageView ninthImage;

  /**
   * Not looked up by id: bind fills it with the cast root, so it always equals rootView.
   */
  @NonNull
  public final android.widget.FrameLayout frameLayout;

  /**
   * Assigns each argument in parameter order; bind passes the cast root as both the first and the
   * last argument.
   */
  public ToolbarBinding(
      @NonNull android.widget.FrameLayout rootView,
      @NonNull android.widget.ImageView firstImage,
      @NonNull android.widget.FrameLayout firstFrame,
      @NonNull android.widget.LinearLayout firstLayout,
      @NonNull android.widget.ImageView secondImage,
      @NonNull android.widget.TextView firstText,
      @NonNull android.widget.ImageView thirdImage,
      @NonNull android.widget.ImageView fourthImage,
      @NonNull android.widget.ImageView fifthImage,
      @NonNull android.widget.LinearLayout secondLayout,
      @NonNull android.widget.ImageView sixthImage,
      @NonNull android.widget.TextView secondText,
      @NonNull android.widget.FrameLayout secondFrame,
      @NonNull android.widget.LinearLayout thirdLayout,
      @NonNull android.widget.ImageView seventhImage,
      @NonNull android.widget.TextView thirdText,
      @NonNull android.widget.FrameLayout thirdFrame,
      @NonNull android.widget.ImageView eighthImage,
      @NonNull android.widget.ImageView ninthImage,
      @NonNull android.widget.FrameLayout frameLayout) {
    this.rootView = rootView;
    this.firstImage = firstImage;
    this.firstFrame = firstFrame;
    this.firstLayout = firstLayout;
    this.secondImage = secondImage;
    this.firstText = firstText;
    this.thirdImage = thirdImage;
    this.fourthImage = fourthImage;
    this.fifthImage = fifthImage;
    this.secondLayout = secondLayout;
    this.sixthImage = sixthImage;
    this.secondText = secondText;
    this.secondFrame = secondFrame;
    this.thirdLayout = thirdLayout;
    this.seventhImage = seventhImage;
    this.thirdText = thirdText;
    this.thirdFrame = thirdFrame;
    this.eighthImage = eighthImage;
    this.ninthImage = ninthImage;
    this.frameLayout = frameLayout;
  }

  @Override
  @NonNull
  public android.widget.FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing false makes the call return the new FrameLayout root rather than parent; parent only
    // contributes layout params to it.
    View root = inflater.inflate(R.layout.N, parent, false);
    // Attachment happens after inflation, and passing true with a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarBinding bind(@NonNull View rootView) {
    int id;
    // Each id assignment comes before its lookup, so a break leaves id pointing at the lookup that
    // failed.
    missingId:
    {
      // Lookups search the root's descendants and cast the result to the declared type. A view
      // with a matching id but another class throws ClassCastException instead of reaching the
      // error path.
      id = R.id.M6;
      android.widget.ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = R.id.N6;
      android.widget.FrameLayout firstFrame = ViewBindings.findChildViewById(rootView, id);
      if (firstFrame == null) {
        break missingId;
      }

      id = R.id.O6;
      android.widget.LinearLayout firstLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstLayout == null) {
        break missingId;
      }

      id = R.id.P6;
      android.widget.ImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = R.id.Q6;
      android.widget.TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = R.id.R6;
      android.widget.ImageView thirdImage = ViewBindings.findChildViewById(rootView, id);
      if (thirdImage == null) {
        break missingId;
      }

      id = R.id.S6;
      android.widget.ImageView fourthImage = ViewBindings.findChildViewById(rootView, id);
      if (fourthImage == null) {
        break missingId;
      }

      id = R.id.T6;
      android.widget.ImageView fifthImage = ViewBindings.findChildViewById(rootView, id);
      if (fifthImage == null) {
        break missingId;
      }

      id = R.id.U6;
      android.widget.LinearLayout secondLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondLayout == null) {
        break missingId;
      }

      id = R.id.V6;
      android.widget.ImageView sixthImage = ViewBindings.findChildViewById(rootView, id);
      if (sixthImage == null) {
        break missingId;
      }

      id = R.id.W6;
      android.widget.TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = R.id.X6;
      android.widget.FrameLayout secondFrame = ViewBindings.findChildViewById(rootView, id);
      if (secondFrame == null) {
        break missingId;
      }

      id = R.id.Y6;
      android.widget.LinearLayout thirdLayout = ViewBindings.findChildViewById(rootView, id);
      if (thirdLayout == null) {
        break missingId;
      }

      id = R.id.Z6;
      android.widget.ImageView seventhImage = ViewBindings.findChildViewById(rootView, id);
      if (seventhImage == null) {
        break missingId;
      }

      id = R.id.a7;
      android.widget.TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      id = R.id.b7;
      android.widget.FrameLayout thirdFrame = ViewBindings.findChildViewById(rootView, id);
      if (thirdFrame == null) {
        break missingId;
      }

      id = R.id.c7;
      android.widget.ImageView eighthImage = ViewBindings.findChildViewById(rootView, id);
      if (eighthImage == null) {
        break missingId;
      }

      id = R.id.d7;
      android.widget.ImageView ninthImage = ViewBindings.findChildViewById(rootView, id);
      if (ninthImage == null) {
        break missingId;
      }

      // The root is cast last, after every child is found, so a root that is not a FrameLayout is
      // reported only when no child id is missing.
      android.widget.FrameLayout frameLayout = (android.widget.FrameLayout) rootView;

      // frameLayout fills both the rootView parameter and the frameLayout parameter.
      return new ToolbarBinding(frameLayout, firstImage, firstFrame, firstLayout, secondImage, firstText,
          thirdImage, fourthImage, fifthImage, secondLayout, sixthImage, secondText, secondFrame, thirdLayout,
          seventhImage, thirdText, thirdFrame, eighthImage, ninthImage, frameLayout);
    }
    // For example, if the first ten lookups (M6 through V6) succeed and W6 returns null, id is W6,
    // the message names that resource, and X6 through d7 are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    // The error is a NullPointerException carrying the fixed prefix followed by the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
