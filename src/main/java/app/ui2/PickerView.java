/*
 * A sheet that lists contacts, merchants or payer members for a single pick and reports the chosen
 * id to a callback. bind resets the view for a type, shows it and queues buildItems on a
 * TaskRunner thread. buildItems reads folders and entries from BillDatabase, sorts a second copy
 * by section, and posts both to onItemsLoaded on the main thread. onItemsLoaded stores them and
 * calls refreshSelection, which filters by the search text, chooses grid or list content and
 * builds the section index. onMeasure then sizes columns, list height and peek height, and the
 * generation counter drops results of all loads but the latest.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garmevan.mutongji.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import androidx.annotation.NonNull;

import app.db.BillDatabase;

import app.ui2.ItemListAdapter.ListItem;

import app.util.ColorUtils;
import app.util.TaskRunner;
import app.util.ThemeColors;

import ledger.BillBook;
import ledger.CommonGroup;
import ledger.FormState;

import org.json.JSONException;
import org.json.JSONObject;

public final class PickerView extends SectionIndexSheet {
    /**
     * commonType is the group type read for a picker's entries and sectionType the group type read
     * for its folders. prefsName names the SharedPreferences file that keeps its list_mode flag.
     */
    public enum PickerType {
        CONTACT(2, 6, "contact_picker"),
        MERCHANT(4, 7, "merchant_picker"),
        PAYER(0, 8, "member_picker");

        public final int commonType;
        public final int sectionType;
        public final String prefsName;

        PickerType(int commonType, int sectionType, String prefsName) {
            this.commonType = commonType;
            this.sectionType = sectionType;
            this.prefsName = prefsName;
        }

        /**
         * Decides whether the pinned clear entry is built. CONTACT and MERCHANT always get it.
         * PAYER gets it only when members were loaded and the book is null or not the primary
         * book.
         */
        public boolean isSelectable(boolean hasPayable, BillBook book) {
            return this != PAYER || hasPayable && (book == null || !book.isPrimaryBook());
        }

        /**
         * Only MERCHANT shows the add button, either in list mode or when filtering leaves nothing
         * visible.
         */
        public boolean shouldShowEmpty(boolean listMode, boolean noResults) {
            return this == MERCHANT && (listMode || noResults);
        }
    }

    public PickerType type;
    public ItemListAdapter adapter;
    public SharedPreferences prefs;
    public TextView titleView;
    public EditText searchInput;
    public View container;
    public View listView;
    public View header;
    public View searchBox;
    public ImageButton backButton;
    public ImageButton modeToggle;
    public TextView addButton;
    public GestureDetector gestureDetector;
    /**
     * Receives the picked id, with null for the clear entry. It is cleared on detach.
     */
    public Consumer<Integer> selectionListener;
    /**
     * Entries in database order, shown in grid mode.
     */
    public List<ListItem> items = Collections.emptyList();
    /**
     * The same entries sorted by section letter, sort key and name. List mode shows them for every
     * picker type.
     */
    public List<ListItem> merchantItems = Collections.emptyList();
    /**
     * Clear entry with id 0, put at the top of the list whenever the add button is hidden.
     */
    public ListItem pinnedItem;
    public boolean listMode;
    public boolean searching;
    /**
     * Stays false until the current load arrives. The empty view and the add button wait on it.
     */
    public boolean loaded;
    public boolean wideLayout;
    /**
     * Incremented by each bind and by each detach. A load result is applied only if it carries the
     * current value.
     */
    public int generation;
    /**
     * Count of section headers in list mode, passed to measureContentHeight when sizing the list.
     */
    public int headerCount;

    public PickerView(Context context) {
        super(context, R.layout.s);
    }

    public void bind(
            PickerType type,
            BillBook book,
            int titleRes,
            Integer selectedId,
            int baseColor,
            Consumer<Integer> listener) {
        // An attached sheet is not rebound, so a second call while it is showing is ignored.
        if (getParent() != null) return;
        this.type = type;
        int selectedColor = ColorUtils.clampLightness(baseColor);
        this.selectedColor = selectedColor;
        selectionListener = listener;
        adapter.mode = type;
        adapter.selectedId = selectedId;
        // Payer text uses the clamped color. Other types keep the raw base color for text but use
        // the clamped one for icons.
        adapter.selectedTextColor = type == PickerType.PAYER ? selectedColor : baseColor;
        adapter.iconTint = selectedColor;
        prefs = getContext().getSharedPreferences(type.prefsName, Context.MODE_PRIVATE);
        listMode = prefs.getBoolean("list_mode", false);
        searching = false;
        loaded = false;
        searchInput.setText("");
        container.requestFocus();
        pinnedItem = null;
        // Lists and options are emptied before show2, so the sheet first appears with no rows.
        // Because loaded is false, neither the empty view nor the add button shows until the data
        // arrives.
        items = merchantItems = Collections.emptyList();
        this.selectedId = -1;
        options = Collections.emptyMap();
        rebuildOptions();
        titleView.setText(titleRes);
        boolean payerLayout = type == PickerType.PAYER;
        // The payer header is 50dp with 12dp side margins. Other types use 60dp with 8dp margins.
        header.getLayoutParams().height = dp(payerLayout ? 50 : 60);
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams)
                header.getLayoutParams();
        int inset = dp(payerLayout ? 12 : 8);
        titleParams.leftMargin = inset;
        titleParams.rightMargin = inset;
        modeToggle.setPadding(dp(8), dp(8), dp(8), dp(8));
        // emptyView is used as a LinearLayout with the image at child 0 and the message at child
        // 1. The message differs for non-payer pickers, for payer books with a sync id, and for
        // other payer books.
        LinearLayout emptyContainer = (LinearLayout) emptyView;
        ((TextView) emptyContainer.getChildAt(1)).setText(
                !payerLayout
                        ? R.string.K0
                        : book != null && book.hasSyncId()
                        ? R.string.I0
                        : R.string.J0);
        ImageView imageView = (ImageView) emptyContainer.getChildAt(0);
        // The payer image takes the screen width divided by 2.2, for example 491 px on a 1080 px
        // screen. Other types use 72dp.
        imageView.getLayoutParams().width = payerLayout
                ? Math.round(getResources().getDisplayMetrics().widthPixels / 2.2f)
                : dp(72);
        imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        imageView.setAdjustViewBounds(true);
        // The image is reloaded on theme change so the dark or light asset matches the mode.
        ThemeColors.registerThemeRefresh(imageView, () -> loadEmptyImage(imageView));
        LinearLayout.LayoutParams messageParams = (LinearLayout.LayoutParams)
                emptyContainer.getChildAt(1).getLayoutParams();
        messageParams.topMargin = dp(15);
        ((TextView) emptyContainer.getChildAt(1)).setTextSize(12);
        FrameLayout.LayoutParams emptyParams =
                (FrameLayout.LayoutParams) emptyContainer.getLayoutParams();
        emptyParams.setMargins(dp(8), 0, dp(8), 0);
        emptyParams.height = dp(payerLayout ? 300 : 180);
        ThemeColors.registerThemeRefresh(
                emptyContainer,
                () -> updateLayoutBackground(emptyContainer, payerLayout));
        refreshSelection();
        super.show2();
        // If show2 did not attach the sheet, no load is started.
        if (getParent() == null) return;
        // Each load is tagged so that results of a superseded load are dropped.
        int currentGeneration = ++generation;
        // The type, book and selected id are captured for this request. The result returns through
        // onItemsLoaded.
        TaskRunner.submitCached(() -> loadItemsAsync(currentGeneration, type, book, selectedId));
    }

    @Override
    public void refreshSelection() {
        boolean payerLayout = type == PickerType.PAYER;
        boolean merchantLayout = type == PickerType.MERCHANT;
        // backButton opens search when clicked, and payer sheets hide it.
        backButton.setVisibility(payerLayout ? View.GONE : View.VISIBLE);
        titleView.setVisibility(searching ? View.GONE : View.VISIBLE);
        searchInput.setVisibility(searching ? View.VISIBLE : View.GONE);
        searchBox.setVisibility(searching ? View.VISIBLE : View.GONE);
        // The toggle icon and description follow three states: searching, list mode and grid mode.
        modeToggle.setImageResource(
                searching
                        ? R.drawable.k
                        : listMode ? R.drawable.w0 : R.drawable.u0);
        modeToggle.setContentDescription(getContext().getText(
                searching
                        ? R.string.D1
                        : listMode ? R.string.a1 : R.string.c1));
        // The index panel is hidden while there are no folder options.
        indexPanel.setVisibility(options.isEmpty() ? View.GONE : View.VISIBLE);
        ThemeColors.applyPopupTheme(optionList);

        // The query is trimmed and lowercased with Locale.ROOT. An item stays when
        // ListItem.matches accepts it against the current selectedId and this query.
        String query = searchInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<ListItem> visibleItems = new ArrayList<>();
        for (ListItem item : listMode ? merchantItems : items) {
            if (item.matches(selectedId, query)) visibleItems.add(item);
        }
        boolean showEmpty = loaded && type.shouldShowEmpty(listMode, visibleItems.isEmpty());
        addButton.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        if (showEmpty) {
            // The add button gets a trailing icon, tinted with selectedColor and sized 18dp, only
            // when no id is selected (null or 0).
            Drawable icon = adapter.selectedId == null || adapter.selectedId == 0
                    ? getContext().getDrawable(R.drawable.j0).mutate()
                    : null;
            if (icon != null) {
                icon.setTint(this.selectedColor);
                icon.setBounds(0, 0, dp(18), dp(18));
            }
            addButton.setCompoundDrawablesRelative(null, null, icon, null);
        }
        // The pinned clear entry is left out while the add button shows, since that button also
        // selects id 0.
        if (!showEmpty && pinnedItem != null) visibleItems.add(0, pinnedItem);
        adapter.expanded = listMode;
        adapter.setItems(visibleItems);
        recycler.invalidateItemDecorations();
        // List mode pads 8dp for merchants and 0 for other types. Grid mode pads 12dp.
        int contentPadding = dp(listMode ? (merchantLayout ? 8 : 0) : 12);
        recycler.setPadding(
                contentPadding,
                listMode ? 0 : dp(8),
                contentPadding,
                dp(listMode && merchantLayout ? 0 : 8));
        emptyView.setVisibility(loaded && visibleItems.isEmpty() ? View.VISIBLE : View.GONE);

        // The TreeMap sorts titles for the index, and putIfAbsent keeps the first position of a
        // title. headerCount rises at every change of title. Titles A, A, B, A give sections {A:0,
        // B:2} and headerCount 3.
        Map<String, Integer> sections = new TreeMap<>();
        headerCount = 0;
        if (listMode) {
            String lastSection = null;
            for (int position = 0; position < visibleItems.size(); position++) {
                // The adapter was just given visibleItems, so these positions match the rows
                // shown.
                String section = getSectionTitle(position);
                if (section != null && !section.equals(lastSection)) {
                    sections.putIfAbsent(section, position);
                    headerCount++;
                }
                lastSection = section;
            }
        }
        stickyHeader.setPadding(dp(merchantLayout ? 20 : 12), dp(8), 0, dp(8));
        buildIndex(sections);
        // Every rebuild returns to the top. requestLayout makes onMeasure resize the list for the
        // new content.
        layoutManager.scrollToPositionWithOffset(0, 0);
        requestLayout();
    }

    @Override
    public String getSectionTitle(int position) {
        String section = adapter.getSectionLabel(position);
        // An empty label maps to null so that row starts no section.
        return section.isEmpty() ? null : section;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every touch before normal dispatch, and its result does not affect
        // dispatch.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public final void onItemSelected(int itemId) {
        // The listener is read before dismiss because onDetachedFromWindow clears the field. Id 0,
        // the clear entry, is reported as null.
        Consumer<Integer> listener = selectionListener;
        dismiss();
        if (listener != null) listener.accept(itemId == 0 ? null : itemId);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves search and only dismisses once search is off.
        if (searching) {
            setSearch(false);
        } else {
            dismiss();
        }
    }

    private void setSearch(boolean enabled) {
        searching = enabled;
        if (!enabled) {
            // When search is turned off, the keyboard hides and the text clears before
            // refreshSelection, so the list comes back unfiltered. Because searching is already
            // false, the text watcher does not refresh a second time.
            hideKeyboard();
            searchInput.setText("");
        }
        refreshSelection();
        if (!enabled) return;
        searchInput.requestFocus();
        // The search box grows from its left edge, from 12% of its width to full width over 420
        // ms.
        searchBox.setPivotX(0);
        searchBox.setScaleX(0.12f);
        searchBox.animate().scaleX(1).setDuration(420).start();
        InputMethodManager manager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public final void hideKeyboard() {
        InputMethodManager manager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
        // Focus moves to the container so searchInput no longer has focus, which the tap and title
        // handlers check.
        container.requestFocus();
    }

    @Override
    public void bindContent(View view) {
        super.bindContent(view);
        container = view.findViewById(R.id.c5);
        listView = view.findViewById(R.id.O5);
        header = view.findViewById(R.id.g5);
        // This view is hidden for every picker type.
        view.findViewById(R.id.V5).setVisibility(View.GONE);
        titleView = view.findViewById(R.id.W7);
        searchInput = view.findViewById(R.id.o5);
        searchInput.setHint(R.string.L0);
        backButton = view.findViewById(R.id.Z5);
        backButton.setContentDescription(getContext().getString(R.string.L0));
        modeToggle = view.findViewById(R.id.T5);
        searchBox = view.findViewById(R.id.a6);
        ThemeColors.setThemeBackground(searchBox, R.color.N);
        ThemeColors.registerThemeRefresh(titleView, this::updateTitleColor);
        addButton = view.findViewById(R.id.h5);
        addButton.setText(R.string.M0);
        ThemeColors.setThemeBackground(addButton, R.color.z);
        addButton.setOnClickListener(this::onClearClick);
        ThemeColors.setThemeBackground(view.findViewById(R.id.L6), R.color.A);

        // Taps on rows reach onItemSelected.
        adapter = new ItemListAdapter(getContext(), this::onItemSelected);
        recycler.setAdapter(adapter);
        recycler.setItemAnimator(null);
        // In grid mode, for types other than PAYER, the gap is split across columns. With spacing
        // s and 4 columns, column 0 gets left 0 and right 3s/4, and column 1 gets s/4 and s/2.
        // Each gap then adds up to s and every cell loses 3s/4. Rows after the first get s on top.
        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(
                    @NonNull Rect outRect,
                    @NonNull View child,
                    @NonNull RecyclerView parent,
                    @NonNull RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(child);
                if (position < 0 || listMode || type == PickerType.PAYER) return;
                int spanCount = layoutManager.getSpanCount();
                int column = position % spanCount;
                int spacing = dp(8);
                outRect.left = spacing * column / spanCount;
                outRect.right = spacing - spacing * (column + 1) / spanCount;
                outRect.top = position >= spanCount ? spacing : 0;
                outRect.bottom = 0;
            }
        });
        modeToggle.setOnClickListener(this::onModeClick);
        backButton.setOnClickListener(this::onSearchClick);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Edits refresh only after loading and while searching, so clearing the text on
                // leaving search does not refresh twice.
                if (loaded && searching) refreshSelection();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        view.findViewById(R.id.L6).setOnClickListener(this::onTitleClick);
        gestureDetector = new GestureDetector(
                getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // A tap inside the container but outside the header hides the keyboard
                        // while the search field has focus. It is posted so it runs after the tap
                        // is dispatched.
                        if (searchInput.hasFocus()
                                && MemberPickerView.isTouchInside(container, e)
                                && !MemberPickerView.isTouchInside(header, e)) {
                            post(this::hideKeyboardIfFocused);
                        }
                        // The tap is never consumed, and dispatchTouchEvent ignores this result
                        // anyway.
                        return false;
                    }

                    public final void hideKeyboardIfFocused() {
                        // Attachment and focus are checked again because the sheet may have
                        // closed, or focus moved, before the posted call runs.
                        if (PickerView.this.isAttachedToWindow()
                                && searchInput.hasFocus()) {
                            hideKeyboard();
                        }
                    }
                });
    }

    public final void onTitleClick(View view) {
        // With the keyboard up, a title tap only hides it. A later tap dismisses the sheet.
        if (searchInput.hasFocus()) {
            hideKeyboard();
        } else {
            dismiss();
        }
    }

    private void onModeClick(View view) {
        // While searching, the toggle first clears any text, and a second press leaves search.
        if (searching) {
            if (searchInput.length() > 0) searchInput.setText("");
            else setSearch(false);
            return;
        }
        listMode = !listMode;
        // The mode is saved in the SharedPreferences file of this type, so each picker type keeps
        // its own choice.
        prefs.edit().putBoolean("list_mode", listMode).apply();
        refreshSelection();
    }

    private void onSearchClick(View view) {
        setSearch(true);
    }

    private void onClearClick(View view) {
        // The add button picks id 0, which reaches the listener as null.
        onItemSelected(0);
    }

    public final void updateBackground() {
        View background = this.container;
        boolean wide = wideLayout;
        // This uses the same rule as onMeasure: 20dp when wide or payer, 24dp otherwise, with
        // bottom corners rounded only in wide layout.
        background.setBackground(
                createRoundedBackground(
                        wide || type == PickerType.PAYER ? 20 : 24,
                        wide,
                        R.color.B));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ThemeColors.registerThemeRefresh(this.container, this::updateBackground);
        // Clipping to the outline keeps children inside the rounded corners of the background.
        this.container.setClipToOutline(true);
    }

    public final void updateTitleColor() {
        titleView.setTextColor(ThemeColors.resolveColor(titleView, R.color.C));
    }

    public final void loadEmptyImage(ImageView image) {
        // The asset is chosen by the current dark-mode state, and the theme refresh calls this
        // method again on each change.
        String fileName = ThemeColors.isDarkMode(getContext()) ? "empty-dark.webp" : "empty.webp";
        Glide.with(image)
                .load("file:///android_asset/flutter_assets/assets/images/" + fileName)
                .into(image);
    }

    public final void updateLayoutBackground(LinearLayout layout, boolean payer) {
        // Payer empty areas get no background. Other types get an 8dp rounded card.
        layout.setBackground(payer ? null : createRoundedBackground(8, true, R.color.z));
    }

    public final void loadItemsAsync(
            int requestId,
            PickerType requestedType,
            BillBook book,
            Integer currentValue) {
        // Runs on the TaskRunner thread that bind submitted to and simply delegates.
        buildItems(requestId, requestedType, book, currentValue);
    }

    public final void buildItems(
            int requestId,
            PickerType requestedType,
            BillBook book,
            Integer currentValue) {
        BillDatabase database = BillDatabase.getInstance();
        PinyinDictionary pinyin = PinyinDictionary.getInstance(getResources());
        Map<Integer, String> groupNames = new LinkedHashMap<>();
        // Payer books with a sync id read no folders, so every member there falls into group 0 and
        // no index options appear.
        if (requestedType != PickerType.PAYER
                || book == null
                || !book.hasSyncId()) {
            List<CommonGroup> folders =
                    database.listCommonGroups(requestedType.sectionType);
            // Folders are ordered by sort, with null treated as 0, then by cmgid with nulls last.
            // The LinkedHashMap keeps this order for the index options.
            folders.sort(Comparator.comparingInt(
                    (CommonGroup folder) ->
                            folder.sort == null ? 0 : folder.sort).thenComparing((CommonGroup folder) -> folder.cmgid, Comparator.nullsLast(Comparator.naturalOrder())));
            for (CommonGroup folder : folders) groupNames.put(folder.cmgid, folder.name);
        }
        List<ListItem> loaded = new ArrayList<>();
        if (requestedType == PickerType.PAYER) {
            for (FormState member : database.listMembers(book)) {
                // Members without an id are skipped because the id is what gets reported.
                if (member.id == null) continue;
                // An unknown folder id falls back to group 0. A missing image falls back to
                // iconUrl.
                loaded.add(new ListItem(
                        member.id,
                        groupNames.containsKey(member.groupId) ? member.groupId : 0,
                        member.name,
                        member.imageUrl != null ? member.imageUrl : member.iconUrl,
                        pinyin));
            }
        } else {
            List<CommonGroup> commons =
                    database.listCommonGroups(requestedType.commonType);
            if (requestedType == PickerType.MERCHANT) {
                // Merchants are ordered by sort, with null treated as Integer.MAX_VALUE so they
                // come last, then by cmgid. Contacts keep the order the database returns.
                commons.sort(Comparator.comparingInt(
                        (CommonGroup common) ->
                                common.sort == null
                                        ? Integer.MAX_VALUE
                                        : common.sort).thenComparing((CommonGroup common) -> common.cmgid, Comparator.nullsLast(Comparator.naturalOrder())));
            }
            for (CommonGroup common : commons) {
                if (common.cmgid == null) continue;
                // The folder comes from the entry's ext JSON. Ids that are not known folders fall
                // back to group 0.
                int folderId = parseFolderId(common.ext);
                loaded.add(new ListItem(
                        common.cmgid,
                        groupNames.containsKey(folderId) ? folderId : 0,
                        common.name,
                        common.icon,
                        pinyin));
            }
        }
        // A sorted copy for list mode. loaded keeps database order for grid mode.
        List<ListItem> grouped = new ArrayList<>(loaded);
        grouped.sort(Comparator.comparing((ListItem item) -> item.sectionLetter).thenComparing(item -> item.sortKey, PinyinDictionary::compareNatural).thenComparing(item -> item.name));
        // The clear entry uses id 0 and group 0 with no image, and its label depends on whether
        // the type is PAYER.
        ListItem clear = requestedType.isSelectable(!loaded.isEmpty(), book)
                ? new ListItem(
                        0,
                        0,
                        getContext().getString(
                                requestedType == PickerType.PAYER ? R.string.i1 : R.string.M0),
                        null,
                        pinyin)
                : null;
        // Results go back to the main thread tagged with requestId so onItemsLoaded can spot a
        // stale load.
        TaskRunner.postToMain(() -> onItemsLoaded(
                requestId,
                loaded,
                grouped,
                groupNames,
                clear,
                requestedType,
                currentValue));
    }

    public final void onItemsLoaded(
            int requestId,
            List<ListItem> loadedItems,
            List<ListItem> loadedMerchants,
            Map<Integer, String> loadedOptions,
            ListItem loadedClear,
            PickerType requestedType,
            Integer currentValue) {
        // Ignore results of a superseded load or one finishing after detach.
        if (requestId != generation || getParent() == null) return;
        items = loadedItems;
        merchantItems = loadedMerchants;
        options = loadedOptions;
        pinnedItem = loadedClear;
        // For non-payer types with a current value, selectedId starts at 0 and takes the value of
        // the item whose itemId equals currentValue. It stays 0 when none matches. Payer keeps the
        // -1 set in bind.
        if (requestedType != PickerType.PAYER && currentValue != null) {
            selectedId = 0;
            for (ListItem item : loadedItems) {
                if (item.itemId == currentValue) selectedId = item.value;
            }
        }
        // loaded is set before the refresh so the empty view and the add button can now appear.
        // rebuildOptions picks up the new folder map.
        loaded = true;
        rebuildOptions();
        refreshSelection();
    }

    public final GradientDrawable createRoundedBackground(int radiusDp, boolean square, int colorId) {
        GradientDrawable drawable = new GradientDrawable();
        float radius = dp(radiusDp);
        float bottomRadius = square ? radius : 0f;
        // The GradientDrawable radii run top-left, top-right, bottom-right, bottom-left as x,y
        // pairs. Top corners always round, and bottom corners round only when square is true.
        drawable.setCornerRadii(new float[]{
                radius,
                radius,
                radius,
                radius,
                bottomRadius,
                bottomRadius,
                bottomRadius,
                bottomRadius
        });
        drawable.setColor(ThemeColors.resolveColor(container, colorId));
        return drawable;
    }

    @Override
    public void onDetachedFromWindow() {
        // Bumping generation makes any load still in flight be dropped. Clearing the listener
        // stops a later selection from being reported.
        ++generation;
        selectionListener = null;
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        int screenHeight = MeasureSpec.getSize(heightMeasureSpec);
        boolean payer = type == PickerType.PAYER;
        // Non-payer sheets on screens at least 600dp wide become a centered 480dp card with no
        // sheet behavior. Otherwise they span the width at the bottom. The params and background
        // are reset only when the width or mode changes.
        boolean wide = !payer && screenWidth >= dp(600);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) container.getLayoutParams();
        int sheetWidth = wide ? dp(480) : ViewGroup.LayoutParams.MATCH_PARENT;
        if (params.width != sheetWidth || wideLayout != wide) {
            params.width = sheetWidth;
            params.gravity = wide ? Gravity.CENTER : Gravity.BOTTOM;
            params.setBehavior(wide ? null : sheetBehavior);
            wideLayout = wide;
            container.setBackground(
                    createRoundedBackground(wide || payer ? 20 : 24, wide, R.color.B));
            container.forceLayout();
        }
        // Side and bottom insets pad only the non-wide sheet.
        container.setPadding(
                wide ? 0 : insets.left,
                0,
                wide ? 0 : insets.right,
                wide ? 0 : bottomInset());
        int safeWidth = wide ? sheetWidth : screenWidth - insets.left - insets.right;
        int contentWidth = safeWidth - dp(24);
        // Columns are content width divided by 70dp, at least 1, and list mode uses 1. On a 360dp
        // screen with no insets, content is 336dp, giving 4 columns. Cells are (336 - 3×8)/4 =
        // 78dp, divided by 0.7 to about 111dp. A payer gets 336/4 = 84dp.
        int columns = listMode ? 1 : Math.max(1, contentWidth / dp(70));
        int spacing = payer ? 0 : dp(8);
        int itemWidth = Math.round(
                ((float) (contentWidth - spacing * (columns - 1)) / columns)
                        / (payer ? 1f : 0.7f));
        // The span and the stored cell size are reset only on change, avoiding a full rebind on
        // every measure. In list mode a size change alone does not trigger it.
        if (columns != layoutManager.getSpanCount()
                || !listMode && itemWidth != adapter.itemHeight) {
            layoutManager.setSpanCount(columns);
            adapter.itemHeight = itemWidth;
            recycler.invalidateItemDecorations();
            adapter.notifyDataSetChanged();
        }
        // Rounds up, so 9 items in 4 columns make 3 rows.
        int rowCount = (adapter.getItemCount() + columns - 1) / columns;
        int contentHeight;
        // An empty loaded list reserves room for the empty view. Payer lists take 70% of the
        // screen height. Other lists ask the adapter, using a header height of 16dp plus one text
        // line. Grids add rows and gaps, and payer grids get at least 240dp.
        if (loaded && adapter.getItemCount() == 0) {
            contentHeight = dp(payer ? 300 : 180 + 16);
        } else if (listMode && payer) {
            contentHeight = Math.round(screenHeight * 0.7f);
        } else if (listMode) {
            int headerHeight = dp(16)
                    + (int) Math.ceil(
                    stickyHeader.getPaint().descent() - stickyHeader.getPaint().ascent());
            contentHeight = adapter.measureContentHeight(
                    contentWidth + dp(24),
                    screenHeight,
                    headerHeight,
                    headerCount);
        } else {
            contentHeight = dp(16)
                    + itemWidth * rowCount
                    + Math.max(0, rowCount - 1) * spacing;
            if (payer) contentHeight = Math.max(dp(240), contentHeight);
        }
        boolean add = addButton.getVisibility() == View.VISIBLE;
        // The list gets its content height, capped by the screen height less the top inset (or
        // 48dp when wide). Non-payer sheets are also capped at 80% of the display height. The
        // header, bottom padding, 40dp for index options and 59dp for the add button come off that
        // cap, with a floor of 0.
        int availableHeight = Math.max(
                0,
                Math.min(
                        Math.min(
                                screenHeight - (wide ? dp(48) : insets.top),
                                payer
                                        ? screenHeight
                                        : Math.round(
                                        getResources().getDisplayMetrics().heightPixels * 0.8f))
                                - (header.getLayoutParams().height
                                + container.getPaddingBottom()
                                + (options.isEmpty() ? 0 : dp(40))
                                + (add ? dp(59) : 0)),
                        contentHeight));
        listView.getLayoutParams().height = availableHeight;
        listView.forceLayout();
        container.forceLayout();
        // The index strip takes 16dp per child and never exceeds the list height.
        indexStrip.getLayoutParams().height = Math.min(
                availableHeight,
                indexStrip.getChildCount() * dp(16));
        if (!wide) {
            // The peek height adds the list height and the same header, padding, index and
            // add-button heights, so the collapsed sheet shows all of them.
            sheetBehavior.setPeekHeight(
                    availableHeight
                            + header.getLayoutParams().height
                            + container.getPaddingBottom()
                            + (options.isEmpty() ? 0 : dp(40))
                            + (add ? dp(59) : 0));
        }
        // Measuring runs after all the layout params are updated so the new sizes apply in this
        // pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns the folderId from the ext JSON, or 0 when ext is null or empty, malformed, or has no
     * Integer folderId. For example {"folderId":"3"} gives 0.
     */
    public static int parseFolderId(String ext) {
        if (ext == null || ext.isEmpty()) return 0;
        try {
            Object value = new JSONObject(ext).opt("folderId");
            return value instanceof Integer ? (Integer) value : 0;
        } catch (JSONException ignored) {
            return 0;
        }
    }
}
