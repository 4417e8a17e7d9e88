/*
 * Draws the selection indicator of a segmented control as a rounded pill behind the segments,
 * replacing the base control's per-segment selection colors. Selection events from the base
 * control go to animateToIndex, which moves a fractional index, progress, from the old segment to
 * the new one. dispatchDraw reads progress and interpolates the pill between the two neighbouring
 * segments' bounds before the segments draw on top. A progress of -1 means no position yet;
 * onLayout seeds it from the selected segment, and detaching snaps it to the selected index.
 */
package com.garmevan.mutongji.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;

import com.garmevan.mutongji.R;

import app.util.ThemeColors;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentViewHolder;
import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;

public class BookkeepingSegmentedControl extends SegmentedControl<String> {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Rect fromRect = new Rect();
    public final Rect toRect = new Rect();
    public final RectF indicatorRect = new RectF();
    public ValueAnimator animator;
    /**
     * Fractional segment index where the pill currently sits; while it is negative, the next
     * selection jumps instead of animating.
     */
    public float progress = -1f;
    public int selectedIndex = -1;
    public boolean compactCorners;

    public BookkeepingSegmentedControl(Context context) {
        this(context, null);
    }

    public BookkeepingSegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Software layer so the indicator's shadow layer is rendered
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // The base control's selection colors and animation are neutralised so only the custom
        // pill shows which segment is selected.
        setSelectedBackgroundColor(Color.TRANSPARENT);
        setUnSelectedBackgroundColor(Color.TRANSPARENT);
        setFocusedBackgroundColor(Color.TRANSPARENT);
        setSelectionAnimationDuration(0);
        addOnSegmentSelectListener(this::onSelectionChanged);
    }

    public final void onSelectionChanged(SegmentViewHolder<String> section, boolean selected, boolean byUser) {
        if (selected) {
            animateToIndex(section.getAbsolutePosition());
        }
    }

    public final void onSectionSelectionUpdate(SegmentViewHolder<String> section) {
        if (section.isSelected()) {
            animateToIndex(section.getAbsolutePosition());
        }
    }

    public final void animateToIndex(int index) {
        // Both the select listener and the layout pass can report the same selection, so a
        // repeated index is ignored rather than restarting the animation.
        if (selectedIndex == index) {
            return;
        }
        selectedIndex = index;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // The pill jumps straight to the target when it has no start position, cannot animate yet,
        // or system animations are disabled.
        if (progress < 0 || !isAttachedToWindow() || !isLaidOut()
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !ValueAnimator.areAnimatorsEnabled())
        ) {
            progress = index;
            invalidate();
            return;
        }

        // Starting from the current progress means a cancelled animation continues from where the
        // pill visibly is. For example, going from 0.6 to 2 runs smoothly instead of restarting at
        // 0.
        animator = ValueAnimator.ofFloat(progress, index);
        animator.setDuration(220);
        animator.setInterpolator(new PathInterpolator(0.2f, 0.8f, 0.2f, 1f));
        animator.addUpdateListener(this::updateProgress);
        animator.start();
    }

    public final void updateProgress(ValueAnimator valueAnimator) {
        progress = (float) valueAnimator.getAnimatedValue();
        invalidate();
    }

    public final boolean getSectionRect(int index, final Rect rect) {
        final SegmentViewHolder<String> section = findSegmentByAbsolutePosition(index);
        if (section == null) {
            return false;
        }
        final View view = section.getSectionView();
        // A zero-size section counts as not yet laid out, so dispatchDraw skips the pill instead
        // of drawing an empty rectangle.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        rect.set(0, 0, view.getWidth(), view.getHeight());
        // The section's bounds are converted into this control's coordinates, which is the space
        // the canvas draws in.
        offsetDescendantRectToMyCoords(view, rect);
        return true;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // With progress 1.25, floor gives segment 1 and ceil gives segment 2, and the fraction is
        // 0.25. The pill's left edge is then left1 + 0.25 × (left2 − left1). At a whole-number
        // progress, both rects come from the same section.
        if (progress >= 0 && getSectionRect((int) Math.floor(progress), fromRect)
            && getSectionRect((int) Math.ceil(progress), toRect)) {

            // Interpolate the indicator between the two neighbouring sections
            final float fraction = progress - (float) Math.floor(progress);
            indicatorRect.set(
                fromRect.left + (toRect.left - fromRect.left) * fraction,
                fromRect.top + (toRect.top - fromRect.top) * fraction,
                fromRect.right + (toRect.right - fromRect.right) * fraction,
                fromRect.bottom + (toRect.bottom - fromRect.bottom) * fraction
            );

            final float density = getResources().getDisplayMetrics().density;
            final boolean isDarkMode = ThemeColors.isDarkMode(getContext());
            paint.setColor(ThemeColors.resolveColor(this, R.color.V));
            paint.setShadowLayer(2f * density, 0, 1f * density,
                isDarkMode ? 0x26000000 : 0x16000000);

            // Half the height gives fully rounded ends; compact mode uses a fixed 6dp radius.
            final float radius = compactCorners ?
                6f * density : indicatorRect.height() / 2f;
            canvas.drawRoundRect(indicatorRect, radius, radius, paint);
            paint.clearShadowLayer();
        }
        // The pill is drawn before the children so the segment labels appear above it.
        super.dispatchDraw(canvas);
    }

    @Override
    public void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // The pill comes to rest at the selected index, so reattaching draws it in place. If
        // nothing was selected, progress goes back to -1 and the next layout seeds it again.
        progress = selectedIndex;
        super.onDetachedFromWindow();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Let every section view and its container fill the control's height
        forEachSegment(section -> {
            final View view = section.getSectionView();
            final View parent = (View) view.getParent();
            ViewGroup.LayoutParams lp = parent.getLayoutParams();
            if (lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                parent.setLayoutParams(lp);
            }
            lp = view.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(lp);
        });
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Until a position exists, each segment is checked and the selected one calls
        // animateToIndex. Because progress is still negative, that call jumps rather than
        // animates.
        if (progress < 0) {
            forEachSegment(this::onSectionSelectionUpdate);
        }
    }

    public void setCompactCorners(boolean compactCorners) {
        this.compactCorners = compactCorners;
        // The background's corner radius follows the pill's: 6dp when compact, 17dp otherwise.
        // mutate keeps the change from reaching other views that share the same drawable state.
        if (getBackground() instanceof GradientDrawable) {
            final float density = getResources().getDisplayMetrics().density;
            ((GradientDrawable) getBackground().mutate())
                .setCornerRadius((compactCorners ? 6 : 17) * density);
        }
        invalidate();
    }
}
