/*
 * Wraps the root of a layout that has no child lookups, storing the same view as both rootView and
 * contentView.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.garmevan.mutongji.R;

// View binding for layout R.layout.h, whose root is its only view.
public final class SingleViewBinding implements ViewBinding {
    @NonNull
    public final View contentView;

   @Override
   @NonNull
    public final View getRoot() {
        return this.rootView;
    }

   /**
    * Nothing is searched here: a null root throws NullPointerException with the message
    * "rootView", and otherwise the one view fills both fields.
    */
   @NonNull
    public static SingleViewBinding bind(@NonNull View rootView) {
        if (rootView == null) throw new NullPointerException("rootView");
        return new SingleViewBinding(rootView, rootView);
    }

   @NonNull
    public static SingleViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

   /**
    * parent only provides layout params during inflation; the view is added when attachToParent is
    * true, which needs a non-null parent.
    */
   @NonNull
    public static SingleViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.h, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public SingleViewBinding(@NonNull View rootView, @NonNull View contentView) {
        this.rootView = rootView;
        this.contentView = contentView;
    }

   @NonNull
    public final View rootView;
}
