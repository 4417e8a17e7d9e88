/*
 * Edits one bill record held in a shared MutableLiveData: tiles, sheets and text fields write into
 * that record, and the view redraws from each value it gets back. Redrawing happens in two passes.
 * bindBill sets the cheap fields at once and starts a background load of the book, accounts,
 * members, contact, merchant, category and tags. refreshViews then paints those results on the
 * main thread. The bill observer, amount watcher, tile click and segment listeners are added in
 * onAttachedToWindow and removed in onDetachedFromWindow. The remark, discount and tag panels
 * cover the form by hiding child 0 and adding a full-size child; inputMode tracks which one, if
 * any, is open.
 */
package app.keeping;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import accessibility.rule.sync.EltaRioManager;
import accessibility.rule.sync.SplitItem;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.garmevan.mutongji.R;
import com.garmevan.mutongji.views.CategoryIconView;
import com.garmevan.mutongji.views.ShakeTextView;

import ledger.Account;
import ledger.BillRecord;
import ledger.BillBook;
import ledger.BillType;
import ledger.CommonGroup;
import ledger.FormState;
import ledger.Tag;

import app.util.TaskRunner;
import app.util.FileLogger;
import app.util.ColorUtils;
import app.util.ThemeColors;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import app.ui2.BookGridView;
import app.ui2.CashSheetView;
import app.ui2.DateTimePicker;
import app.ui2.ExcludeDialog;
import app.ui2.MemberPickerView;
import app.ui2.PickerView;
import app.ui2.CategoryPicker;

import app.db.BillDatabase;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;


import app.ledger.SelectorItem;
import app.ui.ChipAdapter;
import app.ui.CategoryAdapter;

/**
 * Bill editing panel bound to the shared bill live data from EltaRioManager. Every edit changes the
 * current Bill in place and calls setValue, so bindBill and other observers redraw. Sheets and
 * inline panels (remark, discount, tags) each edit single fields.
 */
@SuppressLint("ViewConstructor")
public class BillEditView extends LinearLayout implements View.OnClickListener {
    /**
     * True while the bottom panel sits in place. toggleBottomPanel flips it after each slide, and
     * every attach sets it back to true.
     */
    private boolean expanded = true;

    /**
     * Height of llBottom in pixels, read once by measureBottom a second after construction. While
     * it is null, toggleBottomPanel does nothing.
     */
    private Float bottomHeight = null;
    /**
     * Tint for the save button, app icon, tile chips and every sheet. refreshViews replaces this
     * default with the config tint or the book's foreColor.
     */
    private int themeColor = 0xffffa000;
    private TextView tvMoney;
    private ImageButton ivClose;
    private TextView tvMask;

    private TextView tvBook;
    private ImageView ivBook;
    private TextView tvAccountName;
    private ImageView ivAccount;
    private TextView tvAccountTitle;
    private ImageView ivToAccount;
    private TextView tvToAccountName;
    private TextView tvRemark;
    private TextView tvCategory;
    private TextWatcher amountWatcher;

    private LinearLayout llContent;
    private LinearLayout llBottom;
    private LinearLayout toCashTile;
    private SegmentedControl<String> segmentedControl;
    /**
     * Adapter for the tile chips in the flex list. Its click listener exists only while the view
     * is attached.
     */
    private ChipAdapter tagFlowAdapter;
    private CategoryPicker categorySheet;
    private BookGridView bookSheet;
    private DateTimePicker dateSheet;
    private MemberPickerView memberSheet;
    private PickerView pickerSheet;
    /**
     * Set by showCashSheet and read back in onCashSelected. The field holds only the most recent
     * opening.
     */
    private boolean pickingToAccount;
    private CashSheetView cashSheet;
    private ExcludeDialog excludeSheet;
    /**
     * Kept in a field so that onDetachedFromWindow removes the same listener instance that
     * onAttachedToWindow added.
     */
    private SegmentedControl.OnSegmentSelectedListener<String> segmentListener;
    private ShakeTextView errorTip;

    private TextView tvSave;
    private ImageView ivAppIcon;

    private CategoryIconView ivCategory;

    /**
     * Set by the host and may be null; every use checks it first.
     */
    private BookkeepingCallback callback;
    /**
     * Adapter of the tag tree in the tag panel. It is created anew each time that panel is
     * inflated.
     */
    private CategoryAdapter tagAdapter;
    /**
     * Flat list of the current book's tags, replaced by loadTags on a background thread. It is
     * used to turn ids back into names and Tag objects.
     */
    private List<Tag> allTags = new ArrayList<>();
    /**
     * Tag ids picked in the tag panel, in the order they were picked. The list is seeded from
     * selectedTags each time the panel opens.
     */
    private List<Integer> selectedTagIds   = new ArrayList<>();
    /**
     * The bill's tags as last loaded or synced. bindBill and refreshViews both pass this list into
     * the tile list.
     */
    private List<Tag> selectedTags= new ArrayList<>();
    /** Counts bindBill's loads, so that a load overtaken by a newer one before it starts is skipped. */
    private volatile int loadGeneration;

    /**
     * Shared holder of the bill being edited. Every handler reads the current record from it,
     * changes that record in place and sets it back.
     */
    private final MutableLiveData<BillRecord> billLiveData;
    /**
     * Results of the latest background load. loadBillDetails writes them off the UI thread;
     * refreshViews and the sheets read them.
     */
    private BillBook book;
    private Account fromCash;
    private Account toCash;

    private FormState member;
    private FormState payer;
    private CommonGroup contact;
    private CommonGroup merchant;

    private BillType category;

    /**
     * Which inline panel is open. NONE means the main form is showing.
     */
    private InputMode inputMode = InputMode.NONE;

    /**
     * The inline panel now added over the form, or null. hideInputView drops this reference, so
     * each opening inflates a fresh panel.
     */
    private View inputView = null;

        /**
         * True only while bindBill writes the formatted amount into tvMoney. The amount watcher
         * skips that change instead of parsing it back.
         */
        private boolean updatingAmount = false;

    /**
     * Held in a final field so the same Observer instance is both registered on attach and removed
     * on detach. A fresh this::bindBill reference would be a different object and would not match
     * in removeObserver.
     */
    private final Observer<BillRecord> billObserver = this::bindBill;

    /**
     * Which inline panel covers the form. With NONE the back key is passed to the callback rather
     * than closing a panel.
     */
    public enum InputMode { NONE, REMARK, DISCOUNT, TAG }

    /**
     * Host actions for close, save and the app icon. Each call is skipped while no callback is
     * set.
     */
    public interface BookkeepingCallback {
        void onSave();

        void onAppIconClick();

        void onClose();
    }

    /**
     * The bill holder is fetched before initViews runs, because initViews ends by binding the
     * current bill.
     */
    public BillEditView(Context context) {
        super(context);

        billLiveData = EltaRioManager.getInstance().getBillLiveData();

        initViews();
    }

