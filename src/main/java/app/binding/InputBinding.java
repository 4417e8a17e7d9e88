/*
 * Binds the input layout, a FrameLayout root with an edit field, two icons and a text view.
 * inflate creates the layout, optionally adds it to a parent, and passes the new root to bind.
 * bind checks the children in order and names the first missing one in a NullPointerException. The
 * root is stored both as rootView and as containerFrame.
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

public final class InputBinding implements ViewBinding {

    @NonNull
    public final FrameLayout rootView;

    @NonNull
    public final EditText inputField;

    /**
     * Bound to the view with id icon_image.
     */
    @NonNull
    public final ImageView startIcon;

    @NonNull
    public final ImageView endIcon;

    /**
     * The same object as rootView; bind passes the cast root for both fields.
     */
    @NonNull
    public final FrameLayout containerFrame;

    /**
     * Bound to the view with id info_text.
     */
    @NonNull
    public final TextView hintText;

    public InputBinding(@NonNull FrameLayout rootView,
            @NonNull EditText inputField, @NonNull ImageView startIcon,
            @NonNull ImageView endIcon, @NonNull FrameLayout containerFrame,
            @NonNull TextView hintText) {
        this.rootView = rootView;
        this.inputField = inputField;
        this.startIcon = startIcon;
        this.endIcon = endIcon;
        this.containerFrame = containerFrame;
        this.hintText = hintText;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Lookups run in order input_field, icon_image, end_icon, info_text, each only after the one
     * before succeeds.
     */
    @NonNull
    public static InputBinding bind(@NonNull View rootView) {
        int id = R.id.input_field;
        EditText inputField = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (inputField != null) {
            id = R.id.icon_image;
            ImageView startIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (startIcon != null) {
                id = R.id.end_icon;
                ImageView endIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
                if (endIcon != null) {
                    // The root is cast after three lookups succeed and before info_text is
                    // searched, so a non-FrameLayout root throws ClassCastException at this point.
                    FrameLayout rootFrame = (FrameLayout) rootView;
                    id = R.id.info_text;
                    TextView hintText = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (hintText != null) {
                        return new InputBinding(rootFrame, inputField, startIcon,
                                endIcon, rootFrame, hintText);
                    }
                }
            }
        }
        // The id variable holds the last id tried, so the message names the first missing view.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static InputBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static InputBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToRoot) {
        // Inflated unattached so the returned root is the layout itself; when attachToRoot is
        // true, parent must be non-null for the addView below.
        View rootView = inflater.inflate(R.layout.input_layout, parent, false);
        if (attachToRoot) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }
}
