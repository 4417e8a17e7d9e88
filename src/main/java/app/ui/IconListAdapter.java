package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garmevan.mutongji.R;

import annotation.NonNull;

import ledger.BillBook;

import adapter.BaseListAdapter;

public class IconListAdapter extends BaseListAdapter<BillBook, BaseViewHolder> {

    private SelectListener selectListener;

    public IconListAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    public void convert(@NonNull BaseViewHolder holder, BillBook item) {
        LinearLayout layout = holder.getView(R.id.J5);
        TextView title = holder.getView(R.id.i6);
        title.setText(item.name);

        ImageView icon = holder.getView(R.id.u5);
        if (item.icon != null && !item.icon.isEmpty()) {
            Glide.with(getContext())
                    .load(item.icon)
                    .C0(R.drawable.U)
                    .x(R.drawable.U)
                    .into(icon);
        } else {
            // Setting the placeholder explicitly keeps a recycled view from showing a previous
            // row's image.
            icon.setImageResource(R.drawable.U);
        }

        // The listener is replaced on every bind, so it always captures this row's item.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after binding still applies.
                // While it is null, clicks are ignored.
                if (selectListener != null) {
                    selectListener.onSelect(item);
                }
            }
        });
    }

    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public interface SelectListener {
        void onSelect(BillBook item);
    }
}
