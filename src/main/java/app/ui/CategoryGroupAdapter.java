/*
 * Binds each AccountGroup to a header row with its own nested list of the group's accounts, shown
 * through a child BillAdapter. Each bind reuses the child adapter already attached to the row's
 * RecyclerView or creates one, pushes the current amount visibility from ExpandCheck and loads the
 * group's children. Tapping a header flips the group's selected flag and rebinds everything. Taps
 * on child rows are forwarded as the tapped Account to the optional CategoryClickListener.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garmevan.mutongji.R;

import androidx.annotation.NonNull;

import ledger.Account;
import ledger.AccountGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * 账户分组适配器：分组可展开/收起，子项由 BillAdapter 展示。
 */
public class CategoryGroupAdapter extends BaseQuickAdapter<AccountGroup, BaseViewHolder> {

    public CategoryClickListener itemClickListener;
    public final ExpandCheck expandCheck;

    /**
     * singleSelect is accepted but not stored; expandCheck must be non-null because convert calls
     * it on every bind.
     */
    public CategoryGroupAdapter(int layoutResId, boolean singleSelect, ExpandCheck expandCheck) {
        super(layoutResId);
        this.expandCheck = expandCheck;
    }

    @Override
    public void convert(@NonNull BaseViewHolder holder, AccountGroup item) {
        FrameLayout root = holder.getView(R.id.q5);
        ImageView iconExpand = holder.getView(R.id.y5);
        RecyclerView subRecyclerView = holder.getView(R.id.g7);
        TextView title = holder.getView(R.id.M7);
        ImageView icon = holder.getView(R.id.E5);

        if (item.icon != null && !item.icon.isEmpty()) {
            icon.setVisibility(View.VISIBLE);
            Glide.with(getContext())
                    .load(item.icon)
                    .placeholder(R.drawable.V)
                    .error(R.drawable.V)
                    .into(icon);
        } else {
            icon.setVisibility(View.GONE);
        }

        title.setText(item.name);

        // Asked of the sheet on every bind, so a toggled setting shows on the next rebind.
        final boolean showAmount = expandCheck.canExpand();

        BillAdapter billAdapter;
        RecyclerView.Adapter existingAdapter = subRecyclerView.getAdapter();
        // Recycled rows keep their child adapter, so only the visibility flag is refreshed; a
        // layout manager and adapter are set up only on a row's first bind.
        if (existingAdapter instanceof BillAdapter) {
            billAdapter = (BillAdapter) existingAdapter;
            billAdapter.setAmountVisible(showAmount);
        } else {
            billAdapter = new BillAdapter(R.layout.w, showAmount);
            subRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            subRecyclerView.setAdapter(billAdapter);
        }
        // Replaces the child list wholesale with this group's children, since a recycled row may
        // still hold another group's accounts.
        billAdapter.setList(item.children);

        // A selected group is the collapsed one: its children are hidden and the b icon is shown;
        // unselected groups are expanded with the a icon.
        if (item.selected) {
            subRecyclerView.setVisibility(View.GONE);
            iconExpand.setImageResource(R.mipmap.b);
        } else {
            subRecyclerView.setVisibility(View.VISIBLE);
            iconExpand.setImageResource(R.mipmap.a);
        }

        root.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onClick(View v) {
                // The flag lives on the data item, so the collapsed state survives row recycling
                // and is read back on the rebind that notifyDataSetChanged triggers.
                item.selected = !item.selected;
                notifyDataSetChanged();
            }
        });

        // The child listener is replaced on every bind so it always points at the adapter now
        // attached to this row.
        final BillAdapter adapterRef = billAdapter;
        billAdapter.setOnItemClickListener((helper, child, position) -> onChildItemClick(adapterRef, helper, child, position));
    }

    private void onChildItemClick(BillAdapter subAdapter, BaseQuickAdapter<?, ?> adapter, View view, int position) {
        if (itemClickListener != null) {
            // The position is looked up in the child adapter's own data, not the group list, so it
            // indexes this group's accounts.
            Account subItem = subAdapter.getData().get(position);
            itemClickListener.onItemClick(subItem);
        }
    }

    public interface ExpandCheck {
        boolean canExpand();
    }

    public void setItemClickListener(CategoryClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface CategoryClickListener {
        void onItemClick(Account item);
    }
}
