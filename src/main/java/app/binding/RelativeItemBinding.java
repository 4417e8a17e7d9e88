/*
 * Binds a relative-layout item with a cover image, title, author and daily texts, a status icon, a
 * countdown text, another text and a nested relative layout. bind searches seven child ids in
 * order, R.id.d0 to R.id.l0 and then R.id.Z4, and throws naming the first one that is missing. The
 * inflate overloads inflate the layout and call bind. The root is stored in both relativeLayout
 * and rootView.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.mutongji.R;

// View binding for layout R.layout.g.
public final class RelativeItemBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout relativeLayout;

   @NonNull
    public final ImageView ivCover;

   @NonNull
    public final ImageView ivStatusIcon;

   @NonNull
    public final RelativeLayout layoutOverdue;

   @NonNull
    public final RelativeLayout rootView;

   @NonNull
    public final TextView tvAuthor;

   @NonNull
    public final TextView tvCountdown;

   @NonNull
    public final TextView tvDaily;

   /**
    * Holds the TextView found under R.id.l0, which bind passes in this slot.
    */
   @NonNull
    public final TextView tvDays;

   @NonNull
    public final TextView tvTitle;

   /**
    * i is updated before every lookup, so on a null result it names the view that failed. If
    * everything up to R.id.k0 resolves but R.id.l0 does not, the exception names R.id.l0 and
    * R.id.Z4 is never searched.
    */
   @NonNull
    public static RelativeItemBinding bind(@NonNull View rootView) {
        int i = R.id.d0;
        ImageView ivCover = ViewBindings.findChildViewById(rootView, i);
        if (ivCover != null) {
            i = R.id.e0;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, i);
            if (tvTitle != null) {
                i = R.id.g0;
                TextView tvAuthor = ViewBindings.findChildViewById(rootView, i);
                if (tvAuthor != null) {
                    i = R.id.h0;
                    TextView tvDaily = ViewBindings.findChildViewById(rootView, i);
                    if (tvDaily != null) {
                        // The cast happens before the last four lookups, so a root of any other
                        // type throws ClassCastException here, whether or not those children
                        // exist.
                        RelativeLayout rlMessage = (RelativeLayout) rootView;
                        i = R.id.j0;
                        ImageView ivStatusIcon = ViewBindings.findChildViewById(rootView, i);
                        if (ivStatusIcon != null) {
                            i = R.id.k0;
                            TextView tvCountdown = ViewBindings.findChildViewById(rootView, i);
                            if (tvCountdown != null) {
                                i = R.id.l0;
                                TextView tvOverdue = ViewBindings.findChildViewById(rootView, i);
                                if (tvOverdue != null) {
                                    i = R.id.Z4;
                                    RelativeLayout layoutOverdue = ViewBindings.findChildViewById(rootView, i);
                                    if (layoutOverdue != null) {
                                        return new RelativeItemBinding(rlMessage, ivCover, tvTitle,
                                                tvAuthor, tvDaily, rlMessage, ivStatusIcon, tvCountdown,
                                                tvOverdue, layoutOverdue);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The failed id is mapped to its resource name to build the message.
        String rootViewMissingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(rootViewMissingId));
    }

   @NonNull
    public static RelativeItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

   /**
    * Inflates against parent without attaching, so the root gets layout params from parent. It is
    * added to parent only when attachToParent is true, and parent must then be non-null.
    */
   @NonNull
    public static RelativeItemBinding inflate(
            @NonNull LayoutInflater inflater,
           @Nullable ViewGroup parent,
            boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.g, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public RelativeItemBinding(
            @NonNull RelativeLayout relativeLayout, @NonNull ImageView ivCover, @NonNull TextView tvTitle, @NonNull TextView tvAuthor, @NonNull TextView tvDaily, @NonNull RelativeLayout rootView, @NonNull ImageView ivStatusIcon, @NonNull TextView tvCountdown, @NonNull TextView tvDays, @NonNull RelativeLayout layoutOverdue) {
        this.relativeLayout = relativeLayout;
        this.ivCover = ivCover;
        this.tvTitle = tvTitle;
        this.tvAuthor = tvAuthor;
        this.tvDaily = tvDaily;
        this.rootView = rootView;
        this.ivStatusIcon = ivStatusIcon;
        this.tvCountdown = tvCountdown;
        this.tvDays = tvDays;
        this.layoutOverdue = layoutOverdue;
    }

   @Override
    @NonNull
    public RelativeLayout getRoot() {
        return relativeLayout;
    }
}
