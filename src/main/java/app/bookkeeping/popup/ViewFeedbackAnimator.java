/*
 * Plays two press-feedback animations on a view and restores it afterwards. startPulse shrinks the
 * view slightly while a ProgressRingDrawable overlay spins, then hides the view and runs a
 * callback; startBounce squashes the view toward one side. Both share the target, overlay and
 * animator fields, each start cancels the previous animation, and reset puts scale, translation
 * and overlay back. Only startPulse sets running, so a pulse blocks any new start, while a bounce
 * can be replaced by a pulse.
 */
package app.bookkeeping.popup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public final class ViewFeedbackAnimator {
    public View target;
    public Drawable overlay;
    public ValueAnimator animator;
    public boolean running;

    public void startPulse(View view, int color, Runnable onComplete) {
        // Detached views are skipped because the pulse ends by hiding the view and calling
        // onComplete, which happens only while the view is still attached.
        if (running || view == null || !view.isAttachedToWindow()) return;
        cancelAnimation();
        running = true;
        target = view;
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);

        ProgressRingDrawable ring = new ProgressRingDrawable(color, view.getResources().getDisplayMetrics().density);
        ring.setBounds(0, 0, view.getWidth(), view.getHeight());
        overlay = ring;
        view.getOverlay().add(ring);

        ValueAnimator current = ValueAnimator.ofFloat(0f, 1f);
        animator = current;
        current.setDuration(220L);
        current.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            // Scale dips from 1 to 0.91 at the midpoint, where sin(0.5·π) is 1, and returns to 1
            // at the end.
            float pulse = 1f - 0.09f * (float) Math.sin(value * Math.PI);
            view.setScaleX(pulse);
            view.setScaleY(pulse);
            // The arc's start angle rotates by 240 degrees over the 220 ms run.
            ProgressRingDrawable.setSweep(ring, value * 240f);
            ring.invalidateSelf();
        });
        current.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // cancel() also triggers onAnimationEnd; cancelAnimation clears animator before
                // cancelling, so a cancelled or replaced animator returns here without touching
                // newer state.
                if (getAnimator(ViewFeedbackAnimator.this) != current) return;
                // Attachment is read before reset, so the callback is skipped for a view removed
                // mid-animation.
                boolean completed = view.isAttachedToWindow();
                resetState(ViewFeedbackAnimator.this);
                if (completed) {
                    view.setVisibility(View.INVISIBLE);
                    onComplete.run();
                }
            }
        });
        current.start();
    }

    public void startBounce(View view, boolean toRight) {
        if (running || view == null) return;
        cancelAnimation();
        target = view;
        // Pivoting on the right or left edge makes the horizontal squash pull toward that side; at
        // progress 0.5 the view is 0.87 wide and 1.06 tall.
        view.setPivotX(toRight ? view.getWidth() : 0f);
        view.setPivotY(view.getHeight() / 2f);
        ValueAnimator current = ValueAnimator.ofFloat(0f, 1f);
        animator = current;
        current.setDuration(300L);
        current.setInterpolator(new DecelerateInterpolator());
        current.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            float scale = (float) Math.sin(progress * Math.PI);
            view.setScaleX(1f - 0.13f * scale);
            view.setScaleY(1f + 0.06f * scale);
        });
        current.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (getAnimator(ViewFeedbackAnimator.this) == current) resetState(ViewFeedbackAnimator.this);
            }
        });
        current.start();
    }

    public void cancelAnimation() {
        // The field is cleared before cancel so the end listener sees a mismatch and leaves reset
        // to this method.
        ValueAnimator current = animator;
        animator = null;
        if (current != null) current.cancel();
        reset();
    }

    public boolean isRunning() {
        return running;
    }

    public static ValueAnimator getAnimator(ViewFeedbackAnimator owner) {
        return owner.animator;
    }

    public static void resetState(ViewFeedbackAnimator owner) {
        owner.reset();
    }

    /**
     * Pivot and visibility are not restored, so a view hidden by a finished pulse stays invisible.
     */
    public final void reset() {
        if (target != null) {
            if (overlay != null) target.getOverlay().remove(overlay);
            target.setScaleX(1f);
            target.setScaleY(1f);
            target.setTranslationX(0f);
        }
        animator = null;
        target = null;
        overlay = null;
        running = false;
    }

    public static final class ProgressRingDrawable extends Drawable {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF bounds = new RectF();
        public final float inset;
        public float sweep;

        public ProgressRingDrawable(int color, float density) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            inset = 3f * density;
        }

        public static void setSweep(ProgressRingDrawable drawable, float value) {
            drawable.sweep = value;
        }

        @Override
        public void draw(Canvas canvas) {
            // The ring is a circle inset from the largest centered square; at density 2 on a 48×48
            // view the oval spans 6 to 42 with a 4 px stroke.
            float size = Math.min(getBounds().width(), getBounds().height());
            float left = getBounds().centerX() - size / 2f + inset;
            float top = getBounds().centerY() - size / 2f + inset;
            bounds.set(left, top, left + size - 2f * inset, top + size - 2f * inset);
            paint.setAlpha(45);
            canvas.drawOval(bounds, paint);
            // A faint full circle is drawn first, then a 95-degree arc that starts at the top, at
            // -90 degrees, when sweep is 0.
            paint.setAlpha(230);
            canvas.drawArc(bounds, sweep - 90f, 95f, false, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