    /**
     * Back and settings keys act on key down only. With an inline panel open, the key closes that
     * panel and the event is consumed. Otherwise onClose is called and the event still goes on to
     * super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode()==KeyEvent.KEYCODE_SETTINGS) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (inputMode != InputMode.NONE) {
                    hideInputView();
                    return true;                 } else {
                                        if (callback != null) callback.onClose();
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Wires the listeners that onDetachedFromWindow removes. observeForever delivers the current
     * bill at once if one has been set, so bindBill runs again here after its first run in
     * initViews.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        expanded = true;

        billLiveData.observeForever(billObserver);
        tvMoney.addTextChangedListener(amountWatcher);

        // The tiles are rebuilt on every change, so each click looks up its item by position and
        // reads the bill fresh from the holder.
        tagFlowAdapter.setOnItemClickListener((xAction, v, position) -> {
            SelectorItem c = tagFlowAdapter.getItem(position);

            BillRecord bill = billLiveData.getValue();
            if (bill == null) {
                return;
            }

            // Tile types: 1 date, 2 member, 3 tag, 4 discount, 5 reimburse toggle, 6 exclude, 7
            // payer, 8 merchant, 9 book, 10 account, 11 contact. Other values do nothing.
            switch (c.getType()) {
                case SelectorItem.TYPE_TIME:
                    // The date sheet opens on the bill's time, or on the current time when
                    // billTime is unset.
                    long timestamp = System.currentTimeMillis();
                    if (billLiveData.getValue() != null && billLiveData.getValue().billTime != null) {
                        timestamp = billLiveData.getValue().billTime;
                    }
                    showDateSheet(new Date(timestamp));
                    break;
                case SelectorItem.TYPE_MEMBER:
                    showMemberSheet();
                    break;
                case SelectorItem.TYPE_TAG:
                    showTagSheet();
                    break;
                case SelectorItem.TYPE_DISCOUNT:
                    showDiscountSheet(bill.discount);
                    break;
                case SelectorItem.TYPE_CLAIM:
                    // Toggles reimbursement: 1 becomes null, and anything else becomes 1. Turning
                    // it on also sets excludeBudget to 1, unless the kv setting exists with a
                    // value other than "1" or "true". For example, a stored "0" leaves
                    // excludeBudget alone. Turning reimbursement off leaves excludeBudget as it
                    // was.
                    if (Objects.equals(bill.canReimbursement, 1)) {
                        bill.canReimbursement = null;
                    } else {
                        bill.canReimbursement = 1;
                        String defValue = BillDatabase.getInstance().getKvValue("kv_baoxiao_reckon_out");
                        if (defValue == null || "1".equals(defValue) || "true".equals(defValue)) {
                            bill.excludeBudget = 1;
                        }
                    }
                    billLiveData.setValue(bill);
                    break;
                case SelectorItem.TYPE_MORE:
                    // Both flags are passed as booleans; only the value 1 counts as set.
                    showExcludeSheet(Objects.equals(bill.noStatistics, 1),Objects.equals(bill.excludeBudget, 1));
                    break;
                case SelectorItem.TYPE_PAYER:
                    showPayerSheet();
                    break;
                case SelectorItem.TYPE_MERCHANT:
                    showGroupSheet(PickerView.PickerType.MERCHANT);
                    break;
                case SelectorItem.TYPE_CONTACT:
                    showGroupSheet(PickerView.PickerType.CONTACT);
                    break;
                case SelectorItem.TYPE_BOOK:
                    showBookSheet();
                    break;
                case SelectorItem.TYPE_ACCOUNT:
                    showCashSheet(false);
                    break;
            }
        });

        segmentListener = (segment, isSelected, reselected) -> {
            // Only the newly selected segment counts. setSelectedSegment in bindBill also arrives
            // here, with the type already equal to the bill's, so it rewrites nothing.
            if (!isSelected) {
                return;
            }
            BillRecord bill = billLiveData.getValue();
            if (bill == null) {
                return;
            }

            // Maps segment position to bill.income: 0 gives 2, 1 gives 1, and 2 gives 3. This is
            // the reverse of bindBill's setSelectedSegment mapping. Any other position also gives
            // 2.
            int type;
            int incomeEnum = segment.getAbsolutePosition();
            if (incomeEnum == 1) {
                type = 1;
            } else if (incomeEnum == 2) {
                type = 3;
            } else {
                type = 2;
            }

            // Only a real change is written. The category id is cleared, or set to the fixed 497
            // for type 3, and then the bill is published. For example, moving from segment 0 to 2
            // sets income 3 and tid 497.
            if (type != bill.income) {
                bill.income = type;
                bill.tid = null;
                if (type == 3) {
                    bill.tid = 497;
                }
                billLiveData.setValue(bill);
            }
        };
        // Added only while attached; onDetachedFromWindow removes it.
        segmentedControl.addOnSegmentSelectListener(segmentListener);

    }

    /**
     * Routes clicks from the views wired in initViews by their id. The mask and the content area
     * both toggle the bottom panel, and close and cancel both call onClose.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_close || id == R.id.tv_cancel) {
            if (callback != null) callback.onClose();
        } else if (id == R.id.tv_save) {
            if (callback != null) callback.onSave();
        } else if (id == R.id.tv_mask || id == R.id.ll_content) {
            toggleBottomPanel();
        } else if (id == R.id.book_tile) {
            showBookSheet();
        } else if (id == R.id.cash_tile) {
            showCashSheet(false);
        } else if (id == R.id.to_cash_tile) {
            showCashSheet(true);
        } else if (id == R.id.remark_tile) {
            showRemarkSheet();
        } else if (id == R.id.fl_category) {
            // For a transfer (income 3), or when there is no bill, the category tile does nothing.
            BillRecord bill = EltaRioManager.getInstance().getBillLiveData().getValue();
            if (bill == null || bill.income == 3) {
                                                return;
            }
            showCategorySheet();
        } else if (id == R.id.app_icon) {
                        if (callback != null) callback.onAppIconClick();
        }
    }

    /**
     * Undoes onAttachedToWindow and clears each created sheet's callback, so no sheet keeps a
     * callback into this view after it leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        billLiveData.removeObserver(billObserver);

        tvMoney.removeTextChangedListener(amountWatcher);

        tagFlowAdapter.setOnItemClickListener(null);

        segmentedControl.removeOnSegmentSelectListener(segmentListener);

        if (memberSheet != null) memberSheet.listener = null;
        if (pickerSheet != null) pickerSheet.selectionListener = null;
        if (cashSheet != null) cashSheet.setOnCashSelected(null);
        if (bookSheet != null) bookSheet.setOnBookSelected(null);
        if (categorySheet != null) categorySheet.setOnCategorySelected(null);
        if (dateSheet != null) dateSheet.setOnDateTimeChanged(null);

                // Closes any open inline panel and shows the form again, so a later attach starts
                // from the form.
                hideInputView();

        if (excludeSheet != null) excludeSheet.setOnExcludeChanged(null);
    }

    /**
     * Entry point for the observer, also called once from initViews. It applies the fields that
     * need no lookup, then starts loadBillDetails. A null bill is only logged.
     */
    public void bindBill(BillRecord bill) {
        if (bill == null) {
            FileLogger.getInstance().logAsync("onBillChanged: bill is null");
            return;
        }

        FileLogger.getInstance().logAsync(String.format(Locale.getDefault(),
                "onBillChanged: bid=%d, amount=%.2f, tid=%d, income=%d, cid=%d",
                bill.bid != null ? bill.bid : -1,
                bill.amount != null ? bill.amount : 0.0,
                bill.tid != null ? bill.tid : -1,
                bill.income,
                bill.cid != null ? bill.cid : -1));

        // Rebuilt on every change, so whatever the tiles take from the bill itself updates at
        // once.
        List<SelectorItem> tileList = SelectorItem.buildOptionsFull(bill, book, fromCash, selectedTags, member, payer, contact, merchant,
                EltaRioManager.getInstance().getConfig());
        tagFlowAdapter.setList(tileList);

        // Income 2, 1 and 3 select segments 0, 1 and 2, and the to-account tile shows only for 3.
        // Any other income value leaves both as they were.
        if (bill.income == 2) {
            segmentedControl.setSelectedSegment(0);
            toCashTile.setVisibility(GONE);
        } else if (bill.income == 1) {
            segmentedControl.setSelectedSegment(1);
            toCashTile.setVisibility(GONE);
        } else if (bill.income == 3) {
            segmentedControl.setSelectedSegment(2);
            toCashTile.setVisibility(VISIBLE);
        }

        // Rounds the amount to cents and drops trailing zeros. For example, 12.5 shows as "12.5",
        // while 100.0 becomes 100.00, then 1E+2, and toPlainString gives "100". The text is set
        // only when it differs. A null amount throws on unboxing, and the catch leaves the field
        // as it was.
        try {
            String amountStr = BigDecimal.valueOf(bill.amount)
                    .setScale(2, RoundingMode.HALF_UP)
                    .stripTrailingZeros()
                    .toPlainString();
            if (!amountStr.equals(tvMoney.getText().toString())) {
                updatingAmount = true;
                tvMoney.setText(amountStr);
                updatingAmount = false;
            }
        } catch (Exception ignored) {
        }

        // A null remark shows as an empty line.
        tvRemark.setText(bill.remark == null ? "" : bill.remark);

        // The lookups run off the UI thread, one at a time and the newest last, and refreshViews
        // is posted back when they finish. Until then the tiles built above show the book, member,
        // payer and tags from the previous load.
        int generation = ++loadGeneration;
        TaskRunner.submitCached(() -> loadBillDetails(bill, generation));
    }

