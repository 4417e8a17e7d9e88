/*
 * Bottom sheet that shows the ledger's bill books in a grid and reports the tapped one to a
 * listener. Loading starts from onInflated, which the base constructor calls after bindContent, so
 * the adapter already exists when it runs. The book list is read through TaskRunner and handed to
 * showBooks on the main thread, which switches between the grid and the empty view.
 */
package app.ui2;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmevan.mutongji.R;

import java.util.List;

import app.ui.IconListAdapter;

import app.db.BillDatabase;

import ledger.BillBook;

import app.util.TaskRunner;

public class BookGridView extends BottomSheetView {
    public IconListAdapter bookAdapter;
    public BookSelectedListener listener;
    public BookGridView(Context context) {
        super(context, R.layout.view_book_grid);
    }

    @Override
    public void onInflated() {
        super.onInflated();
        TaskRunner.submitCached(this::loadBooks);
    }

    @Override
    public void bindContent(View content) {
        RecyclerView bookList = content.findViewById(R.id.recycler_view);
        // One column per 100dp of screen width.
        int columns = getResources().getDisplayMetrics().widthPixels / dp(100);
        bookList.setLayoutManager(new GridLayoutManager(getContext(), columns));
        bookAdapter = new IconListAdapter(R.layout.item_book);
        bookList.setAdapter(bookAdapter);
        bookAdapter.setSelectListener(this::onBookClicked);
    }

    public void setOnBookSelected(BookSelectedListener listener) {
        this.listener = listener;
    }

    public final void loadBooks() {
        // Any error while reading is swallowed, so showBooks is not called and the sheet keeps its
        // inflated state.
        try {
            BillDatabase db = BillDatabase.getInstance();
            List<BillBook> books = db.listBillBooks();
            TaskRunner.postToMain(() -> showBooks(books));
        } catch (Exception ignored) {
        }
    }

    public final void showBooks(List<BillBook> books) {
        // An empty list hides the grid and shows the empty view, but the list is still passed to
        // the adapter.
        if (books.isEmpty()) {
            contentView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        // The adapter is created in bindContent, which runs before any load can start.
        if (bookAdapter != null) {
            bookAdapter.setList(books);
        }
    }

    public final void onBookClicked(BillBook book) {
        // Taps before a listener is set are ignored, and the sheet is not closed here.
        if (listener != null) {
            listener.onBookSelected(book);
        }
    }

    public interface BookSelectedListener {
        void onBookSelected(BillBook book);
    }
}
