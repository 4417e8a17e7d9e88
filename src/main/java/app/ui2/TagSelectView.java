/*
 * Bottom sheet for picking tags of a bill book from a searchable tree, reporting the full
 * selection to a listener on every change. Tags are loaded through TaskRunner at inflation and
 * again on each setBook call. The flat result is kept in allTags for lookups and search, and its
 * tree form is displayed. Selections are held as tag ids in selectedIds: the adapter callbacks
 * edit it, setTags copies it onto child tags before display, and refreshSelectedText turns it into
 * the comma-joined summary bar.
 */
package app.ui2;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmevan.mutongji.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import app.ui.CategoryAdapter;

import app.db.BillDatabase;

import ledger.BillBook;
import ledger.Tag;

import app.util.ListStreams;

import app.util.TaskRunner;

public class TagSelectView extends BottomSheetView {
    public BillBook book;
    // Set in bindContent: an initializer here would run after the load that onInflated starts.
    public List<Tag> allTags;

    public CategoryAdapter tagAdapter;
    public TagsSelectedListener listener;
    /**
     * Ids in the order they were picked. setSelectedTags stores the list it is given, so later
     * picks are added to that same list.
     */
    public List<Integer> selectedIds;

    public View selectedBar;
    public TextView selectedText;

    public interface TagsSelectedListener {
        void onSelectionChanged(List<Tag> selectedTags);
    }

    public TagSelectView(Context context) {
        super(context, R.layout.view_tag_select);
    }

    public void setBook(BillBook book) {
        this.book = book;
        // Each call starts a new load, and only the load that matches the current book applies its
        // result.
        TaskRunner.submitCached(this::loadTags);
    }

    public void setOnTagsSelected(TagsSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedTags(List<Integer> tagIds) {
        this.selectedIds = tagIds;
    }

    @Override
    public void onInflated() {
        // The book is still null at this point, so this first load passes null to listTags.
        TaskRunner.submitCached(this::loadTags);

    }

    public final void loadTags() {
        try {
            BillBook loadBook = book;
            BillDatabase db = BillDatabase.getInstance();
            List<Tag> loaded = db.listTags(loadBook != null ? loadBook.sBid : null);
            // The tree is built off the main thread and applied together with the flat list it
            // came from.
            List<Tag> tags = Tag.buildTree(loaded);
            TaskRunner.postToMain(() -> {
                // A load started for a book that has since been replaced is discarded.
                if (loadBook != book) return;
                allTags = loaded;
                applyTags(tags);
            });
        } catch (Exception ignored) {
        }
    }

    public final void applyTags(List<Tag> tags) {
        setTags(tags);
    }

    @Override
    public void bindContent(View content) {
        // Both lists start empty, so search, lookups and selection work before the first load
        // arrives.
        allTags = new ArrayList<>();
        selectedIds = new ArrayList<>();
        selectedBar = content.findViewById(R.id.selected_bar);
        selectedText = content.findViewById(R.id.selected_text);
        selectedBar.setVisibility(View.GONE);

        RecyclerView tagList = content.findViewById(R.id.recycler_view);
        tagList.setLayoutManager(new LinearLayoutManager(getContext()));
        tagAdapter = new CategoryAdapter(R.layout.item_tag);
        tagList.setAdapter(tagAdapter);
        tagAdapter.setListener(new CategoryAdapter.CategoryListener() {
            @Override
            public void onSelected(Tag category) {
                // An id that is already selected is ignored, so duplicates never enter the list
                // and the listener is not called again.
                if (!selectedIds.contains(category.id)) {
                    selectedIds.add(category.id);
                    refreshSelectedText();
                    if (listener != null) listener.onSelectionChanged(getSelectedTags());
                }
            }

            @Override
            public void onDeselected(Tag category) {
                // category.id is an Integer, so this call is List.remove(Object), which removes
                // the id by value rather than treating it as an index.
                selectedIds.remove(category.id);
                refreshSelectedText();
                if (listener != null) listener.onSelectionChanged(getSelectedTags());
            }
        });
        EditText input = content.findViewById(R.id.search_input);
        View clearButton = content.findViewById(R.id.clear_button);
        clearButton.setOnClickListener(v -> input.getText().clear());
        // The clear button is shown at first only if the field already holds text; onTextChanged
        // keeps it in step after that.
        clearButton.setVisibility(input.length() > 0 ? View.VISIBLE : View.GONE);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                String query = s.toString().trim();
                // An empty query rebuilds the full tree from allTags; any other query is trimmed
                // and passed to filterTree over the flat list.
                if (query.isEmpty()) {
                    setTags(Tag.buildTree(allTags));
                } else {
                    List<Tag> results = Tag.filterTree(allTags, query);
                    setTags(results);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void refreshSelectedText() {
        if (selectedIds.isEmpty()) {
            selectedBar.setVisibility(GONE);
            selectedText.setText("");
            return;
        }
        selectedBar.setVisibility(VISIBLE);
        List<String> names = new ArrayList<>();
        // Names are looked up in the flat allTags list in selection order, and ids with no
        // matching tag or an empty name are skipped. Example: ids [3, 7] naming Food and Taxi
        // display "Food,Taxi".
        for (Integer id : selectedIds) {
            Tag category = ListStreams.stream(allTags)
                    .filter(t -> Objects.equals(t.id, id))
                    .findFirst()
                    .orElse(null);

            if (category != null && category.name != null && !category.name.isEmpty()) {
                names.add(category.name);
            }
        }
        selectedText.setText(String.join(",", names));
    }

    public List<Tag> getSelectedTags() {
        // The result keeps the order of selectedIds and drops ids that match no loaded tag, such
        // as ids set through setSelectedTags before the tags arrive.
        return ListStreams.stream(selectedIds).map(this::findTag)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public final Tag findTag(Integer id) {
        return ListStreams.stream(allTags)
                .filter(t -> t.id.equals(id))
                .findFirst()
                .orElse(null);
    }

    public void setTags(List<Tag> categories) {
        // An empty list shows the empty view in place of the list.
        if (categories.isEmpty()) {
            contentView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        if (tagAdapter != null) {
            // Only children get their selected flag from selectedIds; top-level tags are left
            // unchanged.
            for (Tag cat : categories) {
                // Mark child tags that are currently selected.
                for (Tag sub : cat.children) {
                    sub.selected = selectedIds.contains(sub.id);
                }
            }
            tagAdapter.setList(categories);
            // The summary is refreshed after every list change, because a new load can supply
            // names for ids that were selected earlier.
            refreshSelectedText();
        }
    }


    public void setTintColor(int color) {
        // This relies on the adapter created in bindContent.
        tagAdapter.setTagColor(color);
    }
}
