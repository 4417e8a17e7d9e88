/*
 * Draws each child tag as a rounded label tinted by its color: a solid fill when the tag is
 * selected and a faint tint when it is not.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garmevan.mutongji.R;

import accessibility.rule.sync.EltaRioManager;

import com.chad.library.adapter.base.BaseQuickAdapter;

import androidx.annotation.NonNull;

import ledger.Tag;

import app.util.ColorUtils;
import app.util.MiscUtils;
import app.util.ThemeColors;

/**
 * 单个分类下的标签列表：按 Tag 的选中状态切换样式
 */
public class ColorTagAdapter extends BaseQuickAdapter<Tag, BaseViewHolder> {

    public int defaultColor = 0xFFFFA000;

    public ColorTagAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    public void convert(@NonNull BaseViewHolder helper, Tag item) {
        TextView subTextView = helper.getView(R.id.M7);
        subTextView.setText(item.name);
        // Styling happens only in the callback handed to ThemeColors.registerThemeRefresh; convert
        // itself sets just the text.
        ThemeColors.registerThemeRefresh(subTextView, () -> refreshStyle(subTextView, item));
    }

    public final void refreshStyle(TextView textView, Tag item) {
        applyStyle(textView, item);
    }

    public void setDefaultColor(int color) {
        this.defaultColor = color;
    }

    public final void applyStyle(TextView textView, Tag item) {
        Tag rowItem = item;
        // The tag's own color wins. A null color falls back to defaultColor passed through
        // ColorUtils.clampLightness.
        int rawColor = rowItem.color != null ? rowItem.color : ColorUtils.clampLightness(defaultColor);
        if (rowItem.selected) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(rawColor);
            bg.setCornerRadius(MiscUtils.dpToPx(getContext(), 10));
            textView.setBackground(bg);
            // Text color comes from the config's textColorFor applied to the fill color.
            textView.setTextColor(EltaRioManager.getInstance().getConfig().textColorFor(rawColor));
        } else {
            GradientDrawable bg = new GradientDrawable();
            // Keeps the RGB and scales alpha to a tenth, truncated. For 0xFF2196F3, alpha 255
            // times 0.1 is 25.5, which becomes 25 (0x19), giving 0x192196F3.
            int alpha = (int) (Color.alpha(rawColor) * 0.1);
            int bgColor = (alpha << 24) | (rawColor & 0x00FFFFFF);
            bg.setColor(bgColor);
            bg.setCornerRadius(MiscUtils.dpToPx(getContext(), 10));
            textView.setBackground(bg);
            textView.setTextColor(ThemeColors.ensureContrast(textView, rawColor, R.color.R));
        }
    }
}
