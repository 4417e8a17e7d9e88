/*
 * A TextView that appears and shakes sideways when shake is called, then hides itself after a
 * delay. Each call cancels the pending hide and schedules a new one, so repeated shakes keep the
 * view visible.
 */
package com.garmevan.mutongji.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class ShakeTextView extends TextView {
    public static final int SHAKE_DURATION_MS = 500;
    public static final int SHAKE_OFFSET = 3;

    /**
     * A Handler built without arguments is bound to the looper of the thread that creates the
     * view, normally the UI thread, so hide runs there.
     */
    private final Handler hideHandler = new Handler();
    private final Runnable hideRunnable = this::hide;

    public ShakeTextView(Context context) {
        super(context);
    }

    public ShakeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShakeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void hide() {
        this.setVisibility(View.GONE);
    }

    public void shake() {
        this.clearAnimation();
        this.setVisibility(View.VISIBLE);

        TranslateAnimation translateAnimation = new TranslateAnimation(0.0F, SHAKE_OFFSET, 0.0F, 0.0F);
        // The cycle interpolator swings the 3 px offset back and forth five times within the 500
        // ms duration.
        translateAnimation.setInterpolator(new CycleInterpolator(5.0F));
        translateAnimation.setDuration(SHAKE_DURATION_MS);
        this.startAnimation(translateAnimation);
        hideHandler.removeCallbacks(hideRunnable);
        // The hide runs 3000 ms (500 × 6) after the latest shake.
        hideHandler.postDelayed(hideRunnable, SHAKE_DURATION_MS * 6);
    }
}
