/*
 * Binds FormState options as icon tiles inside a round mask, plus header rows for entries with no
 * id. Layout depends on three modes: expanded gives a horizontal row with larger text, gridMode
 * drops selection and uses a 32dp icon, fixedWidth pins tiles at 72dp. configure sets expanded,
 * the selected id, its accent color and per-id description labels; setFixedWidth also switches on
 * gridMode. Neither notifies the adapter, so changes show only on the next bind. Clicks on an
 * option go to the required OptionClickListener.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garmevan.mutongji.R;

import java.util.Collections;
import java.util.Map;

import androidx.annotation.NonNull;

import ledger.FormState;

import app.util.ThemeColors;

import com.chad.library.adapter.base.BaseQuickAdapter;

public class SelectableAdapter extends BaseQuickAdapter<FormState, BaseViewHolder> {

    public final OptionClickListener clickListener;
    public boolean expanded;
    public boolean gridMode;
    public boolean fixedWidth;
    public int selectedId;
    public int selectedColor;
    public Map<Integer, String> labels = Collections.emptyMap();

    public SelectableAdapter(OptionClickListener clickListener) {
        super(R.layout.H);
        this.clickListener = clickListener;
    }

    @Override
    public void convert(@NonNull BaseViewHolder holder, FormState item) {
        // Applied on every bind, as recycled views keep their widths.
        if (fixedWidth) {
            holder.itemView.getLayoutParams().width = dp(72);
        }

        LinearLayout mainLayout = holder.getView(R.id.J5);
        TextView label = holder.getView(R.id.b6);

        // 标题项
        if (item.id == null) {
            label.setText(item.name);
            label.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
            return;
        }

        // Must be reset here because a recycled view may last have been a header row that hid it.
        mainLayout.setVisibility(View.VISIBLE);

        // 类目描述
        String text = labels.get(item.id);
        // Options with no entry in labels hide the description line; the empty map set by default
        // hides every one.
        label.setVisibility(text != null ? View.VISIBLE : View.GONE);
        label.setText(text);

        mainLayout.setOrientation(expanded ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mainLayout.setGravity(expanded ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.CENTER);
        mainLayout.setPadding(dp(expanded ? 12 : 2), 0, dp(expanded ? 30 : 2), 0);
        // Minimum height is 64dp in grid or expanded mode, 72dp in the compact list.
        mainLayout.setMinimumHeight(dp(gridMode || expanded ? 64 : 72));
        // Only the expanded list mode gets a themed background; every other mode resets it to
        // transparent.
        if (expanded && !gridMode) {
            ThemeColors.setThemeBackground(mainLayout, R.color.z);
        } else {
            mainLayout.setTag(R.id.j6, null);
            mainLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        // Grid mode never shows a selection, even when the id matches selectedId.
        final boolean selected = !gridMode && item.id == selectedId;
        mainLayout.setSelected(selected);

        mainLayout.setOnClickListener(view -> onItemClicked(item, view));

        TextView text1 = holder.getView(R.id.i6);
        text1.setText(item.name);
        text1.setTextSize(expanded ? 14 : 12);
        text1.setTypeface(selected ? Typeface.create("sans-serif-medium", Typeface.NORMAL)
                : Typeface.DEFAULT);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) text1.getLayoutParams();
        lp.setMarginStart(dp(expanded ? 8 : 0));
        lp.topMargin = dp(expanded ? 0 : 4);
        text1.setLayoutParams(lp);
        // selected is captured for this binding, so the theme refresh recolors text with the state
        // from the last bind.
        ThemeColors.registerThemeRefresh(text1, () -> applyTextColor(text1, selected));

        // 选中圈
        FrameLayout mask = holder.getView(R.id.N5);
        GradientDrawable gd = new GradientDrawable();

        if (gridMode) {
            // Width and height are only assigned in grid mode, so other modes keep the size from
            // the layout.
            mask.getLayoutParams().width = mask.getLayoutParams().height = dp(32);
        }

        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(Color.WHITE);
        mask.setBackground(gd);
        mask.setClipToOutline(true);

        GradientDrawable fg = new GradientDrawable();
        fg.setShape(GradientDrawable.OVAL);
        fg.setColor(Color.TRANSPARENT);
        if (selected) {
            // The 2dp ring in the accent color is drawn as the foreground so it sits over the icon
            // clipped inside the white oval.
            fg.setStroke(dp(2), selectedColor);
        }
        mask.setForeground(fg);

        // “新增”标识
        View flag = holder.getView(R.id.M5);
        // Comparing from the constant side keeps a null kind from throwing; it counts as not an
        // add entry.
        boolean add = Integer.valueOf(1).equals(item.kind);
        flag.setVisibility(add ? View.VISIBLE : View.GONE);

        // 图标
        ImageUtils.loadItemImage(holder.getView(R.id.u5), item);
    }

    /**
     * Rounds dp times density to pixels, e.g. 72dp at density 2.75 gives 198px.
     */
    public final int dp(int dp) {
        float d = getContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * d);
    }

    private void onItemClicked(FormState item, View view) {
        clickListener.onItemClick(item);
    }

    private void applyTextColor(TextView label, boolean selected) {
        label.setTextColor(selected ? selectedColor : ThemeColors.resolveColor(label, R.color.Q));
    }

    public void setFixedWidth(boolean fixedWidth) {
        // Fixed-width tiles always imply grid mode, even when fixedWidth is false.
        this.gridMode = true;
        this.fixedWidth = fixedWidth;
    }

    public void configure(boolean expanded, int selectedId, int selectedColor, Map<Integer, String> labels) {
        this.expanded = expanded;
        this.selectedId = selectedId;
        this.selectedColor = selectedColor;
        this.labels = labels;
    }

    public interface OptionClickListener {
        void onItemClick(FormState item);
    }
}
