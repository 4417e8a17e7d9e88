/*
 * Inflates a fixed layout resource into this LinearLayout when either constructor runs. Because
 * attachToRoot is true, the inflated views become children of this view.
 */
package com.garmevan.mutongji.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.garmevan.mutongji.R;

import androidx.annotation.Nullable;

public class EmptyView extends LinearLayout {

    public EmptyView(Context context) {
        super(context);
        inflateLayout();
    }

    public EmptyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public final void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.u, this, true);
    }
}
