/*
 * Binds one frame-rooted input row made of a label, a hint, an icon, an editable value and an
 * action text. bind looks up the five children in order and throws on the first missing id; the
 * inflate overloads inflate the layout and then call bind. The root FrameLayout is passed to the
 * constructor twice, so frame and flContent are the same object.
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

// View binding for layout R.layout.G.
public final class InputFieldBinding implements ViewBinding {
    @NonNull
    public final FrameLayout frame;

   @NonNull
    public final EditText etValue;
   @NonNull
    public final FrameLayout flContent;

   @NonNull
    public final ImageView ivIcon;

   @NonNull
    public final TextView tvAction;
   @NonNull
    public final TextView tvHint;

   @NonNull
    public final TextView tvLabel;

   /**
    * Lookups run label, hint, icon, value, action, and i always holds the id being tried, so a
    * null result falls through to the throw with that id. For example, if R.id.W5 is absent, the
    * label and hint are found first and the message names R.id.W5. The root is cast to FrameLayout
    * only after the last child is found.
    */
   @NonNull
    public static InputFieldBinding bind(@NonNull View rootView) {
        int i = R.id.z5;
        TextView tvLabel = ViewBindings.findChildViewById(rootView, i);
        if (tvLabel != null) {
            i = R.id.P5;
            TextView tvHint = ViewBindings.findChildViewById(rootView, i);
            if (tvHint != null) {
                i = R.id.W5;
                ImageView ivIcon = ViewBindings.findChildViewById(rootView, i);
                if (ivIcon != null) {
                    i = R.id.X5;
                    EditText etValue = ViewBindings.findChildViewById(rootView, i);
                    if (etValue != null) {
                        i = R.id.Y5;
                        TextView tvAction = ViewBindings.findChildViewById(rootView, i);
                        if (tvAction != null) {
                            FrameLayout flContent = (FrameLayout) rootView;
                            return new InputFieldBinding(flContent, tvLabel, tvHint, ivIcon, etValue,
                                    tvAction, flContent);
                        }
                    }
                }
            }
        }
        // Converts the failed id to its resource name for the exception message.
        String rootViewMissingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(rootViewMissingId));
    }

   @NonNull
    public static InputFieldBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

   /**
    * Passes parent to the inflater only for layout params and attaches the view by hand when
    * attachToParent is true; parent must be non-null in that case.
    */
   @NonNull
    public static InputFieldBinding inflate(
            @NonNull LayoutInflater inflater,
           @Nullable ViewGroup parent,
            boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.G, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public InputFieldBinding(
            @NonNull FrameLayout frame, @NonNull TextView tvLabel, @NonNull TextView tvHint,
            @NonNull ImageView ivIcon, @NonNull EditText etValue, @NonNull TextView tvAction,
            @NonNull FrameLayout flContent) {
        this.frame = frame;
        this.tvLabel = tvLabel;
        this.tvHint = tvHint;
        this.ivIcon = ivIcon;
        this.etValue = etValue;
        this.tvAction = tvAction;
        this.flContent = flContent;
    }

   @Override
    @NonNull
    public FrameLayout getRoot() {
        return frame;
    }
}
