/*
 * Shows bill categories as a wrapping grid of icon tiles in a bottom sheet and reports the
 * category the user picks. Once inflated, loadCategories reads the types for the current income
 * value and narrows them by the book's type list or sync state. It arranges them with
 * BillType.arrangeTree and posts the result to setCategories, which rebuilds the grid. A tile with
 * children opens a panel of them after its row, while leaves, children and a re-tapped open parent
 * go to selectionListener.
 */
package app.ui2;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.garmevan.mutongji.R;
import com.garmevan.mutongji.views.CategoryIconView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import accessibility.rule.sync.EltaRioManager;

import app.db.BillDatabase;

import ledger.BillBook;
import ledger.BillType;

import app.util.TaskRunner;
import app.util.ThemeColors;

import app.util.ListStreams;

public class CategoryPicker extends BottomSheetView {
    public final List<BillType> categories = new ArrayList<>();
    public FlexboxLayout categoryLayout;
    public CategorySelectedListener selectionListener;

    public int containerWidth = 0;
    public int columns = 0;
    public int income;
    public BillBook ledger;

    public CategoryPicker(Context context) {
        super(context, R.layout.l);
        containerWidth = getResources().getDisplayMetrics().widthPixels;
        // Integer division drops leftover pixels: a width of 1080 with dp(70) at 210 gives 5
        // columns, and each tile is then 1080 / 5 = 216 wide.
        columns = containerWidth / dp(70);
    }

    @Override public void onInflated() {
        // Loading is queued through TaskRunner, and ledger and income are read only when the task
        // runs, so setBook and setIncome must come before that.
        TaskRunner.submitCached(this::loadCategories);
    }

    @Override public void bindContent(View root) {
        categoryLayout = findViewById(R.id.r5);
    }

    public void setBook(BillBook book) {
        this.ledger = book;
    }

    public void setCategories(List<BillType> types) {
        categories.clear();
        categories.addAll(types);
        // An empty list shows emptyView and leaves the old tiles in place. Otherwise every child,
        // any open panel included, is discarded and tiles are added in list order, so child
        // positions equal list indices.
        boolean empty = categories.isEmpty();
        if (empty) {
            contentView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            categoryLayout.removeAllViews();
            for (int i = 0; i < categories.size(); i++) {
                BillType data = categories.get(i);
                View child = createCategoryView(i, data);
                int index = i;
                child.setOnClickListener(v -> {
                    onItemClick(index, data, v);
                });
                categoryLayout.addView(child);
            }
        }
    }

