/*
 * Shows pickable entries in a RecyclerView in two layouts: a collapsed cell with the icon above
 * the name, or an expanded row with the icon beside the text, grouped under letter headers. Each
 * ListItem works out its sort key and section letter once, from a pinyin conversion. Binding reads
 * the adapter's public fields (mode, expanded, selectedId, colours, itemHeight), so callers set
 * these before setItems or a notify call. Clicks pass the item's itemId to the IntConsumer.
 * measureContentHeight estimates the expanded height from the same paddings and icon sizes that
 * binding uses.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.icu.text.BreakIterator;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garmevan.mutongji.R;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import accessibility.rule.sync.EltaRioManager;

import androidx.annotation.NonNull;

import app.ui.ImageUtils;

import app.ui2.PickerView.PickerType;

import app.util.ThemeColors;

public final class ItemListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    public final static class ListItem {
        public final int itemId; // 0 marks the unknown entry
        public final int value;
        public final String name;
        public final String imageUrl;
        public final String sortKey;
        public final String sectionLetter;

        /**
         * A null name becomes an empty string, and pinyin must be non-null because it is always
         * called. A key starting "beijing" gives section "B", one starting "3d" gives "#", and an
         * empty key also gives "#".
         */
        public ListItem(int id, int value, String name, String imageUrl, PinyinDictionary pinyin) {
            this.itemId = id;
            this.value = value;
            this.name = name != null ? name : "";
            this.imageUrl = imageUrl;
            String pinyinText = pinyin.toPinyin(this.name);
            this.sortKey = pinyinText;
            char first = pinyinText.isEmpty() ? '#' : pinyinText.charAt(0);
            this.sectionLetter = first >= 'a' && first <= 'z' ? String.valueOf(Character.toUpperCase(first)) : "#";
        }

        /**
         * A negative categoryFilter turns the category check off. The name is lowercased with
         * Locale.ROOT but the query is used as given, and a null query throws.
         */
        public boolean matches(int categoryFilter, String query) {
            if (categoryFilter >= 0 && value != categoryFilter) return false;
            return query.isEmpty() || name.toLowerCase(Locale.ROOT).contains(query) || sortKey.contains(query);
        }
    }

    /**
     * Starts empty, so getItemCount is 0 until setItems is called.
     */
    public List<ListItem> items = Collections.emptyList();
    /**
     * Null means no selection. It is unboxed only after the null check in onBindViewHolder.
     */
    public Integer selectedId;
    public boolean expanded;
    public PickerView.PickerType mode;

    public final Context context;
    public final IntConsumer onItemSelected;

    public int selectedTextColor;
    public int iconTint;
    public int itemHeight; // Row height in collapsed mode

    public ItemListAdapter(Context context, IntConsumer onItemSelected) {
        this.context = context;
        this.onItemSelected = onItemSelected;
    }

    private int dp(int value) {
        // Rounds dp to pixels, for example dp(8) at density 2.75 gives 22.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    // Row background: filled when expanded, merchant groups get rounded ends
    public final void applyBackground(LinearLayout row, boolean isMerchant, boolean isFirst, boolean isLast) {
        var bg = new GradientDrawable();
        var rowColor = expanded ? ThemeColors.resolveColor(row, R.color.z) : Color.TRANSPARENT;
        bg.setColor(rowColor);
        if (isMerchant && expanded) {
            // Within a section run, the first row rounds its top corners and the last row its
            // bottom corners. A run of one row rounds all four.
            float topR = isFirst ? dp(8) : 0;
            float bottomR = isLast ? dp(8) : 0;
            // The radii come in x,y pairs in the order top-left, top-right, bottom-right,
            // bottom-left.
            bg.setCornerRadii(new float[]{topR, topR, topR, topR, bottomR, bottomR, bottomR, bottomR});
        }
        row.setBackground(bg);
    }

    public final void onItemClick(ListItem item, View view) {
        onItemSelected.accept(item.itemId);
    }

    // Update text color based on selection
    public final void updateTextColor(TextView textView, boolean selected) {
        textView.setTextColor(selected ? selectedTextColor : ThemeColors.resolveColor(textView, R.color.Q));
    }

    // Estimates the list height, stopping once it reaches the available height
    public int measureContentHeight(int parentWidth, int available, int collapsedHeight, int stride) {
        boolean isMerchant = mode == PickerType.MERCHANT;
        // The base is the collapsed area plus spacing: for merchants, 1dp per gap between items (5
        // items give 4dp); for other modes, a flat 8dp.
        int h = stride * collapsedHeight + (isMerchant ? Math.max(0, items.size() - 1) * dp(1) : dp(8));
        var paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14.0f, context.getResources().getDisplayMetrics()));
        int textWidth = Math.max(1, parentWidth - dp(isMerchant ? 108 : 72));
        int singleLine = (int) Math.ceil(paint.descent() - paint.ascent());
        for (var item : items) {
            // Stops measuring once the estimate reaches the available height, so the result can
            // pass it by at most one row.
            if (h >= available) break;
            // Merchant names are counted as one line, matching their single-line binding. Other
            // names are laid out only when they are wider than the text width or contain a
            // newline.
            int textHeight = !isMerchant && (paint.measureText(item.name) > textWidth || item.name.indexOf('\n') >= 0)
                    ? StaticLayout.Builder.obtain(item.name, 0, item.name.length(), paint, textWidth)
                    .setIncludePad(false).setAlignment(Layout.Alignment.ALIGN_NORMAL).build().getHeight()
                    : singleLine;
            // 24dp is the 12dp top and bottom padding of an expanded row, and the row is as tall
            // as the larger of the icon and the text.
            h += dp(24) + Math.max(dp(isMerchant ? 36 : 40), textHeight);
        }
        return h;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        var view = LayoutInflater.from(context).inflate(R.layout.r, parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        var item = items.get(position);
        boolean isPayer = mode == PickerType.PAYER;
        boolean isMerchant = mode == PickerType.MERCHANT;
        // In payer mode the unknown entry (id 0) is never shown as selected.
        boolean selected = (selectedId != null && selectedId == item.itemId) && (!isPayer || item.itemId != 0);
        // Selection gets the ring and medium weight in collapsed mode, and in payer mode in either
        // layout.
        boolean emphasizeSelection = selected && (!expanded || isPayer);

        String sectionLabel = getSectionLabel(position);
        // A group is a run of neighbouring rows with equal section labels; the first and last rows
        // of each run decide the header and the rounded corners.
        boolean isFirst = position == 0 || !sectionLabel.equals(getSectionLabel(position - 1));
        boolean isLast = position + 1 == getItemCount() || !sectionLabel.equals(getSectionLabel(position + 1));

        TextView header = holder.getView(R.id.b6);
        header.setText(sectionLabel);
        header.setPadding(dp(12), dp(8), dp(12), dp(8));
        // The header appears only when expanded, on the first row of a run, and when the label is
        // non-empty.
        header.setVisibility(expanded && isFirst && !sectionLabel.isEmpty() ? View.VISIBLE : View.GONE);

        LinearLayout row = holder.getView(R.id.J5);
        row.setOrientation(expanded ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        row.setGravity(expanded ? Gravity.CENTER_VERTICAL : Gravity.CENTER | Gravity.TOP);
        int rp = expanded ? dp(12) : 0;
        row.setPadding(rp, rp, rp, rp);

        // Collapsed rows use a fixed height
        var rowLp = row.getLayoutParams();
        rowLp.height = expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : itemHeight;

        // The lambda captures this row's flags, so a theme refresh redraws the same grouping.
        ThemeColors.registerThemeRefresh(row, () -> applyBackground(row, isMerchant, isFirst, isLast));

        row.setSelected(selected);
        row.setOnClickListener(v -> onItemClick(item, v));

        TextView name = holder.getView(R.id.i6);
        name.setText(item.name);
        name.setGravity(expanded ? Gravity.START : Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Expanded non-merchant rows get unlimited lines, expanded merchant rows 1, collapsed
        // payer cells 1, and other collapsed cells 2.
        name.setMaxLines(expanded && !isMerchant ? Integer.MAX_VALUE : (isPayer || expanded ? 1 : 2));
        name.setTextSize(isPayer && !expanded ? 12 : 14);
        name.setTypeface(emphasizeSelection ? Typeface.create("sans-serif-medium", Typeface.NORMAL) : Typeface.DEFAULT);

        // Expanded rows: text fills the remaining width beside the icon
        var nameLp = new LinearLayout.LayoutParams(
                expanded ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                expanded ? 1 : 0
        );
        nameLp.setMarginStart(expanded ? dp(8) : 0);
        nameLp.topMargin = expanded ? 0 : dp(4);
        name.setLayoutParams(nameLp);

        ThemeColors.registerThemeRefresh(name, () -> updateTextColor(name, emphasizeSelection));

        int iconSize = expanded && isMerchant ? 36 : 40;
        // The extra 4dp leaves room for the 2dp selection stroke. Expanded non-payer rows never
        // show the ring, so they get no extra space.
        int ringExtra = expanded && !isPayer ? 0 : 4;
        FrameLayout iconContainer = holder.getView(R.id.N5);
        // For example, a collapsed icon gets a 44dp container (40 + 4).
        iconContainer.getLayoutParams().width = iconContainer.getLayoutParams().height = dp(iconSize + ringExtra);

        var iconBg = new GradientDrawable();
        iconBg.setShape(GradientDrawable.OVAL);
        iconBg.setColor(Color.TRANSPARENT);
        if (emphasizeSelection) {
            iconBg.setStroke(dp(2), selectedTextColor);
        }
        iconContainer.setBackground(iconBg);

        ImageView icon = holder.getView(R.id.u5);
        icon.getLayoutParams().width = icon.getLayoutParams().height = dp(iconSize);
        var letterView = (android.widget.TextView) holder.getView(R.id.f5);
        letterView.setLayoutParams(new FrameLayout.LayoutParams(dp(iconSize), dp(iconSize), Gravity.CENTER));
        // The unknown entry always uses the bundled image, whatever its imageUrl.
        String imageUrl = item.itemId == 0 ? "assets/images/unknow.png" : item.imageUrl;
        // A letter avatar is used when there is no image, outside payer mode, and only for a
        // non-empty name.
        boolean isLetter = !isPayer && (imageUrl == null || imageUrl.isEmpty()) && !item.name.isEmpty();
        letterView.setVisibility(isLetter ? View.VISIBLE : View.GONE);
        icon.setVisibility(isLetter ? View.GONE : View.VISIBLE);
        if (isLetter) {
            // Clears any earlier Glide load on this recycled view so a late image cannot appear
            // over the letter.
            Glide.with(icon).clear(icon);
            var colors = EltaRioManager.getInstance().getConfig().directoryColors;
            // floorMod keeps the index non-negative for negative ids; for example, id -3 with 8
            // colours picks index 5. The colours array must not be empty.
            int color = colors[Math.floorMod(item.itemId, colors.length)];
            var circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            letterView.setBackground(circle);
            // Takes the first grapheme cluster, so an emoji or a combined character stays whole.
            // The name is known to be non-empty here.
            var graphemes = BreakIterator.getCharacterInstance();
            graphemes.setText(item.name);
            letterView.setText(item.name.substring(0, graphemes.next()));
            // For example, a 40dp icon gets a 20dp letter.
            letterView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iconSize / 2f);
        } else {
            ImageUtils.loadImage(icon, imageUrl);
        }

        ImageView check = holder.getView(R.id.d5);
        check.setVisibility(expanded && isMerchant && selected ? View.VISIBLE : View.GONE);
        check.setColorFilter(iconTint);

        View divider = holder.getView(R.id.e5);
        // In expanded merchant mode, every row except the last has a divider.
        divider.setVisibility(isMerchant && expanded && position < getItemCount() - 1 ? View.VISIBLE : View.GONE);
        ThemeColors.setThemeBackground(divider, R.color.G);

        ThemeColors.applyPopupTheme(holder.itemView);
    }

    public String getSectionLabel(int position) {
        var item = items.get(position);
        // The payer's unknown entry gets an empty label, which hides its header and sets it apart
        // from the neighbouring letter groups.
        if (mode == PickerType.PAYER && item.itemId == 0) return "";
        return item.sectionLetter;
    }

    public void setItems(List<ListItem> items) {
        // The list is kept by reference, and notifyDataSetChanged rebinds every row.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