    /**
     * Runs on a TaskRunner thread. Because the method is synchronized, two loads never interleave
     * their writes to the shared fields. A load that runs to the end replaces each of book,
     * fromCash, toCash, member, payer, contact, merchant, category and selectedTags, storing null
     * or an empty list when there is no id.
     */
    private synchronized void loadBillDetails(BillRecord bill, int generation) {
        if (generation != loadGeneration) return;
        try {
            book = bill.bid != null ? BillDatabase.getInstance().getBillBook(bill.bid) : null;
            if (book != null) {
                // Writes sBid into the shared bill without calling setValue, so no observer is
                // notified.
                bill.sBid = book.sBid;
            }

            if (bill.cid != null) {
                fromCash = BillDatabase.getInstance().getCash(bill.cid);
            } else {
                fromCash = null;
            }

            if (bill.toCid != null) {
                toCash = BillDatabase.getInstance().getCash(bill.toCid);
            } else {
                toCash = null;
            }

            // members holds one member id or a split as JSON; only a plain id names a member here,
            // and a split shows as its member count. payer is a plain id; a non-numeric value
            // throws, and the catch below logs it. The remaining lookups are then skipped and
            // refreshViews is not posted.
            Integer memberId = bill.getMemberCount();
            if (memberId != null) {
                member = BillDatabase.getInstance().getMember(memberId);
            } else {
                member = null;
            }

            if (bill.payer != null && !bill.payer.isEmpty()) {
                payer = BillDatabase.getInstance().getMember(
                        Integer.parseInt(bill.payer));
            } else {
                payer = null;
            }

            contact = bill.contact != null ? BillDatabase.getInstance().findGroupType2(bill.contact) : null;
            merchant = bill.merchantId != null ? BillDatabase.getInstance().findGroupType4(bill.merchantId) : null;

            // A category with a positive fatherTid gets its parent attached, which refreshViews
            // shows as "parent·child".
            if (bill.tid != null) {
                category = BillDatabase.getInstance().getBillType(bill.tid);
                if (category != null && category.fatherTid != null && category.fatherTid > 0) {
                    category.parent = BillDatabase.getInstance().getBillType(category.fatherTid);
                }
            } else {
                category = null;
            }

            // bill.tags is passed as stored: the comma-joined id string that syncSelectedTags
            // writes.
            if (bill.tags != null && !bill.tags.isEmpty()) {
                selectedTags = BillDatabase.getInstance().listTagsByIds(bill.tags);
            } else {
                selectedTags = new ArrayList<>();
            }

            // The posted call reads the shared fields as they stand when it runs on the main
            // thread.
            TaskRunner.postToMain(this::refreshViews);
        } catch (Exception e) {
            FileLogger.getInstance().logException("onBillChanged", e);
        }
    }