    public final View createCategoryView(int index, BillType data) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.A, null);
        TextView textView = layout.findViewById(R.id.i6);
        textView.setText(data.getDisplayName());
        CategoryIconView iconView = layout.findViewById(R.id.u5);
        iconView.setIconStyle(EltaRioManager.getInstance().getConfig().iconStyle);
        iconView.setCategory(data);
        List<BillType> children = data.children;
        if (children != null && !children.isEmpty()) {
            View indicatorView = layout.findViewById(R.id.h6);
            indicatorView.setVisibility(View.VISIBLE);
        }
        int itemWidth = containerWidth / columns;
        layout.setLayoutParams(new LinearLayout.LayoutParams(itemWidth,
                Math.max(dp(84), itemWidth)));
        ThemeColors.applyPopupTheme(layout);
        return layout;
    }

    /**
     * Builds the panel for an expanded parent, with one tile per child. Its tag, the parent's
     * index, is how toggleExpansion tells it apart from ordinary tiles, which have no tag.
     * data.children must be non-null, which toggleExpansion checks before calling.
     */
    public final View createGroupView(int index, BillType data) {
        FlexboxLayout layout = new FlexboxLayout(getContext());
        layout.setFlexWrap(FlexWrap.WRAP);
        layout.setTag(index);

        FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.MATCH_PARENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
        int margin = dp(8);
        layoutParams.setMargins(margin, 0, margin, 0);
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(ThemeColors.resolveColor(this, R.color.F));
        backgroundDrawable.setCornerRadius(dp(16));
        layout.setBackground(backgroundDrawable);
        ThemeColors.setThemeBackground(layout, R.color.F);
        layout.setLayoutParams(layoutParams);
        layout.setPadding(margin, margin, margin, margin);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (BillType child : data.children) {
            LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.z, layout, false);
            TextView textView = itemLayout.findViewById(R.id.i6);
            textView.setText(child.getDisplayName());
            CategoryIconView iconView = itemLayout.findViewById(R.id.u5);
            iconView.setIconStyle(EltaRioManager.getInstance().getConfig().iconStyle);
            iconView.setCategory(child);
            // Four margins cover the panel's outer margin and its padding on both sides, each
            // dp(8), so children keep the outer grid's column count.
            int itemWidth = (containerWidth - margin * 4) / columns;
            itemLayout.setLayoutParams(new LinearLayout.LayoutParams(itemWidth,
                    Math.max(dp(84), itemWidth)));
            itemLayout.setOnClickListener(v -> onCategoryClick(child, v));
            layout.addView(itemLayout);
        }
        ThemeColors.applyPopupTheme(layout);
        return layout;
    }

    public final void onCategoryClick(BillType type, View v) {
        if (selectionListener != null) {
            selectionListener.onCategorySelected(type);
        }
    }

    public final void onItemClick(int index, BillType data, View v) {
        toggleExpansion(index, data);
    }

    /**
     * Removes the first tagged child, which is the open panel if there is one. If it was this
     * index's panel, the tap closes it and selects the category. Otherwise a parent with children
     * gets a new panel and no selection, and a leaf is selected. So a parent tapped twice first
     * opens, then closes and is reported.
     */
    public final void toggleExpansion(int index, BillType data) {
        boolean expanded = false;
        for (int i = 0; i < categoryLayout.getChildCount(); i++) {
            View child = categoryLayout.getChildAt(i);
            if (child.getTag() == null) {
                continue;
            } else {
                categoryLayout.removeViewAt(i);
                if ((int) child.getTag() == index) {
                    expanded = true;
                }
            }
            break;
        }
        if (!expanded && data.children != null && !data.children.isEmpty()) {
            // Places the panel after the last tile of the tapped row, clamped to the grid's end.
            // With 5 columns and index 7 the row ends at 9, so 12 tiles put it at 10, while 8
            // tiles clamp to 7 and put it at 8.
            int lastIndexInRow = Math.min(((index / columns) + 1) * columns - 1,
                    categoryLayout.getChildCount() - 1);
            View groupView = createGroupView(index, data);
            categoryLayout.addView(groupView, lastIndexInRow + 1);
            return;
        }
        if (selectionListener != null) {
            selectionListener.onCategorySelected(data);
        }
    }

    public void setOnCategorySelected(CategorySelectedListener listener) {
        this.selectionListener = listener;
    }

    public void setIncome(int income) {
        this.income = income;
    }

    public final void showCategories(List<BillType> types) {
        setCategories(types);
    }

    /**
     * Any exception is swallowed and the grid stays as it was, including the one Collectors.toMap
     * throws when two types share a tid.
     */
    public final void loadCategories() {
        try {
            List<BillType> allTypes = BillDatabase.getInstance().listBillTypes(income);
            Map<Integer, BillType> typeMap = ListStreams.stream(allTypes)
                    .collect(Collectors.toMap((type) -> type.tid, (type) -> type));
            List<BillType> groups = new ArrayList<>();
            // ledger.types is read as a comma-separated tid list. Order is kept, and tokens that
            // fail to parse or match no loaded type drop out, so "3,x,9" with no type 9 yields
            // only type 3.
            if (ledger != null && ledger.types != null && !ledger.types.isEmpty()) {
                groups = Arrays.stream(ledger.types.split(","))
                        .map((t) -> {
                            try {
                                return Integer.parseInt(t);
                            } catch (NumberFormatException e) {
                                return null;
                            }
                        })
                        .map(typeMap::get)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                // Only a book without a sync id falls back to all types for which hasNoSTid holds;
                // a synced book gets an empty grid.
                if (groups.isEmpty() && !ledger.hasSyncId()) {
                    groups = ListStreams.stream(allTypes)
                            .filter(BillType::hasNoSTid)
                            .collect(Collectors.toList());
                }
            } else if (ledger == null || !ledger.hasSyncId()) {
                groups = ListStreams.stream(allTypes)
                        .filter(BillType::hasNoSTid)
                        .collect(Collectors.toList());
            }
            List<BillType> tree = BillType.arrangeTree(groups);
            TaskRunner.postToMain(() -> showCategories(tree));
        } catch (Exception ignored) {
        }
    }

    public interface CategorySelectedListener {
        void onCategorySelected(BillType category);
    }
}
