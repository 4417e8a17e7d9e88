/*
 * Binds a linear-layout list item holding an avatar, a content layout, a top title, a frame, a
 * bottom date text and a password text. Callers pass an inflated root to bind, or call an inflate
 * overload that inflates the layout and hands the root to bind. bind tries six ids in order and
 * throws on the first one that is absent, naming its resource.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.mutongji.R;

// View binding for layout R.layout.H.
public final class LinearItemBinding implements ViewBinding {
    @NonNull
    public final LinearLayout layout;

   @NonNull
    public final LinearLayout contentLayout;

   @NonNull
    public final ImageView ivAvatar;

   @NonNull
    public final TextView tvTitleTop;

   /**
    * Holds the FrameLayout found under R.id.N5, not a TextView.
    */
   @NonNull
    public final FrameLayout tvCapsule;

   @NonNull
    public final TextView tvDateBottom;
   @NonNull
    public final TextView tvPassword;

   /**
    * Every lookup first stores its id in i, so when one returns null the throw below reports that
    * id. For example, if R.id.u5, R.id.J5 and R.id.M5 resolve but R.id.N5 does not, the message
    * names R.id.N5 and the later ids are never searched. Only after all six are found is the root
    * cast to LinearLayout.
    */
   @NonNull
    public static LinearItemBinding bind(@NonNull View rootView) {
        int i = R.id.u5;
        ImageView ivAvatar = ViewBindings.findChildViewById(rootView, i);
        if (ivAvatar != null) {
            i = R.id.J5;
            LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, i);
            if (contentLayout != null) {
                i = R.id.M5;
                TextView tvTitleTop = ViewBindings.findChildViewById(rootView, i);
                if (tvTitleTop != null) {
                    i = R.id.N5;
                    FrameLayout capsuleLayout = ViewBindings.findChildViewById(rootView, i);
                    if (capsuleLayout != null) {
                        i = R.id.b6;
                        TextView tvDateBottom = ViewBindings.findChildViewById(rootView, i);
                        if (tvDateBottom != null) {
                            i = R.id.i6;
                            TextView tvPassword = ViewBindings.findChildViewById(rootView, i);
                            if (tvPassword != null) {
                                return new LinearItemBinding((LinearLayout) rootView, ivAvatar, contentLayout, tvTitleTop, capsuleLayout, tvDateBottom, tvPassword);
                            }
                        }
                    }
                }
            }
        }
        String rootViewMissingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(rootViewMissingId));
    }

   @NonNull
    public static LinearItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

   /**
    * Inflates without attaching so that parent only supplies layout params. The root is added to
    * parent only when attachToParent is true, which then needs parent to be non-null.
    */
   @NonNull
    public static LinearItemBinding inflate(
            @NonNull LayoutInflater inflater,
           @Nullable ViewGroup parent,
            boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.H, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    /**
     * Parameter names differ from field names: tvTitle is stored in tvTitleTop and tvContent in
     * tvCapsule. bind passes the views in the order avatar, content layout, title, frame, date,
     * password.
     */
    public LinearItemBinding(
            @NonNull LinearLayout layout, @NonNull ImageView ivAvatar, @NonNull LinearLayout contentLayout, @NonNull TextView tvTitle, @NonNull FrameLayout tvContent, @NonNull TextView tvDateBottom, @NonNull TextView tvPassword) {
        this.layout = layout;
        this.ivAvatar = ivAvatar;
        this.contentLayout = contentLayout;
        this.tvTitleTop = tvTitle;
        this.tvCapsule = tvContent;
        this.tvDateBottom = tvDateBottom;
        this.tvPassword = tvPassword;
    }

   @Override
    @NonNull
    public LinearLayout getRoot() {
        return layout;
    }
}