    /**
     * Paints the looked-up values and re-tints the form for the current book. Here it is only
     * posted from loadBillDetails.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void refreshViews() {
        // The config tint is the default, and a book with a foreColor overrides it. Sheets opened
        // later read the result from themeColor.
        themeColor = EltaRioManager.getInstance().getConfig().tintColor;
        if (book != null) {
            if (book.foreColor != null) themeColor = book.foreColor;
        }
        ivAppIcon.setColorFilter(themeColor);
        ((GradientDrawable) tvSave.getBackground()).setColor(themeColor);
        tvSave.setTextColor(ColorUtils.contrastTextColor(themeColor, .8f));

        // The chip adapter is redrawn in full only when the tint actually changed.
        int tint = tagFlowAdapter.getDefaultColor();
        if (tint != themeColor) {
            tagFlowAdapter.setDefaultColor(themeColor);
            tagFlowAdapter.notifyDataSetChanged();
        }

        // A non-empty customIcon is loaded with Glide, using the default drawable both as
        // placeholder and on error. With no book, a fixed label and the default icon show.
        if (book != null) {
            if (book.customIcon != null && !book.customIcon.isEmpty()) {
                Glide.with(getContext()).load(book.customIcon).placeholder(R.drawable.daily).error(R.drawable.daily).into(ivBook);
            } else {
                ivBook.setImageResource(R.drawable.daily);
            }
            tvBook.setText(book.name);
        } else {
            tvBook.setText("未知账本");
            ivBook.setImageResource(R.drawable.daily);
        }

                // A transfer (income 3) switches the account title text and draws the amount in
                // black. Otherwise income 2 uses the config payout colour, and any other value
                // uses the income colour.
                BillRecord currentBill = billLiveData.getValue();
        if (currentBill.income == 3) {
            tvAccountTitle.setText("转出账户");
            tvMoney.setTextColor(Color.BLACK);
        } else {
            tvAccountTitle.setText("账户");
            if (billLiveData.getValue().income == 2) {
                tvMoney.setTextColor(EltaRioManager.getInstance().getConfig().payoutColor);
            } else {
                tvMoney.setTextColor(EltaRioManager.getInstance().getConfig().incomeColor);
            }
        }

        // A missing account shows a fixed placeholder name and the default cash icon; the target
        // account below is handled the same way.
        if (fromCash != null) {
            tvAccountName.setText(fromCash.name);
            if (fromCash.customIcon != null && !fromCash.customIcon.isEmpty()) {
                Glide.with(getContext()).load(fromCash.customIcon).placeholder(R.drawable.def_cash).error(R.drawable.def_cash).into(ivAccount);
            } else {
                ivAccount.setImageResource(R.drawable.def_cash);
            }
        } else {
            tvAccountName.setText("无账户");
            ivAccount.setImageResource(R.drawable.def_cash);
        }

        if (toCash != null) {
            tvToAccountName.setText(toCash.name);
                        if (toCash.customIcon != null && !toCash.customIcon.isEmpty()) {
                Glide.with(getContext()).load(toCash.customIcon).placeholder(R.drawable.def_cash).error(R.drawable.def_cash).into(ivToAccount);
            } else {
                ivToAccount.setImageResource(R.drawable.def_cash);
            }
        } else {
            tvToAccountName.setText("无账户");
            ivToAccount.setImageResource(R.drawable.def_cash);
        }

        // For example, a child named Lunch under a parent named Food shows "Food·Lunch" in dark
        // grey. Without a category, a prompt shows in light grey.
        if (category != null) {
            ivCategory.setCategory(category);
                        String categoryName = category.getDisplayName();
            if (category.parent != null) {
                String parentName = category.parent.getDisplayName();
                categoryName = parentName + "·" + categoryName;
            }
            tvCategory.setText(categoryName);
            tvCategory.setTextColor(Color.parseColor("#333333"));
        } else {
            ivCategory.setCategory(null);
            tvCategory.setText("设置分类");
            tvCategory.setTextColor(Color.parseColor("#999999"));
        }

        // The tiles are rebuilt with the fresh lookups, replacing the list that bindBill built
        // from the previous ones.
        List<SelectorItem> tileList = SelectorItem.buildOptionsFull(billLiveData.getValue(), book, fromCash, selectedTags, member,
                payer, contact, merchant, EltaRioManager.getInstance().getConfig());
        tagFlowAdapter.setList(tileList);
    }

    /**
     * Called once from the constructor. It inflates the form into this view, finds its parts,
     * builds the amount watcher and the tile list, and ends by binding the current bill.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout is added as this view's content and inflate returns
        // this view, so the lookups below search this view's tree. The inline panels rely on that
        // content being child 0.
        View view = inflater.inflate(R.layout.activity_keeping, this, true);

        ivAppIcon = view.findViewById(R.id.app_icon);
        ivAppIcon.setOnClickListener(this);
        tvMoney = view.findViewById(R.id.tv_money);
        ivClose = view.findViewById(R.id.iv_close);
        tvMask = view.findViewById(R.id.tv_mask);
        tvBook = view.findViewById(R.id.tv_book);
        ivBook = view.findViewById(R.id.iv_book);
        tvAccountName = view.findViewById(R.id.tv_account_name);
        ivAccount = view.findViewById(R.id.iv_account);
        tvAccountTitle = view.findViewById(R.id.tv_account_title);
        ivToAccount = view.findViewById(R.id.iv_to_account);
        tvToAccountName = view.findViewById(R.id.tv_to_account_name);
        tvRemark = view.findViewById(R.id.tv_remark);
        tvCategory = view.findViewById(R.id.tv_category);
        errorTip = view.findViewById(R.id.error_tip);

        ivCategory = view.findViewById(R.id.iv_category);
        ivCategory.setIconStyle(EltaRioManager.getInstance().getConfig().iconStyle);
        ivCategory.setDecorationStyle(EltaRioManager.getInstance().getConfig().iconDecoration);

        // Registered only while attached; only afterTextChanged acts.
        amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                                // Text set by bindBill is skipped, so a published amount is not
                                // parsed back and published again.
                                if (updatingAmount) return;
                String text = s.toString();
                // An empty field leaves the amount unchanged, and text that does not parse is
                // ignored. The bill is published only when the value differs. For example, typing
                // 45 over a stored 45.0 writes nothing.
                if (!text.isEmpty()) {
                    try {
                        double val = Double.parseDouble(text);
                        BillRecord bill = billLiveData.getValue();
                        if (bill != null && (bill.amount == null || val != bill.amount)) {
                            bill.amount = val;
                            // A member split follows the new net amount, or the save refuses it.
                            bill.applyNetAmountToMembers();
                            billLiveData.setValue(bill);
                        }
                    } catch (NumberFormatException ignored) { }
                }
            }
        };

        llContent = view.findViewById(R.id.ll_content);
        llBottom = view.findViewById(R.id.ll_bottom);
        toCashTile = view.findViewById(R.id.to_cash_tile);

        // Captures the bottom panel's height one second after construction, once layout has had
        // time to run. Handler() posts on the looper of the constructing thread.
        new Handler().postDelayed(this::measureBottom, 1000);

        ivClose.setOnClickListener(this);
        // The close button shows only while the bottom panel is slid away.
        ivClose.setVisibility(GONE);
        tvMask.setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        tvSave = findViewById(R.id.tv_save);
        tvSave.setOnClickListener(this);
        findViewById(R.id.book_tile).setOnClickListener(this);
        findViewById(R.id.cash_tile).setOnClickListener(this);
        findViewById(R.id.to_cash_tile).setOnClickListener(this);
        findViewById(R.id.fl_category).setOnClickListener(this);
        View remarkTile = findViewById(R.id.remark_tile);
        remarkTile.setOnClickListener(this);
        // A long press clears the remark to null at once, empties the line and consumes the event.
        remarkTile.setOnLongClickListener(v -> {
            BillRecord bill = billLiveData.getValue();
            if (bill == null) {
                return false;
            }

            bill.remark = null;
            billLiveData.setValue(bill);

            tvRemark.setText("");
            return true;
        });

        segmentedControl = findViewById(R.id.segmented_control);
        // The popup theme gives the segments their text colours, as in every sheet.
        ThemeColors.applyPopupTheme(segmentedControl);

        // The tile chips are laid out in rows from the start edge by a flexbox layout manager.
        RecyclerView rlvList = view.findViewById(R.id.rlv_list);
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getContext());
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        rlvList.setLayoutManager(flexboxLayoutManager);
        tagFlowAdapter = new ChipAdapter(R.layout.item_tag_flow);
        // Chip height and colour come from the config.
        tagFlowAdapter.setHeightAndColor(EltaRioManager.getInstance().getConfig().billMenuButtonHeight,
                EltaRioManager.getInstance().getConfig().billMenuColor);
        rlvList.setAdapter(tagFlowAdapter);

        // First binding, made before any observer exists; the background load then fills in the
        // lookups.
        bindBill(billLiveData.getValue());
    }

    /**
     * Stores llBottom's height as a float for the translation animations.
     */
    private void measureBottom() {
        bottomHeight = (float) llBottom.getHeight();
    }

