/*
 * Binds a linear-layout row with a left text, a center image, a right image and a right text. bind
 * searches four ids in order and throws naming the first one missing; the inflate overloads
 * inflate the layout and then call bind. The root becomes layoutCenter, which getRoot returns.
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

// View binding for layout R.layout.K.
public final class TextImageBinding implements ViewBinding {
   /**
    * Looked up under R.id.p6.
    */
   @NonNull
    public final ImageView ivCenter;

   @NonNull
    public final ImageView ivRight;

   @NonNull
    public final LinearLayout layoutCenter;

   @NonNull
    public final TextView tvLeft;

   @NonNull
    public final TextView tvRight;

   /**
    * Each id is placed in i before its search, so a null result hands that id to the throw. If
    * R.id.a and R.id.p6 resolve but R.id.q6 does not, the message names R.id.q6. The root is cast
    * to LinearLayout only once all four views exist, and a different root type throws
    * ClassCastException.
    */
   @NonNull
    public static TextImageBinding bind(@NonNull View rootView) {
        int i = R.id.a;
        TextView tvLeft = ViewBindings.findChildViewById(rootView, i);
        if (tvLeft != null) {
            i = R.id.p6;
            ImageView ivCenter = ViewBindings.findChildViewById(rootView, i);
            if (ivCenter != null) {
                i = R.id.q6;
                ImageView ivRight = ViewBindings.findChildViewById(rootView, i);
                if (ivRight != null) {
                    i = R.id.C7;
                    TextView tvRight = ViewBindings.findChildViewById(rootView, i);
                    if (tvRight != null) {
                        return new TextImageBinding((LinearLayout) rootView, tvLeft, ivCenter, ivRight,
                                tvRight);
                    }
                }
            }
        }
        String rootViewMissingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(rootViewMissingId));
    }

   @NonNull
    public static TextImageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

   /**
    * Inflates with attach set to false so that parent only supplies layout params, then adds the
    * root to parent when attachToParent is true; parent must be non-null in that case.
    */
   @NonNull
    public static TextImageBinding inflate(
            @NonNull LayoutInflater inflater,
           @Nullable ViewGroup parent,
            boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.K, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public TextImageBinding(
            @NonNull LinearLayout layoutCenter, @NonNull TextView tvLeft, @NonNull ImageView ivCenter, @NonNull ImageView ivRight, @NonNull TextView tvRight) {
        this.layoutCenter = layoutCenter;
        this.tvLeft = tvLeft;
        this.ivCenter = ivCenter;
        this.ivRight = ivRight;
        this.tvRight = tvRight;
    }

   @Override
    @NonNull
    public LinearLayout getRoot() {
        return layoutCenter;
    }
}
