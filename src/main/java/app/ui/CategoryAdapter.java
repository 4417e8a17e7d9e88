/*
 * Shows a list of categories, each row with a title and a flexbox grid of its child tags drawn by
 * a nested ColorTagAdapter. A category's selected flag acts as a collapse switch: tapping the row
 * header flips it and redraws every row. Tapping a child tag reports the change to the
 * CategoryListener and then flips the child's own selected flag. All open, closed and chosen state
 * lives on the Tag objects, so it survives rebinding.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.garmevan.mutongji.R;

import com.chad.library.adapter.base.BaseQuickAdapter;

import androidx.annotation.NonNull;

import ledger.Tag;

public class CategoryAdapter extends BaseQuickAdapter<Tag, BaseViewHolder>{
    /**
     * Handed to each nested adapter as its default color when a row binds, so changing it only
     * affects rows bound afterwards.
     */
    public int tagColor;
    public CategoryListener listener;
    public CategoryAdapter(int layoutResId) {
        super(layoutResId);
    }
    @Override
    public void convert(@NonNull BaseViewHolder helper, Tag category) {
        FrameLayout tagAdapterLayout = helper.getView(R.id.q5);
        ImageView expandButton = helper.getView(R.id.y5);
        RecyclerView recyclerView = helper.getView(R.id.g7);

        TextView textView = helper.getView(R.id.M7);
        textView.setText(category.name);

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this.getContext());
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        recyclerView.setLayoutManager(layoutManager);
        // Every bind creates a new layout manager and child adapter for the row rather than
        // reusing the previous ones.
        ColorTagAdapter adapterSub = new ColorTagAdapter(R.layout.C);
        adapterSub.setDefaultColor(tagColor);
        recyclerView.setAdapter(adapterSub);
        adapterSub.setList(category.children);
        // A selected category is collapsed: selected true hides the child list and false shows it.
        if (category.selected){
            recyclerView.setVisibility(View.GONE);
            expandButton.setImageResource(R.mipmap.b);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            expandButton.setImageResource(R.mipmap.a);
        }
        tagAdapterLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onClick(View v) {
                category.selected = !category.selected;
                // Rebinding all rows is what rebuilds this row's visibility and icon from the
                // flipped flag.
                CategoryAdapter.this.notifyDataSetChanged();
            }
        });
        adapterSub.setOnItemClickListener(((baseQuickAdapter, view, i) ->
                onChildClick(adapterSub, baseQuickAdapter, view, i)));
    }

    public final void onChildClick(ColorTagAdapter adapter, BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int i) {
        Tag category = (Tag) adapter.getData().get(i);
        // The listener sees the state before the flip. A child with selected false triggers
        // onSelected, then becomes true, and item i is redrawn.
        if (category.selected) {
            if (listener != null) {
                listener.onDeselected(category);
            }
        } else {
            if (listener != null) {
                listener.onSelected(category);
            }
        }
        category.selected = !category.selected;
        adapter.notifyItemChanged(i);
    }

    public void setListener(CategoryListener listener) {
        this.listener = listener;
    }

    public void setTagColor(int tagColor) {
        this.tagColor = tagColor;
    }

    public interface CategoryListener {
        void onSelected(Tag item);
        void onDeselected(Tag item);
    }
}
