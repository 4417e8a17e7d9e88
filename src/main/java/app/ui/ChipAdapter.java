/*
 * Binds SelectorItem entries as pill-shaped chips whose look follows selection state, a
 * configurable height and an accent color. convert sets text, icon, selection, height and press
 * animation, then registers applyStyle as a theme refresh callback so backgrounds and text colors
 * are rebuilt from theme colors. The accent is colorOverride when set, else defaultColor.
 * setHeightAndColor clamps and stores the size and color and reports whether anything changed,
 * leaving any refresh to the caller.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garmevan.mutongji.R;

import androidx.core.graphics.ColorUtils;

import androidx.core.widget.TextViewCompat;

import java.util.Objects;

import androidx.annotation.NonNull;

import app.ledger.SelectorItem;

import app.util.ThemeColors;

import com.chad.library.adapter.base.BaseQuickAdapter;

public class ChipAdapter extends BaseQuickAdapter<SelectorItem, BaseViewHolder> {

    public int defaultColor = 0xFFFFA000;
    public int heightDp = 30;
    public Integer colorOverride = null;

    public ChipAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    public void convert(@NonNull BaseViewHolder holder, SelectorItem item) {
        TextView tv = holder.getView(R.id.Q7);
        // Stops a press animation left over from the chip's previous binding before its scale is
        // reset below.
        tv.animate().cancel();

        tv.setText(item.getLabel());
        // Type 1 marks the add entry; its tag, when a String, becomes the accessibility text
        // instead of the label.
        boolean isAdd = item.getType() == 1;
        tv.setContentDescription(isAdd && item.getTag() instanceof String
                ? (String) item.getTag()
                : item.getLabel());

        // 仅新增项显示加号图标
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(isAdd ? R.drawable.x0 : 0, 0, 0, 0);
        // Spacing between the icon and the text is 6dp, e.g. 17px at density 2.75 (16.5 rounded).
        tv.setCompoundDrawablePadding(Math.round(tv.getResources().getDisplayMetrics().density * 6f));

        // 选中态
        tv.setSelected(item.isChecked());

        // —— 清理上一次可能的“短暂放大”残留
        tv.setScaleX(1f);
        tv.setScaleY(1f);

        // 高度
        ViewGroup.LayoutParams lp = tv.getLayoutParams();
        // heightDp converted to pixels: 30dp at density 2.75 gives 82.5, rounded to 83; layout
        // params are reassigned only when the value differs.
        int px = Math.round(heightDp * tv.getResources().getDisplayMetrics().density);
        if (lp.height != px) {
            lp.height = px;
            tv.setLayoutParams(lp);
        }

        // 按压时缩放反馈
        tv.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                v.animate().scaleX(0.97f).scaleY(0.97f).setDuration(80).start();
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                    || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
            }
            // Returning false leaves the touch unconsumed, so the normal click handling still runs
            // after the scale feedback.
            return false;
        });

        ThemeColors.registerThemeRefresh(tv, () -> applyStyle(tv));
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public final void applyStyle(TextView tv) {
        int c = colorOverride != null ? colorOverride : defaultColor;

        boolean dark = ThemeColors.isDarkMode(tv.getContext());
        int chipBg = ThemeColors.resolveColor(tv, R.color.R);
        int chipStroke = ThemeColors.resolveColor(tv, R.color.I);

        float d = tv.getResources().getDisplayMetrics().density;
        // Stroke is at least one pixel, so it stays visible on low-density screens where 1dp
        // rounds to 0.
        int stroke = Math.max(1, Math.round(1f * d));
        // The selected fill is the chip background tinted toward the accent: 14% in dark mode, 8%
        // otherwise.
        int activeBg = ColorUtils.blendARGB(chipBg, c, dark ? 0.14f : 0.08f);

        StateListDrawable sld = new StateListDrawable();

        GradientDrawable activeBg2 = new GradientDrawable();
        activeBg2.setColor(activeBg);
        float cornerPx = 10f * d;
        activeBg2.setStroke(stroke, c);
        activeBg2.setCornerRadius(cornerPx);
        // The selected state is added before the empty state set, which matches every state; the
        // opposite order would never show the selected look.
        sld.addState(new int[]{android.R.attr.state_selected}, activeBg2);

        GradientDrawable normalBg = new GradientDrawable();
        normalBg.setColor(chipBg);
        normalBg.setStroke(stroke, chipStroke);
        normalBg.setCornerRadius(cornerPx);
        sld.addState(new int[]{}, normalBg);

        GradientDrawable mask = new GradientDrawable();
        // The mask only bounds the ripple to the rounded shape; its color matters only for being
        // opaque.
        mask.setColor(0xFFFFFFFF);
        mask.setCornerRadius(cornerPx);

        int rippleNormal = ThemeColors.resolveColor(tv, R.color.Q);

        // Alpha 24 of 255, about 9% opacity, keeps the press ripple faint.
        int rippleAlpha = 24;
        RippleDrawable ripple = new RippleDrawable(
                android.content.res.ColorStateList.valueOf(ColorUtils.setAlphaComponent(rippleNormal, rippleAlpha)),
                sld,
                mask
        );
        tv.setBackground(ripple);

        // The weight is taken from isSelected when applyStyle runs, so it is correct only if
        // selection was set first, as convert does.
        tv.setTypeface(Typeface.create(tv.isSelected() ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));

        ColorStateList tsl = new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{
                        ThemeColors.resolveColor(tv, R.color.K),
                        ThemeColors.resolveColor(tv, R.color.J)
                }
        );
        tv.setTextColor(tsl);

        // The add icon is tinted with the same state list as the text, so it changes color with
        // selection.
        TextViewCompat.setCompoundDrawableTintList(tv, tsl);
    }

    public boolean setHeightAndColor(int h, Integer color) {
        // Height is clamped to 20–48dp, e.g. 60 becomes 48 and 10 becomes 20; a null color clears
        // the override and falls back to defaultColor.
        int hNew = Math.max(20, Math.min(48, h));
        boolean changed = (this.heightDp != hNew) || !Objects.equals(this.colorOverride, color);
        this.heightDp = hNew;
        this.colorOverride = color;
        return changed;
    }

    public void setDefaultColor(int c) {
        this.defaultColor = c;
    }
}
