/*
 * Holds references to the views of one row layout: two plain Views, four ImageViews, four
 * TextViews and the LinearLayout root. bind looks the children up by id in a fixed order, casts
 * the root between the ninth and tenth lookups, and returns the filled instance. The two inflate
 * methods create the layout and pass its root to bind. A missing child ends the lookups with a
 * NullPointerException naming its id. rootLayout and rootView are the same LinearLayout.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.mutongji.R;

public final class TransactionItemBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Typed only as View, so a view of any class may carry this id; bind does no cast for it.
   */
  @NonNull
  public final View transactionItemDivideBottom;

  @NonNull
  public final View transactionItemDivideNote;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView firstText;

  @NonNull
  public final TextView secondText;

  @NonNull
  public final TextView thirdText;

  @NonNull
  public final ImageView iconRight;

  @NonNull
  public final ImageView secondIcon;

  @NonNull
  public final ImageView thirdIcon;

  /**
   * Same object as rootView, because bind passes the cast root for both.
   */
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final TextView bottomText;

  /**
   * Arguments follow the lookup order in bind; neighbours such as the three ImageViews after
   * thirdText share a type, so a swapped pair would compile and fill the wrong field.
   */
  public TransactionItemBinding(@NonNull LinearLayout rootView,
      @NonNull View transactionItemDivideBottom, @NonNull View transactionItemDivideNote,
      @NonNull ImageView icon, @NonNull TextView firstText, @NonNull TextView secondText,
      @NonNull TextView thirdText, @NonNull ImageView iconRight, @NonNull ImageView secondIcon,
      @NonNull ImageView thirdIcon, @NonNull LinearLayout rootLayout,
      @NonNull TextView bottomText) {
    this.rootView = rootView;
    this.transactionItemDivideBottom = transactionItemDivideBottom;
    this.transactionItemDivideNote = transactionItemDivideNote;
    this.icon = icon;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
    this.iconRight = iconRight;
    this.secondIcon = secondIcon;
    this.thirdIcon = thirdIcon;
    this.rootLayout = rootLayout;
    this.bottomText = bottomText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TransactionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TransactionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, so parent only contributes layout params; addView
    // then attaches when requested, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.n, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TransactionItemBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this block early means the view with the current id is missing.
    missingId: {
      id = R.id.r6;
      // No cast here because findChildViewById already returns View, so for this and the next
      // lookup only a null result counts as failure.
      View transactionItemDivideBottom = ViewBindings.findChildViewById(rootView, id);
      if (transactionItemDivideBottom == null) {
        break missingId;
      }

      id = R.id.s6;
      View transactionItemDivideNote = ViewBindings.findChildViewById(rootView, id);
      if (transactionItemDivideNote == null) {
        break missingId;
      }

      id = R.id.t6;
      ImageView icon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.u6;
      TextView firstText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = R.id.v6;
      TextView secondText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = R.id.w6;
      TextView thirdText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      id = R.id.x6;
      ImageView iconRight = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconRight == null) {
        break missingId;
      }

      id = R.id.y6;
      ImageView secondIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (secondIcon == null) {
        break missingId;
      }

      id = R.id.z6;
      ImageView thirdIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (thirdIcon == null) {
        break missingId;
      }

      // The cast comes after the ninth lookup; a root of another type throws ClassCastException
      // and bottomText is never searched for.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.B6;
      TextView bottomText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (bottomText == null) {
        break missingId;
      }

      return new TransactionItemBinding(rootLayout, transactionItemDivideBottom,
          transactionItemDivideNote, icon, firstText, secondText, thirdText, iconRight,
          secondIcon, thirdIcon, rootLayout, bottomText);
    }
    // The message uses the id of the failed lookup; with every child present except the one looked
    // up fourth, it names that id and the later six lookups are skipped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
