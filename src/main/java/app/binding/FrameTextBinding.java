/*
 * Finds a divider and three text views inside a frame-rooted layout and keeps them in final
 * fields. bind checks four ids in order, R.id.o4 through R.id.r4, and throws naming the first one
 * that is absent; the inflate overloads inflate the layout and pass the root to bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.mutongji.R;

// View binding for layout R.layout.i.
public final class FrameTextBinding implements ViewBinding {
    @NonNull
    public final FrameLayout frameLayout;

   @NonNull
    public final View viewDivider;

   @NonNull
    public final TextView tvAppName;
   @NonNull
    public final TextView tvLoading;

   @NonNull
    public final TextView tvSlogan;

   /**
    * i is reassigned before every lookup, so the throw below reports the id that returned null. If
    * R.id.o4 and R.id.p4 resolve but R.id.q4 does not, the message names R.id.q4. The root is cast
    * to FrameLayout only once all four views are found, so a wrong root type shows up as
    * ClassCastException rather than as the missing-view error.
    */
   @NonNull
    public static FrameTextBinding bind(@NonNull View rootView) {
        int i = R.id.o4;
        View viewDivider = ViewBindings.findChildViewById(rootView, i);
        if (viewDivider != null) {
            i = R.id.p4;
            TextView tvAppName = ViewBindings.findChildViewById(rootView, i);
            if (tvAppName != null) {
                i = R.id.q4;
                TextView tvSlogan = ViewBindings.findChildViewById(rootView, i);
                if (tvSlogan != null) {
                    i = R.id.r4;
                    TextView tvLoading = ViewBindings.findChildViewById(rootView, i);
                    if (tvLoading != null) {
                        return new FrameTextBinding((FrameLayout) rootView, viewDivider, tvAppName, tvSlogan, tvLoading);
                    }
                }
            }
        }
        String rootViewMissingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(rootViewMissingId));
    }

   @NonNull
    public static FrameTextBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

   /**
    * Inflates with attach set to false so that parent only shapes the layout params. The view is
    * added to parent only when attachToParent is true, which needs a non-null parent.
    */
   @NonNull
    public static FrameTextBinding inflate(
            @NonNull LayoutInflater inflater,
           @Nullable ViewGroup parent,
            boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.i, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public FrameTextBinding(
            @NonNull FrameLayout frameLayout, @NonNull View viewDivider, @NonNull TextView tvAppName, @NonNull TextView tvSlogan, @NonNull TextView tvLoading) {
        this.frameLayout = frameLayout;
        this.viewDivider = viewDivider;
        this.tvAppName = tvAppName;
        this.tvSlogan = tvSlogan;
        this.tvLoading = tvLoading;
    }

   @Override
    @NonNull
    public FrameLayout getRoot() {
        return frameLayout;
    }
}
