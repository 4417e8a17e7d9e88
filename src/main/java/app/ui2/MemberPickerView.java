/*
 * Shows a bottom sheet for picking the member behind a bill amount, or, when segments are enabled,
 * a second page where the amount is split among several members. bind resets the per-request state
 * and shows the sheet. reloadMembers then runs buildMemberList through TaskRunner.submitCached,
 * and that method posts its lists to applyMemberList through TaskRunner.postToMain; a request
 * counter drops results that arrive late. refreshSelection derives all visibility and the visible
 * list from the editMode, searching, listMode and loaded flags, and onMeasure sizes the content
 * from the screen height. Touch overrides turn horizontal swipes into segment changes and clear
 * text focus when the user taps elsewhere.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.icu.text.AlphabeticIndex;
import android.icu.text.Collator;
import android.icu.text.RuleBasedCollator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.garmevan.mutongji.R;
import com.garmevan.mutongji.views.BookkeepingSegmentedControl;
import com.garmevan.mutongji.views.sheets.MemberSplitEditor;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.ui.SelectableAdapter;

import accessibility.rule.sync.EltaRioManager;
import accessibility.rule.sync.Splitter;

import app.db.BillDatabase;

import ledger.BillBook;
import ledger.CommonGroup;
import ledger.FormState;

import app.util.ThemeColors;
import app.util.TaskRunner;

import app.util.ListStreams;

public class MemberPickerView extends SectionIndexSheet {
    public BillBook ledger;
    public int titleRes;
    public double amount;
    public String groupKey;
    /**
     * First member id in the splitter, or 0 when it has none; handed to the adapter on every
     * rebuild.
     */
    public int defaultId;
    /**
     * When true, a "none" row with id 0 heads the list and the editor receives an empty-selection
     * callback.
     */
    public boolean allowAll;
    public Splitter splitter;
    public SharedPreferences prefs;
    /**
     * Persisted under "list_mode": true gives one sorted column with section labels, false gives a
     * grid in load order.
     */
    public boolean listMode;
    /**
     * Set only by applyMemberList; gates the "none" row, the empty view, segment enabling and
     * swipes.
     */
    public boolean loaded;
    public boolean segmentEnabled;
    public boolean editMode;
    /**
     * Makes sure editor.bind runs once per bind call, on the first refresh in edit mode.
     */
    public boolean editorReady;
    public boolean searching;
    public boolean swiping;
    public boolean swiped;
    public float downX;
    public float downY;
    /**
     * Incremented for each load and on detach; applyMemberList ignores results tagged with an
     * older value.
     */
    public int requestId;
    /**
     * The editor container's bottom padding from the layout, stored once so onMeasure can add the
     * inset to it without piling it up.
     */
    public int basePaddingBottom;
    /**
     * Members in load order; splitter members found outside the ledger list are put at the front.
     */
    public List<FormState> members = Collections.emptyList();
    public List<FormState> sortedMembers = members;
    /**
     * Member id to a single letter "A" to "Z" or "#", built off the main thread.
     */
    public Map<Integer, String> sectionLabels = Collections.emptyMap();
    public ImageButton searchButton;
    public ImageButton modeButton;
    public EditText searchInput;
    public TextView titleView;
    public View searchRow;
    public View pickerPanel;
    public View focusAnchor;
    public MemberSplitEditor editor;
    public LinearLayout editorContainer;
    public GestureDetector gestureDetector;
    public BookkeepingSegmentedControl segments;
    public interface MemberSelectListener { void onMemberSelected(String memberId, double share); }
    public MemberSelectListener listener;
    public SelectableAdapter adapter;

    public MemberPickerView(Context context) {
        super(context, R.layout.sheet_member_picker);
    }

    /**
     * 绑定成员选择请求并显示成员面板。
     */
    public void bind(BillBook ledger, int titleRes, String groupKey, double amount, boolean segmentEnabled, int selectedColor, MemberSelectListener listener) {
        // A sheet that is already attached ignores the new request and keeps its current state.
        if (getParent() != null) return;
        this.ledger = ledger;
        this.segmentEnabled = segmentEnabled;
        this.titleRes = titleRes;
        this.amount = amount;
        this.groupKey = groupKey;
        this.splitter = Splitter.restoreOrCreate(groupKey, amount);
        this.defaultId = splitter.members.isEmpty() ? 0 : splitter.members.get(0).memberId;
        editMode = false;
        editorReady = false;
        // -1 means no category filter in refreshSelection.
        selectedId = -1;
        options = Collections.emptyMap();
        optionList.removeAllViews();
        this.selectedColor = selectedColor;
        // For example, a filter title, a missing ledger or a non-primary ledger all allow choosing
        // no member.
        allowAll = titleRes == R.string.member_picker_filter_title || ledger == null || !ledger.isPrimaryBook();
        // prefs is assigned in bindContent, so bindContent must have run before bind.
        listMode = prefs.getBoolean("list_mode", false);
        loaded = false;
        searching = false;
        // searching is already false here, so the text watcher does not rebuild the list from
        // half-reset state.
        searchInput.setText("");
        members = Collections.emptyList();
        sortedMembers = members;
        sectionLabels = Collections.emptyMap();
        this.listener = listener;
        segments.setSelectedSegment(0);
        ThemeColors.applySegmentedTheme(segments, this.selectedColor);
        segments.setCompactCorners("classic".equals(EltaRioManager.getInstance().getConfig().visualStyle));
        // Shows the empty, not-yet-loaded state before the sheet appears.
        refreshSelection();
        super.show2();
        // Loading starts only if show2 attached the view.
        if (getParent() != null) reloadMembers();
    }

    @Override
    public void bindContent(View root) {
        super.bindContent(root);
        prefs = getContext().getSharedPreferences("member_picker", Context.MODE_PRIVATE);
        pickerPanel = root.findViewById(R.id.member_picker_panel);
        ThemeColors.setThemeBackground(root.findViewById(R.id.member_picker_backdrop), R.color.sheet_backdrop);
        ThemeColors.setThemeBackground(root.findViewById(R.id.c5), R.color.sheet_background);
        titleView = root.findViewById(R.id.member_picker_title);
        ThemeColors.registerThemeRefresh(titleView, () -> updateTitleColor());
        searchButton = root.findViewById(R.id.member_picker_search);
        modeButton = root.findViewById(R.id.member_picker_mode);
        searchInput = root.findViewById(R.id.member_picker_search_input);
        searchRow = root.findViewById(R.id.member_picker_search_bar);
        ThemeColors.setThemeBackground(searchRow, R.color.sheet_field);
        editor = root.findViewById(R.id.member_picker_split_editor);
        focusAnchor = root.findViewById(R.id.c5);
        editorContainer = root.findViewById(R.id.member_picker_editor_container);
        ThemeColors.setThemeBackground(editorContainer, R.color.sheet_field);
        // Read once here because onMeasure rewrites this padding on every pass.
        basePaddingBottom = editorContainer.getPaddingBottom();
        root.findViewById(R.id.member_picker_backdrop).setOnClickListener(v -> onCloseClick(v));
        searchInput.setOnFocusChangeListener((v, f) -> onSearchFocusChanged(v, f));
        // Clears focus from a focused text field when the user taps elsewhere inside the sheet
        // content, but not on the field itself, on the editor keypad, or on the search and mode
        // buttons while searching.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            private View downTarget;
            @Override
            public boolean onDown(MotionEvent event) {
                View focused = findFocus();
                downTarget = focused instanceof EditText && isTouchInside(focusAnchor, event)
                        && !isTouchInside(focused, event)
                        && editor.isTouchOutsideKeypad(event)
                        && !(searching && (isTouchInside(searchButton, event) || isTouchInside(modeButton, event)))
                        ? focused : null;
                return true;
            }
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                View target = downTarget;
                // Posting lets the tap's own click run first; refocus then checks that the view is
                // still attached and the target still holds focus.
                if (target != null) post(() -> refocus(target));
                return false;
            }
            private void refocus(View target) {
                if (isAttachedToWindow() && target.hasFocus()) tryClearFocus();
            }
        });
        segments = root.findViewById(R.id.member_picker_segments);
        segments.addOnSegmentSelectListener((item, clicked, fromUser) -> onSegmentChanged(item, clicked, fromUser));
        adapter = new SelectableAdapter(this::onMemberClick);
        recycler.setAdapter(adapter);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items with a null id are headers that fill the whole row; with 4 columns a
                // header takes 4 spans and a member takes 1.
                return adapter.getItem(position).id == null ? layoutManager.getSpanCount() : 1;
            }
        });
        modeButton.setOnClickListener(v -> onModeButtonClick(v));
        searchButton.setOnClickListener(v -> onSearchButtonClick(v));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Only a search in progress rebuilds on each keystroke; text cleared outside search
            // mode causes no refresh.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { if (searching) refreshSelection(); }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void onCloseClick(View v) {
        // A tap on the backdrop first clears focus or lets the editor consume it; the sheet closes
        // only when nothing consumed the tap.
        if (!tryClearFocus()) {
            dismiss();
        }
    }

    public final void onSearchFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            // Hides the keyboard whenever the search field loses focus, whatever took the focus.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        }
    }

    public final void onSegmentChanged(SegmentViewHolder<String> item, boolean clicked, boolean fromUser) {
        // Only clicks after loading switch pages: position 1 is the split editor and position 0
        // the picker.
        if (clicked && loaded && segmentEnabled) setMode(item.getAbsolutePosition() == 1);
    }

    private void onModeButtonClick(View v) {
        // While searching, this button acts as clear and then close: the first tap empties the
        // text and a tap on an empty field leaves search.
        if (searching) {
            if (searchInput.length() > 0) {
                searchInput.setText("");
            } else {
                setSearching(false);
            }
            return;
        }
        listMode = !listMode;
        prefs.edit().putBoolean("list_mode", listMode).apply();
        refreshSelection();
    }

    private void onSearchButtonClick(View v) {
        setSearching(true);
    }

    private void updateTitleColor() {
        titleView.setTextColor(ThemeColors.resolveColor(titleView, R.color.sheet_title));
    }

    private void setSearching(boolean nextMode) {
        // Leaving search when not searching does nothing, but entering search again replays the
        // animation and the focus request.
        if (searching == nextMode && !nextMode) return;
        searching = nextMode;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!nextMode) {
            if (imm != null) imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            searchInput.clearFocus();
            // Cleared after searching became false, so the watcher does not trigger an extra
            // refresh.
            searchInput.setText("");
        }
        // Runs before requestFocus because the field is GONE until refreshSelection shows it, and
        // a GONE view cannot take focus.
        refreshSelection();
        if (nextMode) {
            searchInput.setAlpha(0f);
            searchInput.setTranslationX(dp(8));
            searchInput.animate().alpha(1f).translationX(0f).setDuration(300L).start();
            searchInput.requestFocus();
            if (imm != null) imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void setMode(boolean edit) {
        if (editMode == edit) return;
        // Hides the keyboard and parks focus on the anchor, so no field on the page being hidden
        // keeps focus or the keyboard.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
        focusAnchor.requestFocus();
        editMode = edit;
        refreshSelection();
    }

    public final boolean tryClearFocus() {
        // Returns true only when something consumed the action: focus moved off the search field,
        // or the editor handled it as a back press.
        if (searchInput.hasFocus()) return focusAnchor.requestFocus();
        return editor.handleBackPress();
    }

    @Override
    public void refreshSelection() {
        boolean listMode = this.listMode;
        // The sheet cannot be dragged in edit mode; onInterceptTouchEvent then allows dragging
        // only from the header strip.
        sheetBehavior.setDraggable(!editMode);
        pickerPanel.setVisibility(editMode ? View.GONE : View.VISIBLE);
        editor.setVisibility(editMode ? View.VISIBLE : View.GONE);
        editorContainer.setVisibility(editMode ? View.VISIBLE : View.GONE);
        indexPanel.setVisibility(editMode || options.isEmpty() ? View.GONE : View.VISIBLE);
        segments.setVisibility(segmentEnabled && !searching ? View.VISIBLE : View.GONE);
        segments.setEnabled(loaded);
        ThemeColors.applySegmentFonts(segments);
        titleView.setText(titleRes);
        titleView.setVisibility(!segmentEnabled && !searching ? View.VISIBLE : View.GONE);
        searchInput.setVisibility(searching ? View.VISIBLE : View.GONE);
        searchRow.setVisibility(searching ? View.VISIBLE : View.GONE);
        modeButton.setVisibility(editMode && !searching ? View.GONE : View.VISIBLE);
        modeButton.setImageResource(searching ? R.drawable.ic_close : listMode ? R.drawable.ic_list_mode_on : R.drawable.ic_list_mode_off);
        modeButton.setContentDescription(getContext().getText(searching ? R.string.clear_search : listMode ? R.string.list_mode_on : R.string.list_mode_off));
        // Lowercased with Locale.ROOT and matched as a substring of each name; an empty query
        // matches every member.
        String search = searchInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (editMode) {
            // The editor gets the member list current at first display; later reloads do not
            // rebind it until the next bind resets editorReady.
            if (!editorReady) {
                editor.bind(splitter, members, selectedColor, editorContainer,
                        () -> notifyDefaultSelected(), allowAll ? () -> notifyEmptySelected() : null);
                editorReady = true;
            }
            editor.setFilter(search);
            requestLayout();
            return;
        }
        ThemeColors.applyPopupTheme(optionList);
        List<FormState> source = listMode ? sortedMembers : members;
        List<FormState> visibleMembers = new ArrayList<>();
        Map<Integer, String> labels = new HashMap<>();
        Map<String, Integer> indexes = new LinkedHashMap<>();
        // The "none" row is added before filtering, so search text and the category filter never
        // hide it.
        if (loaded && allowAll) {
            FormState noMember = new FormState();
            noMember.id = 0;
            noMember.name = getContext().getString(R.string.member_picker_none);
            visibleMembers.add(noMember);
        }
        for (FormState member : source) {
            if (!Objects.toString(member.name, "").toLowerCase(Locale.ROOT).contains(search)) continue;
            // Members whose groupId is not a loaded option count as category 0. With selectedId 5
            // only members of known group 5 remain, and with 0 only ungrouped or unknown-group
            // members remain.
            int category = options.containsKey(member.groupId) ? member.groupId : 0;
            if (selectedId != -1 && selectedId != category) continue;
            if (listMode) {
                String label = sectionLabels.get(member.id);
                // sortedMembers is ordered by label, so each label forms one run; only its first
                // member gets a header entry and an index position, which is 1 for the first "A"
                // when the "none" row comes first.
                if (!indexes.containsKey(label)) {
                    indexes.put(label, visibleMembers.size());
                    labels.put(member.id, label);
                }
            }
            visibleMembers.add(member);
        }
        // The grid gets 12dp side padding and the list none.
        int side = dp(listMode ? 0 : 12);
        recycler.setPadding(side, 0, side, dp(12));
        adapter.configure(listMode, defaultId, selectedColor, labels);
        adapter.setList(visibleMembers);
        // Before loading the empty view stays hidden even though the list is empty.
        emptyView.setVisibility(loaded && visibleMembers.isEmpty() ? View.VISIBLE : View.GONE);
        buildIndex(indexes);
        // Each rebuild jumps back to the top, since filtering can shrink the list below the old
        // scroll position.
        layoutManager.scrollToPositionWithOffset(0, 0);
        requestLayout();
    }

    public final void notifyDefaultSelected() {
        // Reports the whole split as JSON together with the splitter total rather than the
        // original amount.
        notifySelected(splitter.toJson(), splitter.total);
    }

    public final void notifyEmptySelected() {
        notifySelected(null, amount);
    }

    public final void notifySelected(String memberId, double share) {
        // Read before dismiss because detaching clears listener in onDetachedFromWindow.
        MemberSelectListener selectListener = listener;
        dismiss();
        if (selectListener != null) selectListener.onMemberSelected(memberId, share);
    }

    public final void onMemberClick(FormState member) {
        // Row id 0 is the "none" row and is reported as a null member id.
        notifySelected(member.id == 0 ? null : member.id.toString(), amount);
    }

    public final void reloadMembers() {
        // Splitter ids and the ledger are copied on the main thread, so the background task reads
        // only these copies.
        int currentId = ++requestId;
        BillBook ledger = this.ledger;
        List<Integer> currentMemberIds = new ArrayList<>();
        for (Splitter.Member member : splitter.members) currentMemberIds.add(member.memberId);
        TaskRunner.submitCached(() -> buildMemberList(ledger, currentMemberIds, currentId));
    }

    public final void buildMemberList(BillBook ledger, List<Integer> currentMemberIds, int currentId) {
        List<FormState> localMembers = new ArrayList<>(BillDatabase.getInstance().listMembers(ledger));
        List<FormState> localMemberSnapshot = localMembers;
        Map<Integer, String> options = new LinkedHashMap<>();
        // Category options are loaded only for ledgers without a sync id, or when there is no
        // ledger.
        if (ledger == null || !ledger.hasSyncId()) {
            for (CommonGroup group : BillDatabase.getInstance().listCommonGroups(8)) {
                options.put(group.cmgid, group.name);
            }
        }
        List<Integer> invalidMemberIds = new ArrayList<>();
        // A splitter member missing from the ledger list is looked up: a different bookSid marks
        // it for removal, and status 1 in the same book puts it back at the front. Any other
        // status in the same book is neither added nor removed.
        for (Integer memberId : currentMemberIds) {
            if (ListStreams.stream(localMemberSnapshot).anyMatch(member -> memberId.equals(member.id))) continue;
            FormState member = BillDatabase.getInstance().getMember(memberId);
            String ledgerSid = ledger == null || !ledger.hasSyncId() ? null : ledger.sBid;
            if (member != null && !Objects.equals(ledgerSid, member.bookSid)) invalidMemberIds.add(memberId);
            if (member != null && Integer.valueOf(1).equals(member.status) && Objects.equals(ledgerSid, member.bookSid)) {
                localMembers.add(0, member);
            }
        }
        // The Chinese-locale index with extra English labels assigns each trimmed name an initial
        // bucket; any label that is not one letter A to Z becomes "#".
        AlphabeticIndex.ImmutableIndex alphaIndex = new AlphabeticIndex<>(Locale.CHINA)
                .addLabels(Locale.ENGLISH)
                .buildImmutableIndex();
        Map<Integer, String> sectionLabels = new HashMap<>();
        for (FormState member : localMembers) {
            String name = member.name == null ? "" : member.name.trim();
            String label = alphaIndex.getBucket(alphaIndex.getBucketIndex(name)).getLabel();
            sectionLabels.put(member.id, label.matches("[A-Z]") ? label : "#");
        }
        RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(Locale.CHINA);
        // With numeric collation "Member 2" sorts before "Member 10".
        collator.setNumericCollation(true);
        List<FormState> sortedMembers = new ArrayList<>(localMembers);
        // Sorted by label first, and "#" comes before "A" in String order, then by collator order
        // of the names.
        sortedMembers.sort((first, second) -> {
            int byLabel = sectionLabels.get(first.id).compareTo(sectionLabels.get(second.id));
            return byLabel != 0 ? byLabel : collator.compare(Objects.toString(first.name, ""), Objects.toString(second.name, ""));
        });
        TaskRunner.postToMain(() -> applyMemberList(currentId, localMembers, sortedMembers, sectionLabels, options, ledger, invalidMemberIds));
    }

    public final void applyMemberList(int currentId, List<FormState> localMembers, List<FormState> sortedMembers,
                                 Map<Integer, String> sectionLabels, Map<Integer, String> options,
                                 BillBook ledger, List<Integer> invalidMemberIds) {
        // 丢弃过期的加载结果
        if (currentId != requestId) return;
        this.members = localMembers;
        this.sortedMembers = sortedMembers;
        this.sectionLabels = sectionLabels;
        loaded = true;
        this.options = options;
        rebuildOptions();
        // For a primary ledger with segments and no group key, every member with a null status is
        // added to the splitter, and the default id is recomputed from the result.
        if (ledger != null && ledger.isPrimaryBook() && segmentEnabled && groupKey == null) {
            for (FormState member : localMembers) {
                if (member.status == null) splitter.addMember(member.id);
            }
            defaultId = splitter.members.isEmpty() ? 0 : splitter.members.get(0).memberId;
        }
        // Measured before invalid members are removed, so a splitter that had two members and
        // loses one still opens the editor.
        boolean canSplit = splitter.members.size() > 1;
        for (int memberId : invalidMemberIds) splitter.removeMember(memberId);
        // Set directly rather than through setMode, so no keyboard or focus handling runs;
        // editorReady is still false from bind, so refreshSelection binds the editor.
        editMode = segmentEnabled && canSplit;
        if (segmentEnabled) segments.setSelectedSegment(editMode ? 1 : 0);
        refreshSelection();
    }

    @Override
    public void onBackPressed() {
        // Back goes first to the editor, then ends a search, and only then closes the sheet.
        if (editMode && editor.handleBackPress()) return;
        if (searching) setSearching(false);
        else dismiss();
    }

    @Override
    public void onDetachedFromWindow() {
        // Any load still in flight is dropped, and no selection can be reported once the sheet is
        // gone.
        requestId++;
        listener = null;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        // The detector sees every event after the children, whether they consumed it or not, and
        // its result does not change the return value.
        gestureDetector.onTouchEvent(event);
        return handled;
    }

    public static boolean isTouchInside(View target, MotionEvent event) {
        // Hidden views and views with no visible area never count as touched.
        if (target == null || !target.isShown()) return false;
        android.graphics.Rect rect = new android.graphics.Rect();
        if (!target.getGlobalVisibleRect(rect)) return false;
        int[] window = new int[2];
        target.getRootView().getLocationOnScreen(window);
        // Raw screen coordinates are shifted into the root view's space before the test: with the
        // root at screen (0, 48), a raw touch at (100, 300) is tested as (100, 252).
        return rect.contains((int) event.getRawX() - window[0], (int) event.getRawY() - window[1]);
    }

    @Override
    public String getSectionTitle(int position) {
        // The editor page has no section titles.
        return editMode ? null : sectionLabels.get(adapter.getItem(position).id);
    }

    // 横向滑动在选择与分摊编辑之间切换
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiped = false;
                // In edit mode the sheet can be dragged only when the touch starts within 56dp of
                // the anchor top.
                sheetBehavior.setDraggable(!editMode || downY < focusAnchor.getTop() + dp(56));
                // A swipe can start only below the anchor top, away from the index panel, and in
                // edit mode outside the editor's list.
                swiping = loaded && segmentEnabled && !searching && downY >= focusAnchor.getTop()
                        && !isTouchInside(indexPanel, event)
                        && !(editMode && !editor.isTouchOutsideList(event));
                break;
            case MotionEvent.ACTION_MOVE:
                if (swiping) {
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    // Vertical movement past the slop that is at least as large as the horizontal
                    // movement ends swipe tracking for the rest of the gesture.
                    if (Math.abs(dy) > slop && Math.abs(dy) >= Math.abs(dx)) {
                        swiping = false;
                    } else if (Math.abs(dx) > slop && (editMode ? dx > 0f : dx < 0f)) {
                        swiped = true;
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger cancels the swipe.
                swiping = false;
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swiped) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            // Speed in pixels per second, with the duration kept at least 1ms to avoid division by
            // zero: 40dp over 50ms gives 800dp per second.
            float velocity = dx * 1000f / Math.max(1L, event.getEventTime() - event.getDownTime());
            // Either 56dp of travel or 450dp per second is enough to select the segment for the
            // swipe direction.
            if (Math.abs(dx) >= dp(56) || Math.abs(velocity) >= dp(450)) {
                segments.setSelectedSegment(dx < 0f ? 1 : 0);
            }
        }
        // swiped is kept across moves and cleared on up or cancel, so every event in a swipe
        // gesture is consumed here.
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE) swiped = false;
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int decoration = bottomInset();
        // The bottom inset goes under the picker in picker mode and under the editor container in
        // edit mode.
        focusAnchor.setPadding(insets.left, 0, insets.right, editMode ? 0 : decoration);
        editorContainer.setPadding(editorContainer.getPaddingLeft(), editorContainer.getPaddingTop(),
                editorContainer.getPaddingRight(), basePaddingBottom + (editMode ? decoration : 0));
        int availableWidth = Math.max(0, View.MeasureSpec.getSize(widthMeasureSpec) - insets.left - insets.right);
        int contentWidthSpec = View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // The segments get at most 144dp and leave 120dp for the header buttons: 360dp of width
        // gives 144dp, and 200dp gives 80dp.
        int segmentMax = Math.max(0, availableWidth - dp(120));
        int segmentWidth = Math.min(dp(144), segmentMax);
        if (segments.getLayoutParams().width != segmentWidth) {
            segments.getLayoutParams().width = segmentWidth;
            segments.forceLayout();
        }
        // The grid uses 72dp columns after 24dp of padding: 360dp gives (360 - 24) / 72 = 4
        // columns.
        int availableColumns = listMode ? 1 : Math.max(1, (availableWidth - dp(24)) / dp(72));
        if (layoutManager.getSpanCount() != availableColumns) layoutManager.setSpanCount(availableColumns);
        View content = editMode ? editor : pickerPanel;
        // Chrome is the 56dp header, the anchor's bottom padding, and 40dp when the index panel is
        // visible; the editor container adds its measured height.
        int chrome = dp(56) + focusAnchor.getPaddingBottom() + (indexPanel.getVisibility() == View.VISIBLE ? dp(40) : 0);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        if (editMode) {
            editorContainer.measure(contentWidthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            chrome += editorContainer.getMeasuredHeight();
        }
        // Content is capped at 86% of the screen and kept at least 40% of it, both minus chrome: a
        // 2000px screen with 300px chrome gives 1420px at most and 500px at least.
        int maxContent = Math.max(0, Math.min(heightSize, Math.round(screenHeight * 0.86f)) - chrome);
        int minContent = Math.max(0, Math.min(maxContent, Math.round(screenHeight * 0.4f) - chrome));
        int contentHeight;
        if (editMode) {
            editor.measure(contentWidthSpec, View.MeasureSpec.makeMeasureSpec(maxContent, View.MeasureSpec.AT_MOST));
            int desired = editor.getMeasuredHeight();
            contentHeight = desired;
        } else if (listMode) {
            contentHeight = Math.min(Math.round(screenHeight * 0.55f), adapter.getItemCount() * dp(96));
        } else {
            int rows = (adapter.getItemCount() + availableColumns - 1) / availableColumns;
            // Rows round up: 9 items in 4 columns give 3 rows, so max(120, 216) + 12 = 228dp.
            contentHeight = Math.max(dp(120), rows * dp(72)) + dp(12);
        }
        int contentSize = Math.min(maxContent, Math.max(minContent, contentHeight));
        // Layout params change only when the height differs, which avoids forcing a new layout on
        // every measure.
        if (content.getLayoutParams().height != contentSize) {
            content.getLayoutParams().height = contentSize;
            content.forceLayout();
            focusAnchor.forceLayout();
        }
        // The index strip is 16dp per entry, never taller than the content.
        indexStrip.getLayoutParams().height = Math.min(contentSize, indexStrip.getChildCount() * dp(16));
        // The peek height covers content plus chrome, so the sheet opens at the full computed
        // height.
        sheetBehavior.setPeekHeight(contentSize + chrome);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