    /**
     * Slides llContent by the measured bottom height: down when expanded, back up when collapsed.
     * translationYBy is relative, so the two moves cancel out; with 600 px, +600 then -600 returns
     * to 0.
     */
    private void toggleBottomPanel() {
        if (bottomHeight == null) {
            return;
        }

        // The mask is disabled for the same 300 ms the slide takes, so a second tap cannot start
        // an overlapping slide.
        tvMask.setEnabled(false);
        if (!expanded) {
            llContent.animate().translationXBy(0).translationYBy(-bottomHeight).setDuration(300).start();
            ivClose.setVisibility(GONE);
        } else {
            llContent.animate().translationXBy(0).translationYBy(bottomHeight).setDuration(300).start();
            ivClose.setVisibility(VISIBLE);
        }
        expanded = !expanded;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tvMask.setEnabled(true);
            }
        },300);
    }

    /**
     * Shows the message in the error tip and shakes it. The gravity is reset on every call.
     */
    public void showError(String msg) {
        errorTip.setText(msg);
        errorTip.setGravity(Gravity.NO_GRAVITY);
        errorTip.shake();
    }

    public void setBookkeepingCallback(BookkeepingCallback callback) {
        this.callback = callback;
    }

    /**
     * Sheets are created on first use and then reused, and a sheet already on screen is not shown
     * again. The listener is set on every opening because onDetachedFromWindow clears it.
     */
    private void showBookSheet() {
        if (bookSheet == null) {
            bookSheet = new BookGridView(getContext());
        }
        if (bookSheet.isAttachedToWindow()) {
            return;
        }

        bookSheet.setOnBookSelected(this::onBookSelected);
        // Books load on a background thread while the sheet opens.
        TaskRunner.submitCached(bookSheet::loadBooks);
        bookSheet.show2();
    }

    /**
     * The sheet closes on every pick; picking the book already loaded changes nothing else.
     */
    private void onBookSelected(BillBook book) {
        bookSheet.dismiss();

        if (this.book != null && Objects.equals(book.bid, this.book.bid)) {
            return;
        }

        BillRecord bill = billLiveData.getValue();
        if (bill != null) {
            bill.bid = book.bid;
                        String newBookKey = book.sBid;
            String oldBookKey = (this.book != null) ? this.book.sBid : null;
            bill.sBid = newBookKey;

                        // When the previous book is known and the new one has a different sBid,
                        // several fields are cleared: category, account, members, payer, tags and
                        // reimbursement, plus the cached selected tags. Without a loaded previous
                        // book, nothing is cleared.
                        if (this.book != null && !Objects.equals(newBookKey, oldBookKey)) {
                                bill.tid = null;                 bill.cid = null;                 bill.members = null;                 bill.payer = null;                 bill.tags = null;                 bill.canReimbursement = null;                 this.selectedTags.clear();             }

            // Publishing reruns bindBill, whose load fetches the new book and re-tints the form.
            billLiveData.setValue(bill);
        }
    }

    /**
     * Opens the account picker for the source account, or for the transfer target when isTransfer
     * is true.
     */
    private void showCashSheet(boolean isTransfer) {
        if (cashSheet == null) {
            cashSheet = new CashSheetView(getContext());
        }
        if (cashSheet.isAttachedToWindow()) {
            return;
        }

        cashSheet.setOnCashSelected(this::onCashSelected);
        cashSheet.setBook(book);
        BillRecord bill = billLiveData.getValue();
        // The account tile may split the bill over several accounts; the transfer target may not.
        if (!isTransfer && bill != null) {
            cashSheet.bind(bill, themeColor, this::onPaymentsChanged);
        }
        cashSheet.onInflated();
        // Read back in onCashSelected to decide whether the choice fills toCid or cid.
        pickingToAccount = isTransfer;
        cashSheet.show2();
    }

    /**
     * The pick goes to toCid or cid, depending on the sheet's last opening. For a non-transfer, an
     * account flagged noStatistics marks the bill as excluded. An unflagged account does not clear
     * that flag.
     */
    private void onCashSelected(Account account) {
        cashSheet.dismiss();
        BillRecord bill = billLiveData.getValue();
        if (bill != null) {
            if (pickingToAccount) {
                bill.toCid = account.cid;
            } else {
                bill.cid = account.cid;
            }
            if (bill.income != 3) {
                if (account.noStatistics != null && account.noStatistics == 1) {
                    bill.noStatistics = 1;
                }
            }
            billLiveData.setValue(bill);
        }
    }

    /**
     * Replaces the bill's payment list with the sheet's split result and closes the sheet.
     */
    private void onPaymentsChanged(List<SplitItem> payments) {
        cashSheet.dismiss();
        BillRecord bill = billLiveData.getValue();
        if (bill != null) {
            bill.nativePayments = payments;
            billLiveData.setValue(bill);
        }
    }

    /**
     * Hands the bill's income type and the current book to the sheet, then loads categories in the
     * background while it opens.
     */
    private void showCategorySheet() {
        BillRecord bill = billLiveData.getValue();
        if (bill == null) {
            FileLogger.getInstance().logAsync("showCategorySheet: bill is null");
            return;
        }

        if (categorySheet == null) {
            categorySheet = new CategoryPicker(getContext());
        }
        if (categorySheet.isAttachedToWindow()) {
            FileLogger.getInstance().logAsync("showCategorySheet: categorySheet is attached to window");
            return;
        }

        categorySheet.setOnCategorySelected(this::onCategorySelected);
        categorySheet.setBook(book);
        categorySheet.setIncome(bill.income);
        TaskRunner.submitCached(categorySheet::loadCategories);
        categorySheet.show2();
    }

    /**
     * The sheet closes on every pick. A null category, or one without a tid, leaves the bill
     * untouched.
     */
    private void onCategorySelected(BillType category) {
        categorySheet.dismiss();
        BillRecord bill = billLiveData.getValue();
        if (bill == null || category == null || category.tid == null) {
            return;
        }
        bill.tid = category.tid;
                // Like account exclusion, the category's noStatistics flag only ever sets the flag.
                if (Integer.valueOf(1).equals(category.noStatistics)) {
            bill.noStatistics = 1;          }

        billLiveData.setValue(bill);
    }

    /**
     * Opens at the given time, tinted with the current theme colour.
     */
    private void showDateSheet(Date date) {
        if (dateSheet == null) {
            dateSheet = new DateTimePicker(getContext());
        }
        if (dateSheet.isAttachedToWindow()) {
            return;
        }

        dateSheet.setOnDateTimeChanged(this::onDateSelected);
        dateSheet.setDate(date);
        dateSheet.setTintColor(themeColor);
        dateSheet.show2();
    }

    /**
     * Stores the chosen moment as epoch milliseconds.
     */
    private void onDateSelected(Date date) {
        dateSheet.dismiss();
        BillRecord bill = billLiveData.getValue();
        if (bill != null) {
            bill.billTime = date.getTime();
            billLiveData.setValue(bill);
        }
    }

    /**
     * Needs a bill. The stored members value is passed in with the current book and tint.
     */
    private void showMemberSheet() {
        if (memberSheet == null) {
            memberSheet = new MemberPickerView(getContext());
        }
        if (memberSheet.isAttachedToWindow()) {
            return;
        }
        BillRecord bill = billLiveData.getValue();
        if (bill == null) {
            return;
        }

        // bind shows the sheet. The split is made against the net amount (amount less discount),
        // the total BillDatabase.insertMemberSplit checks on save.
        memberSheet.bind(book, R.string.popup_member_title, bill.members, bill.getNetAmount(), true,
                themeColor, this::onMemberSelected);
    }

    private void onMemberSelected(String members, double share) {
        BillRecord bill = billLiveData.getValue();
        if (bill != null) {
            // A single member id, a split as JSON, or null when no member is chosen.
            bill.members = members;
            billLiveData.setValue(bill);
        }
    }

    /**
     * Shares pickerSheet with showGroupSheet, so only one of the payer, merchant and contact
     * pickers is open at a time. The stored payer string is parsed to a positive id for the
     * preselection.
     */
    private void showPayerSheet() {
        if (pickerSheet == null) {
            pickerSheet = new PickerView(getContext());
        }
        if (pickerSheet.isAttachedToWindow()) {
            return;
        }
        BillRecord bill = billLiveData.getValue();
        if (bill == null) {
            return;
        }

        pickerSheet.bind(PickerView.PickerType.PAYER, book, R.string.popup_payer_title,
                EltaRioManager.getInstance().parsePositiveInt(bill.payer), themeColor, this::onPayerSelected);
    }

    private void onPayerSelected(Integer memberId) {
        BillRecord bill = billLiveData.getValue();
        if (bill != null) {
            // The clear entry arrives as null and clears the field.
            if (memberId != null) {
                bill.payer = memberId.toString();
            } else {
                bill.payer = null;
            }
            billLiveData.setValue(bill);
        }
    }

    /**
     * Handles both merchant and contact. merchantPick picks the title and the current id. Through
     * the captured flag, it also decides which field the result writes.
     */
    private void showGroupSheet(PickerView.PickerType type) {
        if (pickerSheet == null) {
            pickerSheet = new PickerView(getContext());
        }
        if (pickerSheet.isAttachedToWindow()) {
            return;
        }
        BillRecord bill = billLiveData.getValue();
        if (bill == null) {
            return;
        }

        boolean merchantPick = type == PickerView.PickerType.MERCHANT;
        pickerSheet.bind(type, book, merchantPick ? R.string.popup_merchant_title : R.string.popup_contact_title,
                merchantPick ? bill.merchantId : bill.contact, themeColor, id -> onGroupSelected(merchantPick, id));
    }

    private void onGroupSelected(boolean merchantPick, Integer id) {
        BillRecord bill = billLiveData.getValue();
        if (bill != null) {
            // The clear entry arrives as null.
            if (merchantPick) {
                bill.merchantId = id;
            } else {
                bill.contact = id;
            }
            billLiveData.setValue(bill);
        }
    }

    /**
     * Opens with the two switches set from the bill's flags.
     */
    private void showExcludeSheet(boolean excluded, boolean reckonBaoxiao) {
        if (excludeSheet == null) {
            excludeSheet = new ExcludeDialog(getContext());
        }
        if (excludeSheet.isAttachedToWindow()) {
            return;
        }

        excludeSheet.setOnExcludeChanged(this::onExcludeChanged);
        excludeSheet.setTintColor(themeColor);
        excludeSheet.setSwitchStates(excluded, reckonBaoxiao);
        excludeSheet.show2();
    }

    /**
     * Each switch maps to 1 when on and null when off. This overwrites whatever the account,
     * category or reimbursement toggle set before.
     */
    private void onExcludeChanged(boolean exclude, boolean reckonBaoxiao) {
        excludeSheet.dismiss();
        BillRecord bill = billLiveData.getValue();
        if (bill != null) {
            bill.noStatistics = exclude ? 1 : null;
            bill.excludeBudget = reckonBaoxiao ? 1 : null;
            billLiveData.setValue(bill);
        }
    }

                                        /**
                                         * Opens the remark panel over the form. Any other open
                                         * inline panel is closed first, and opening the remark
                                         * panel while it already shows does nothing.
                                         */
                                        private void showRemarkSheet() {
                if (inputMode == InputMode.REMARK) {
                        return;
        }

                if (inputMode != InputMode.NONE) {
            hideInputView();
        }

        FileLogger.getInstance().logAsync("showRemarkSheet: 开始显示备注输入");

                // Child 0 is the inflated form. Panels are added after it, so it stays at index 0
                // and is hidden while a panel shows.
                if (getChildCount() > 0) {
            View rootView = getChildAt(0);
            if (rootView != null) {
                rootView.setVisibility(GONE);
                FileLogger.getInstance().logAsync("showRemarkSheet: 已隐藏根视图");
            }
        }

                // inputView is null whenever no panel is open, since hideInputView drops it, so
                // each opening inflates and adds a new panel.
                if (inputView == null || inputMode != InputMode.REMARK) {
                        // Inflated without attaching, so its size can be set to fill this view
                        // before addView.
                        inputView = LayoutInflater.from(getContext()).inflate(R.layout.remark_view, this, false);

                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            inputView.setLayoutParams(params);

                        EditText etMark = inputView.findViewById(R.id.et_mark);
            ImageView ivRight = inputView.findViewById(R.id.iv_right);

            if (etMark == null || ivRight == null) {
                FileLogger.getInstance().logAsync("showRemarkSheet: 警告 - etMark 或 ivRight 为 null");
            }

                        if (ivRight != null) {
                ivRight.setOnClickListener((v) -> onRemarkConfirm(etMark, v));
            }

                        View ivBack = inputView.findViewById(R.id.iv_back);
            if (ivBack != null) {
                ivBack.setOnClickListener((v) -> onRemarkBackClick(v));
            }

            View parent = inputView.findViewById(R.id.parent);
            if (parent != null) {
                parent.setOnClickListener((v) -> onRemarkParentClick(v));
            }

            addView(inputView);
            FileLogger.getInstance().logAsync("showRemarkSheet: 已添加输入视图到视图");
        }

                // The field is filled from the bill on every opening, with the cursor at the end.
                // Focus comes first, and the keyboard is requested 200 ms later.
                EditText etMark = inputView.findViewById(R.id.et_mark);
        if (etMark != null) {
            BillRecord bill = billLiveData.getValue();
            if (bill != null) {
                String currentText = (bill.remark == null) ? "" : bill.remark;
                etMark.setText(currentText);
                etMark.setSelection(currentText.length());                 }

                        etMark.requestFocus();
            new Handler().postDelayed(() -> {
                showRemarkKeyboard(etMark);
            }, 200);
        }

                ImageView ivRight = inputView.findViewById(R.id.iv_right);
        if (ivRight != null) {
            // The confirm icon takes the theme colour with its lightness clamped by ColorUtils.
            ivRight.setColorFilter(ColorUtils.clampLightness(themeColor));
        }

                // The panel counts as open only from here. hideInputView uses inputMode to find
                // the field whose keyboard it hides.
                inputView.setVisibility(VISIBLE);
        inputMode = InputMode.REMARK;
        FileLogger.getInstance().logAsync("showRemarkSheet: 完成，输入视图类型=" + inputMode);
    }

                                                                /**
                                                                 * Same steps as showRemarkSheet, using the discount
                                                                 * layout and field.
                                                                 */
                                                                private void showDiscountSheet(Double discountMoney) {
                if (inputMode == InputMode.DISCOUNT) {
            return;
        }

                if (inputMode != InputMode.NONE) {
            hideInputView();
        }

        FileLogger.getInstance().logAsync("showDiscountSheet: 开始显示优惠金额输入");

                if (getChildCount() > 0) {
            View rootView = getChildAt(0);
            if (rootView != null) {
                rootView.setVisibility(GONE);
                FileLogger.getInstance().logAsync("showDiscountSheet: 已隐藏根视图");
            }
        }

                if (inputView == null || inputMode != InputMode.DISCOUNT) {
                        inputView = LayoutInflater.from(getContext()).inflate(R.layout.discount_view, this, false);

                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            inputView.setLayoutParams(params);

                        EditText etDiscount = inputView.findViewById(R.id.et_discount);
            ImageView ivRight = inputView.findViewById(R.id.iv_right);

            if (etDiscount == null || ivRight == null) {
                FileLogger.getInstance().logAsync("showDiscountSheet: 警告 - etDiscount 或 ivRight 为 null");
            }

                        if (ivRight != null) {
                ivRight.setOnClickListener((v) -> onDiscountConfirm(etDiscount, v));
            }

                        View ivBack = inputView.findViewById(R.id.iv_back);
            if (ivBack != null) {
                ivBack.setOnClickListener((v) -> onDiscountBackClick(v));
            }

            View parent = inputView.findViewById(R.id.parent);
            if (parent != null) {
                parent.setOnClickListener((v) -> onDiscountParentClick(v));
            }

            addView(inputView);
            FileLogger.getInstance().logAsync("showDiscountSheet: 已添加输入视图到视图");
        }

                EditText etDiscount = inputView.findViewById(R.id.et_discount);
        if (etDiscount != null) {
            BillRecord bill = billLiveData.getValue();
            if (bill != null) {
                // Shown as the amount is: 2.5 shows as "2.5" and 10.0 as "10". A null or zero
                // discount shows an empty field.
                String currentText = (bill.discount == null || bill.discount == 0) ? "" :
                        BigDecimal.valueOf(bill.discount).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
                etDiscount.setText(currentText);
                etDiscount.setSelection(currentText.length());
            }

                        // As with the remark, focus comes first and the keyboard follows 200 ms
                        // later.
                        etDiscount.requestFocus();
            new Handler().postDelayed(() -> {
                showDiscountKeyboard(etDiscount);
            }, 200);
        }

                ImageView ivRight = inputView.findViewById(R.id.iv_right);
        if (ivRight != null) {
            ivRight.setColorFilter(ColorUtils.clampLightness(themeColor));
        }

                inputView.setVisibility(VISIBLE);
        inputMode = InputMode.DISCOUNT;
        FileLogger.getInstance().logAsync("showDiscountSheet: 完成，输入视图类型=" + inputMode);
    }

                
    /**
     * Opens the tag panel. Unlike the remark and discount panels, tag picks are written to the
     * bill as they are made, so there is no confirm step.
     */
    private void showTagSheet() {
                if (inputMode == InputMode.TAG) {
            return;
        }

                if (inputMode != InputMode.NONE) {
            hideInputView();
        }

        FileLogger.getInstance().logAsync("showTagSheet: 开始显示标签选择");

                if (getChildCount() > 0) {
            View rootView = getChildAt(0);
            if (rootView != null) {
                rootView.setVisibility(GONE);
                FileLogger.getInstance().logAsync("showTagSheet: 已隐藏根视图");
            }
        }

                // The working selection restarts from the tags of the last load. For example, a
                // bill with tags 3 and 8 opens with [3, 8].
                selectedTagIds.clear();
        if (selectedTags != null && !selectedTags.isEmpty()) {
            selectedTagIds.addAll(selectedTags.stream()
                    .map(tag -> tag.id)
                    .collect(Collectors.toList()));
        }

                if (inputView == null || inputMode != InputMode.TAG) {
                        inputView = LayoutInflater.from(getContext()).inflate(R.layout.tag_view, this, false);

                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            inputView.setLayoutParams(params);

                        View ll_selected = inputView.findViewById(R.id.ll_selected);
            TextView tvTags = inputView.findViewById(R.id.tv_tags);
            RecyclerView rlvList = inputView.findViewById(R.id.rlv_list);
            View empty_view = inputView.findViewById(R.id.empty_view);
            View content = inputView.findViewById(R.id.content);
            EditText etSearch = inputView.findViewById(R.id.et_search);
            NestedScrollView mainScroll = inputView.findViewById(R.id.main_scroll);

                        // If the first child of the panel's root is a LinearLayout, it is the area
                        // that grows while searching. Its margin and height at inflation are kept
                        // for restoring later.
                        ViewGroup rootLayout = inputView instanceof ViewGroup ? (ViewGroup) inputView : null;
            View mainLayout = null;
            if (rootLayout != null && rootLayout.getChildCount() > 0) {
                View firstChild = rootLayout.getChildAt(0);
                if (firstChild instanceof LinearLayout) {
                    mainLayout = firstChild;
                }
            }

                        int originalTopMargin = 0;
            int originalHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (mainLayout != null) {
                // The cast requires the parent layout to give MarginLayoutParams.
                ViewGroup.MarginLayoutParams mainParams = (ViewGroup.MarginLayoutParams) mainLayout.getLayoutParams();
                originalTopMargin = mainParams.topMargin;
                originalHeight = mainLayout.getLayoutParams().height;
            }

            // The row of selected tags starts hidden until a selection exists.
            if (ll_selected != null) {
                ll_selected.setVisibility(GONE);
            }

                        if (rlvList != null) {
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
                rlvList.setLayoutManager(layoutManager);
                // Kept in tagAdapter so updateTagList and onTagsLoaded can fill it later.
                tagAdapter = new CategoryAdapter(R.layout.item_tag_group);
                tagAdapter.setTagColor(themeColor);
                rlvList.setAdapter(tagAdapter);

                                tagAdapter.setListener(new CategoryAdapter.CategoryListener() {
                    @Override
                    public void onSelected(Tag tag) {
                        // An id already picked is not added again. Each real change updates the
                        // summary line and writes the bill.
                        if (!selectedTagIds.contains(tag.id)) {
                            selectedTagIds.add(tag.id);
                            updateSelectedTagsText(tvTags, ll_selected);
                            syncSelectedTags();
                        }
                    }

                    @Override
                    public void onDeselected(Tag tag) {
                        // tag.id is an Integer, so this calls remove(Object) and drops the id by
                        // value, not by index.
                        selectedTagIds.remove(tag.id);
                        updateSelectedTagsText(tvTags, ll_selected);
                        syncSelectedTags();
                    }
                });
            }

                        if (etSearch != null) {
                        etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The query is trimmed, so a query of only spaces shows the full tree. Every
                    // keystroke filters the whole flat list again.
                    String text = s.toString().trim();
                    // An empty query shows the full tree; otherwise Tag.filterTree filters allTags.
                    if (text.isEmpty()) {
                        updateTagList(Tag.buildTree(allTags), content, empty_view);
                    } else {
                        List<Tag> filtered = Tag.filterTree(allTags, text);
                        updateTagList(filtered, content, empty_view);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            final View finalMainLayout = mainLayout;
            final int finalOriginalTopMargin = originalTopMargin;
            final int finalOriginalHeight = originalHeight;

            // While search has focus, the main area loses its top margin and fills the panel. The
            // scroll area gets the screen height minus 56 dp for the search bar; at density 3 on a
            // 2400 px screen that is 2400 - 168 = 2232 px.
            etSearch.setOnFocusChangeListener((v, hasFocus) -> {
                try {
                    if (finalMainLayout != null) {
                        ViewGroup.MarginLayoutParams mainParams = (ViewGroup.MarginLayoutParams) finalMainLayout.getLayoutParams();
                        if (mainParams != null) {
                            if (hasFocus) {
                                                                mainParams.topMargin = 0;
                                mainParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                finalMainLayout.setLayoutParams(mainParams);

                                                                if (mainScroll != null) {
                                    ViewGroup.LayoutParams scrollParams = mainScroll.getLayoutParams();
                                    if (scrollParams != null) {
                                                                                                                                                                                                                                                float density = getContext().getResources().getDisplayMetrics().density;
                                        int searchAreaHeight = (int)(56 * density);
                                        scrollParams.height = getContext().getResources().getDisplayMetrics().heightPixels - searchAreaHeight;
                                        mainScroll.setLayoutParams(scrollParams);
                                    }
                                }
                            } else {
                                                                // On blur, the margin and height saved at inflation
                                                                // come back, and the scroll area is set to 450 dp,
                                                                // which is 1350 px at density 3.
                                                                mainParams.topMargin = finalOriginalTopMargin;
                                mainParams.height = finalOriginalHeight;
                                finalMainLayout.setLayoutParams(mainParams);

                                                                if (mainScroll != null) {
                                    ViewGroup.LayoutParams scrollParams = mainScroll.getLayoutParams();
                                    if (scrollParams != null) {
                                                                                                                                                                                                                                                float density = getContext().getResources().getDisplayMetrics().density;
                                        scrollParams.height = (int)(450 * density);
                                        mainScroll.setLayoutParams(scrollParams);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    FileLogger.getInstance().logException("etSearch focus change", e);
                }
            });
            }
            
                        View backBtn = inputView.findViewById(R.id.iv_back);
            if (backBtn != null) {
                backBtn.setOnClickListener(this::onTagBackClick);
            }

                        View parent = inputView.findViewById(R.id.parent);
            if (parent != null) {
                parent.setOnClickListener(this::onTagParentClick);
            }

            addView(inputView);
            FileLogger.getInstance().logAsync("showTagSheet: 已添加输入视图到视图");
        }

                // Re-tinted on every opening, so the chips follow the current theme colour.
                if (tagAdapter != null) {
            tagAdapter.setTagColor(themeColor);
        }

                // Tags reload for the current book on each opening, and the new adapter stays
                // empty until onTagsLoaded fills it.
                loadTagsInBackground();

                inputView.setVisibility(VISIBLE);
        inputMode = InputMode.TAG;
        FileLogger.getInstance().logAsync("showTagSheet: 完成，输入视图类型=" + inputMode);
    }

                                /**
                                 * An empty or unparsable entry stores null, which removes the
                                 * discount. For example, an amount of 100 with "2.5" stores 2.5,
                                 * and the member split then follows the net 97.5.
                                 */
                                private void onDiscountConfirm(EditText etDiscount, View view) {
                String text = (etDiscount != null) ? etDiscount.getText().toString().trim() : "";
        Double discountMoney = null;

        if (!text.isEmpty()) {
            try {
                discountMoney = Double.parseDouble(text);
            } catch (NumberFormatException e) {
                FileLogger.getInstance().logAsync("showDiscountSheet: 数字格式错误 - " + text);
            }
        }

        BillRecord bill = billLiveData.getValue();
        if (bill != null) {
            bill.discount = discountMoney;
            bill.applyNetAmountToMembers();
            billLiveData.setValue(bill);
        }

        hideInputView();
    }

    /**
     * Ids not found in allTags are dropped from both the cached list and the bill. For example,
     * ids [3, 8] are written as "3,8". No selection writes an empty string, which the next load
     * treats as no tags.
     */
    private void syncSelectedTags() {
        List<Tag> selected = selectedTagIds.stream()
                .map(this::findTagById)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

                selectedTags.clear();
        selectedTags.addAll(selected);

        BillRecord bill = billLiveData.getValue();
        if (bill != null) {
            bill.tags = selected.stream()
                    .map(tag -> tag.id.toString())
                    .collect(Collectors.joining(","));
            billLiveData.setValue(bill);
        }
    }

    /**
     * Shows the empty view when there are no groups, marks the child chips from selectedTagIds and
     * refreshes the summary. It does nothing before the panel and its adapter exist.
     */
    private void updateTagList(List<Tag> tags, View content, View emptyView) {
        if (content == null || emptyView == null || tagAdapter == null) {
            return;
        }

                if (tags.isEmpty()) {
            content.setVisibility(GONE);
            emptyView.setVisibility(VISIBLE);
        } else {
            content.setVisibility(VISIBLE);
            emptyView.setVisibility(GONE);
        }

                                    // Only second-level tags get a selected state; the groups
                                    // themselves are not marked.
                                    for (Tag group : tags) {
                for (Tag child : group.children) {
                    child.selected = selectedTagIds.contains(child.id);
                }
            }

                        tagAdapter.setList(tags);

                        if (inputView != null) {
                TextView tvTags = inputView.findViewById(R.id.tv_tags);
                View ll_selected = inputView.findViewById(R.id.ll_selected);
                if (tvTags != null && ll_selected != null) {
                    updateSelectedTagsText(tvTags, ll_selected);
                }
            }
    }

    /**
     * Names come from allTags in the order picked, joined by commas, and ids without a named tag
     * are left out. For example, picks 8 then 3, named Travel and Food, show "Travel,Food".
     */
    private void updateSelectedTagsText(TextView tvTags, View ll_selected) {
        if (tvTags == null || ll_selected == null) return;

        if (selectedTagIds.isEmpty()) {
            ll_selected.setVisibility(GONE);
            tvTags.setText("");
        } else {
            ll_selected.setVisibility(VISIBLE);

            // 从 allTags 中获取标签名称
            List<String> tagNames = new ArrayList<>();
            for (Integer tagId : selectedTagIds) {
                Tag tag = allTags.stream()
                        .filter(t -> Objects.equals(t.id, tagId))
                        .findFirst()
                        .orElse(null);
                if (tag != null && tag.name != null && !tag.name.isEmpty()) {
                    tagNames.add(tag.name);
                }
            }

            tvTags.setText(String.join(",", tagNames));
        }
    }

    /**
     * Requests the soft keyboard and, 100 ms later, moves the cursor to the end again. Nothing
     * happens without an InputMethodManager.
     */
    private void showRemarkKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

                        new Handler().postDelayed(() -> {
                                if (editText.getText() != null) {
                    editText.setSelection(editText.getText().length());
                }
            }, 100);
        }
    }

    /**
     * Same steps as showRemarkKeyboard, for the discount field.
     */
    private void showDiscountKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            new Handler().postDelayed(() -> {
                if (editText.getText() != null) {
                    editText.setSelection(editText.getText().length());
                }
            }, 100);
        }
    }

                /**
                 * Stores the trimmed text. An empty entry stores an empty string, unlike the long
                 * press on the remark tile, which stores null.
                 */
                private void onRemarkConfirm(EditText etMark, View view) {
        String remark = (etMark != null) ? etMark.getText().toString().trim() : "";

        BillRecord bill = billLiveData.getValue();
        if (bill != null) {
            bill.remark = remark;
            billLiveData.setValue(bill);
        }

        hideInputView();
    }

    /**
     * Linear search of allTags that returns null when the id is absent.
     */
    private Tag findTagById(Integer tagId) {
        return allTags.stream()
                .filter(tag -> Objects.equals(tag.id, tagId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Closes whichever panel is open: it hides the keyboard for that panel's field, hides the
     * panel, shows the form and resets the state. A call with no panel open does nothing.
     */
    private void hideInputView() {
        if (inputMode == InputMode.NONE || inputView == null) {
            return;
        }

        FileLogger.getInstance().logAsync("hideCurrentInputView: 隐藏输入视图类型=" + inputMode);

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && inputView != null) {
            View focusedView = null;
            if (inputMode == InputMode.REMARK) {
                focusedView = inputView.findViewById(R.id.et_mark);
            } else if (inputMode == InputMode.DISCOUNT) {
                focusedView = inputView.findViewById(R.id.et_discount);
            } else if (inputMode == InputMode.TAG) {
                focusedView = inputView.findViewById(R.id.et_search);
            }

            if (focusedView != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }

                if (inputView != null) {
            inputView.setVisibility(GONE);
        }

                if (getChildCount() > 0) {
            View rootView = getChildAt(0);
            if (rootView != null) {
                rootView.setVisibility(VISIBLE);
                FileLogger.getInstance().logAsync("hideCurrentInputView: 已恢复显示根视图");
            }
        }

        inputMode = InputMode.NONE;
        // With the reference dropped, the next opening inflates a new panel instead of reusing
        // this one.
        inputView = null;
        FileLogger.getInstance().logAsync("hideCurrentInputView: 完成");
    }

                                            /**
     * 异步加载标签数据
     */
    private void loadTagsInBackground() {
        // Each opening of the tag panel submits a new load on a TaskRunner thread.
        TaskRunner.submitCached(() -> {
            loadTags();
        });
    }

    /**
     * 在后台线程执行的标签加载操作
     */
    private void loadTags() {
        try {
                                    // Tags are listed for the current book's sBid, or with null
                                    // when no book is loaded. allTags is replaced before the tree
                                    // is built and handed to the main thread.
                                    allTags = BillDatabase.getInstance().listTags(book != null ? book.sBid : null);
            final List<Tag> tags = Tag.buildTree(allTags);

            TaskRunner.postToMain(() -> {
                onTagsLoaded(tags);
            });
        } catch (Exception e) {
            FileLogger.getInstance().logException("loadTagData", e);
        }
    }

    /**
     * 标签加载完成后的UI更新
     */
    private void onTagsLoaded(List<Tag> tags) {
                // If the panel was closed before the load finished, inputView is null and nothing
                // is drawn, though allTags has already been replaced.
                View content = inputView != null ? inputView.findViewById(R.id.content) : null;
        View empty_view = inputView != null ? inputView.findViewById(R.id.empty_view) : null;

        if (content != null && empty_view != null) {
            updateTagList(tags, content, empty_view);
        }
    }

    /**
     * 标签面板返回按钮点击处理
     */
    private void onTagBackClick(View v) {
        // Tag picks are already written to the bill, so leaving keeps them.
        hideInputView();
    }

    /**
     * 标签面板空白区域点击处理（点击后返回）
     */
    private void onTagParentClick(View v) {
        // Like the back button, this leaves and keeps the picks already written.
        hideInputView();
    }

    /**
     * 备注面板返回按钮点击处理
     */
    private void onRemarkBackClick(View v) {
        // Leaves without writing, so the typed remark is dropped.
        hideInputView();
    }

    /**
     * 备注面板空白区域点击处理（点击后返回）
     */
    private void onRemarkParentClick(View v) {
        // Same as the back button: the remark in the bill stays as it was.
        hideInputView();
    }

    /**
     * 优惠金额面板返回按钮点击处理
     */
    private void onDiscountBackClick(View v) {
        // Leaves without writing, so the typed discount is dropped.
        hideInputView();
    }

    /**
     * 优惠金额面板空白区域点击处理（点击后返回）
     */
    private void onDiscountParentClick(View v) {
        // Same as the back button: the discount in the bill stays as it was.
        hideInputView();
    }
}
