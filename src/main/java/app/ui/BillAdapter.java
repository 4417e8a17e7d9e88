/*
 * Binds each Account to a list row showing an icon, a name and a balance, with the balance masked
 * when amountVisible is false. The flag is set at construction and changed through
 * setAmountVisible, which redraws every row.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garmevan.mutongji.R;

import androidx.annotation.NonNull;

import ledger.Account;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * 账户列表适配器，金额可隐藏。
 * */
public class BillAdapter extends BaseQuickAdapter<Account, BaseViewHolder> {

    public boolean amountVisible;

    public BillAdapter(int layoutResId, boolean amountVisible) {
        super(layoutResId);
        this.amountVisible = amountVisible;
    }

    @Override
    public void convert(@NonNull BaseViewHolder holder, Account item) {
        ImageView icon = holder.getView(R.id.E5);
        TextView title = holder.getView(R.id.M7);
        TextView num = holder.getView(R.id.G7);

        // A null or empty customIcon falls back to the default drawable; Glide also shows that
        // drawable while loading and on load failure.
        if (item.customIcon != null && !item.customIcon.isEmpty()) {
            Glide.with(getContext())
                    .load(item.customIcon)
                    .placeholder(R.drawable.V)
                    .error(R.drawable.V)
                    .into(icon);
        } else {
            icon.setImageResource(R.drawable.V);
        }

        // A null balance shows as blank when visible, but is still masked when hidden.
        String text = item.balance == null ? "" : item.balance;
        num.setText(amountVisible ? text : "＊＊＊＊");
        title.setText(item.name);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setAmountVisible(boolean show) {
        this.amountVisible = show;
        // Every row depends on the flag, so the whole list is redrawn rather than single items.
        notifyDataSetChanged();
    }
}
