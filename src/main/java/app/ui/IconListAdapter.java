/*
 * Binds BillBook entries to rows showing the book's name and icon, and reports a tap on a row's
 * layout to the optional SelectListener with that row's BillBook. Books without a custom icon, or
 * whose image fails to load, show the default drawable U.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garmevan.mutongji.R;

import androidx.annotation.NonNull;

import ledger.BillBook;

import com.chad.library.adapter.base.BaseQuickAdapter;

public class IconListAdapter extends BaseQuickAdapter<BillBook, BaseViewHolder> {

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
        // U is also the placeholder while Glide loads, so a recycled row never shows a previous
        // book's image.
        if (item.customIcon != null && !item.customIcon.isEmpty()) {
            Glide.with(getContext())
                    .load(item.customIcon)
                    .error(R.drawable.U)
                    .placeholder(R.drawable.U)
                    .into(icon);
        } else {
            icon.setImageResource(R.drawable.U);
        }

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so one set after binding still receives taps;
                // with none set taps are ignored.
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
