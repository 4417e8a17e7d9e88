/*
 * A bottom sheet for a bill record's payment: the user either picks one cash account from a
 * grouped list or splits the payment across several accounts shown as cards. bind copies the
 * record's split items into a working list and decides whether editing is allowed; the segmented
 * control then switches between the list (position 0) and the cards (position 1). onInflated loads
 * account groups on a background task, and updateCashes applies a result only if its request id is
 * still current. Adding an account opens a nested sheet of the same class with used accounts
 * excluded, then an editor popup whose result is added to or replaced in the list; tapping
 * amountView hands copies of the list to onChanged.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmevan.mutongji.R;
import com.garmevan.mutongji.views.BookkeepingSegmentedControl;
import com.tencent.mmkv.MMKV;

import accessibility.rule.sync.EltaRioManager;
import accessibility.rule.sync.SplitItem;

import app.db.BillDatabase;
import app.ui.CategoryGroupAdapter;
import app.util.ColorUtils;
import app.util.TaskRunner;
import app.util.ThemeColors;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentViewHolder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import ledger.Account;
import ledger.AccountGroup;
import ledger.BillBook;
import ledger.BillRecord;

import app.util.ListStreams;

public class CashSheetView extends BottomSheetView {
  /**
   * MMKV key that stores the show-amount toggle; bindContent reads it with a default of true, and
   * onToggleAmount writes it.
   */
  public static final String SHOW_AMOUNT_KEY = "cash_sheet_show_amount";

  /**
   * Working split list, filled in bind from copy() of each record payment and changed by addCash,
   * applyEdit and onRemoveItem.
   */
  public List<SplitItem> items;
  /**
   * Accounts keyed by cid, rebuilt by updateCashes and extended by addCash; buildCards reads names
   * and icons from it, and updateVisibility chooses between the list and the empty view by whether
   * it is empty.
   */
  public Map<Integer, Account> itemsById;
  public CategoryGroupAdapter adapter;
  public MMKV kv;
  public BillBook book;
  public CashSelectionListener selectionListener;
  /**
   * Account cids that loadCash strips from the loaded groups; a parent sheet sets them on its
   * nested sheet.
   */
  public List<Integer> excludedIds;
  public CashSheetView subSheet;
  public BookkeepingSegmentedControl segmentedControl;
  public LinearLayout cardContainer;
  public TextView amountView;
  public NativePopup editor;
  public Consumer<List<SplitItem>> onChanged;
  /**
   * Holds the record's amount; it is passed with the current items to SplitItem.remainingPayable
   * to prefill new splits.
   */
  public Double exchangeRate;
  public boolean editable;
  /**
   * Copied from record.income; 1 selects one set of labels and the income color, any other value
   * the other set and the payout color.
   */
  public int bookType;
  /**
   * Holds the accent color passed to bind; refreshTotalColor clamps its lightness.
   */
  public int sourceId;
  public boolean showCards;
  public String currencyCode;
  /**
   * Incremented on each load and each dismiss; updateCashes discards results carrying an older
   * captured id.
   */
  public int requestId;
  /**
   * Forces editable to false in bind, so it must be set before bind runs.
   */
  public boolean readOnly = false;

  public boolean showAmount;
  public ImageView toggleIcon;

  public CashSheetView(Context context) {
    super(context, R.layout.k);
  }

  /**
   * Assumes bindContent has already created items and found segmentedControl and amountView.
   */
  public void bind(BillRecord record, int accentColor, Consumer<List<SplitItem>> onChanged) {
    sourceId = accentColor;
    bookType = record.income;
    exchangeRate = record.amount;
    // baseCode is preferred over currencyCode; if both are null or empty the code falls back to
    // "CNY".
    currencyCode = !TextUtils.isEmpty(record.baseCode) ? record.baseCode : record.currencyCode;
    if (currencyCode == null || currencyCode.isEmpty()) {
      currencyCode = "CNY";
    }
    this.onChanged = onChanged;
    // Editing needs all three: readOnly unset, income not 3, and no book or a book without a sync
    // id; for example, income 3 always gives a read-only sheet.
    editable = !readOnly && (record.income != 3 && (book == null || !book.hasSyncId()));
    // Cleared first so that binding again replaces the list instead of appending to it.
    items.clear();
    if (record.hasPayments()) {
      for (SplitItem item : record.nativePayments) {
        items.add(item.copy());
      }
    }
    // Cards open first only when editing is allowed and there are splits; a read-only sheet always
    // shows the list.
    showCards = editable && !items.isEmpty();
    segmentedControl.setVisibility(editable ? View.VISIBLE : View.GONE);
    findViewById(R.id.W7).setVisibility(editable ? View.GONE : View.VISIBLE);
    segmentedControl.findSegmentByAbsolutePosition(1).getSectionView()
        .setContentDescription(getContext().getString(bookType == 1 ? R.string.t0 : R.string.v0));
    // Runs onSegmentSelected on each segment so the second segment's visible text matches
    // bookType.
    segmentedControl.forEachSegment(this::onSegmentSelected);
    segmentedControl.setSelectedSegment(showCards ? 1 : 0);
    // Called directly because onSegmentChanged ignores selections on a read-only sheet, which
    // would otherwise never lay itself out.
    updateVisibility();
  }

  public String getPaymentCode() {
    return currencyCode;
  }

  public void setBook(BillBook book) {
    this.book = book;
  }

  public void setOnCashSelected(CashSelectionListener listener) {
    selectionListener = listener;
  }

  @Override
  public void bindContent(View view) {
    items = new ArrayList<>();
    itemsById = new HashMap<>();
    segmentedControl = view.findViewById(R.id.R4);
    cardContainer = view.findViewById(R.id.T4);
    amountView = view.findViewById(R.id.Q4);
    amountView.setOnClickListener(this::onConfirmClicked);
    segmentedControl.addOnSegmentSelectListener(this::onSegmentChanged);
    showAmount = MMKV.defaultMMKV().decodeBool(SHOW_AMOUNT_KEY, true);
    RecyclerView recyclerView = view.findViewById(R.id.g7);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    // The adapter gets the stored flag and also isShowAmount, so after a toggle and
    // notifyDataSetChanged it reads the current value.
    adapter = new CategoryGroupAdapter(R.layout.x, showAmount, this::isShowAmount);
    recyclerView.setAdapter(adapter);
    toggleIcon = view.findViewById(R.id.H5);
    if (toggleIcon != null) {
      toggleIcon.setOnClickListener(this::onToggleAmount);
      updateToggleIcon();
    }
    // List taps go to selectionListener; in a nested sheet that listener is the parent's addCash.
    adapter.setItemClickListener(this::notifyPicked);
  }

  @Override
  public void show2() {
    View sheet = findViewById(R.id.c5);
    int baseHeight = getResources().getDisplayMetrics().heightPixels;
    // The sheet and its peek height are both set to 60% of screen height, for example 2400 px
    // gives 1440 px, so it opens fully at that height.
    int raised = Math.round(baseHeight * 0.60f);
    sheet.getLayoutParams().height = raised;
    sheet.requestLayout();
    if (sheetBehavior != null) {
      sheetBehavior.setPeekHeight(raised);
    }
    super.show2();
  }

  @Override
  public void onInflated() {
    super.onInflated();
    // Book, exclusions and a new request id are captured before submitting, so the background load
    // works on fixed values and its result can be checked later.
    BillBook currentBook = book;
    List<Integer> excluded = excludedIds;
    int currentRequestId = ++requestId;
    TaskRunner.submitCached(() -> loadCash(currentBook, excluded, currentRequestId));
  }

  @Override
  public void dismiss() {
    // Raising the id makes any pending load result stale, and clearing onChanged stops callbacks
    // after close; open child popups are closed with this sheet.
    requestId++;
    onChanged = null;
    if (editor != null) {
      editor.dismiss();
    }
    if (subSheet != null) {
      subSheet.dismiss();
    }
    super.dismiss();
  }

  private void onConfirmClicked(View view) {
    notifySelection();
  }

  public final void onSegmentSelected(SegmentViewHolder<String> segment) {
    if (segment.getAbsolutePosition() == 1) {
      setTextRecursive(segment.getSectionView(),
          getContext().getString(bookType == 1 ? R.string.t0 : R.string.v0));
    }
  }

  /**
   * Only editable sheets switch modes; position 1 means cards.
   */
  public final void onSegmentChanged(SegmentViewHolder<String> segment, boolean selected, boolean fromUser) {
    if (selected && editable) {
      showCards = segment.getAbsolutePosition() == 1;
      updateVisibility();
    }
  }

  public final void showSubSheet() {
    if (subSheet == null) {
      subSheet = new CashSheetView(getContext());
    }
    // Returns early so a second tap does not show the nested sheet twice.
    if (subSheet.isAttachedToWindow()) {
      return;
    }
    subSheet.setBook(book);
    // The nested sheet hides accounts already in the split, and its onInflated must run before
    // show2 so the load starts.
    subSheet.excludedIds = ListStreams.stream(items).map(item -> item.cid).collect(Collectors.toList());
    subSheet.setOnCashSelected(this::addCash);
    subSheet.onInflated();
    subSheet.show2();
  }

  public final void addCash(Account category) {
    // An account that already has a split entry shows a toast and is not added twice.
    if (ListStreams.stream(items).anyMatch(item -> item.cid == category.cid)) {
      Toast.makeText(getContext(), R.string.y0, Toast.LENGTH_SHORT).show();
      return;
    }
    subSheet.dismiss();
    SplitItem item = new SplitItem(category.cid, 0.0, 0.0);
    // The split is paid in the account's own currency when it has one, otherwise in the sheet's
    // currency.
    item.payCode = !TextUtils.isEmpty(category.currency) ? category.currency : currencyCode;
    // Only a same-currency split is prefilled with the remaining payable; a foreign-currency split
    // starts at 0.
    if (currencyCode.equals(item.payCode)) {
      item.payAmount = item.amount = SplitItem.remainingPayable(exchangeRate, items);
    }
    // Registering the account lets buildCards show its name and icon; the new item joins items
    // only when applyEdit receives it with isAdd.
    itemsById.put(category.cid, category);
    showEditor(item, category, true);
  }

  public final void showEditor(SplitItem item, Account category, boolean isAdd) {
    if (editor == null) {
      editor = new NativePopup(getContext());
    }
    if (editor.isAttachedToWindow()) {
      return;
    }
    // New splits pass the remaining payable to the editor, edits pass null; the callback replaces
    // or appends via applyEdit.
    editor.bind(category, currencyCode, item,
        isAdd ? SplitItem.remainingPayable(exchangeRate, items) : null,
        result -> applyEdit(isAdd, item, result));
  }

  public final void applyEdit(boolean isAdd, SplitItem source, SplitItem result) {
    // Drops the editor result if this sheet has closed in the meantime.
    if (!isAttachedToWindow()) {
      return;
    }
    if (isAdd) {
      items.add(result);
    } else {
      // indexOf relies on SplitItem equality; if the source was removed meanwhile, the result is
      // dropped.
      int index = items.indexOf(source);
      if (index < 0) {
        return;
      }
      items.set(index, result);
    }
    updateVisibility();
  }

  private void onToggleAmount(View view) {
    showAmount = !showAmount;
    adapter.notifyDataSetChanged();
    MMKV.defaultMMKV().encode(SHOW_AMOUNT_KEY, showAmount);
    updateToggleIcon();
  }

  public final boolean isShowAmount() {
    return showAmount;
  }

  public final void updateToggleIcon() {
    if (toggleIcon != null) {
      toggleIcon.setImageResource(showAmount ? R.drawable.l0 : R.drawable.k0);
    }
  }

  /**
   * Each item goes out via copy(), so the receiver's list is not the working list itself.
   */
  public final void notifySelection() {
    if (onChanged != null) {
      List<SplitItem> copied = new ArrayList<>();
      for (SplitItem item : items) {
        copied.add(item.copy());
      }
      onChanged.accept(copied);
    }
  }

  public final void notifyPicked(Account category) {
    if (selectionListener != null) {
      selectionListener.onSelect(category);
    }
  }

  /**
   * Card mode shows the card area and amountView and hides the toggle; list mode shows the list
   * when any accounts are known, or else the empty view.
   */
  public final void updateVisibility() {
    findViewById(R.id.S4).setVisibility(showCards ? View.VISIBLE : View.GONE);
    contentView.setVisibility(!showCards && !itemsById.isEmpty() ? View.VISIBLE : View.GONE);
    emptyView.setVisibility(!showCards && itemsById.isEmpty() ? View.VISIBLE : View.GONE);
    toggleIcon.setVisibility(showCards ? View.GONE : View.VISIBLE);
    amountView.setVisibility(showCards ? View.VISIBLE : View.GONE);
    ThemeColors.registerThemeRefresh(amountView, this::refreshTotalColor);
    // Cards are rebuilt from items on every call, but only in card mode.
    if (showCards) {
      buildCards();
    }
    ThemeColors.applyPopupTheme(this);
  }

  public final void buildCards() {
    // The container is cleared and rebuilt; the header and cards appear only when there are
    // splits, while the add button is always added.
    cardContainer.removeAllViews();
    if (!items.isEmpty()) {
      LinearLayout header = newRow();
      header.setGravity(Gravity.CENTER);
      TextView headerText = newText(getContext().getString(R.string.F0), 12);
      headerText.setTag("native_popup_secondary_text");
      header.addView(headerText);
      // Total of the split amounts in the sheet currency, with a discount sum added only when it
      // is above zero.
      TextView total = newText(
          "  " + formatAmount(SplitItem.sumAmounts(items, false)) + " " + currencyCode, 20);
      total.setTypeface(Typeface.DEFAULT_BOLD);
      total.setTag("native_popup_dynamic");
      ThemeColors.registerThemeRefresh(total, () -> refreshTotal(total));
      header.addView(total);
      double discount = SplitItem.sumAmounts(items, true);
      if (discount > 0) {
        header.addView(newText(
            getContext().getString(R.string.x0, formatAmount(discount)), 12));
      }
      LinearLayout.LayoutParams headerParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      headerParams.bottomMargin = dp(20);
      cardContainer.addView(header, headerParams);
      LinearLayout group = new LinearLayout(getContext());
      group.setOrientation(LinearLayout.VERTICAL);
      group.setBackgroundResource(R.drawable.p);
      group.setTag("native_popup_card");
      cardContainer.addView(group, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      for (SplitItem item : items) {
        // Each row after the first gets a 1 dp divider above it, inset 15 dp at both sides.
        if (group.getChildCount() > 0) {
          View divider = new View(getContext());
          divider.setTag("native_popup_divider");
          divider.setBackgroundResource(R.color.G);
          LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
          dividerParams.setMargins(dp(15), 0, dp(15), 0);
          group.addView(divider, dividerParams);
        }
        LinearLayout row = newRow();
        row.setMinimumHeight(dp(55));
        row.setPadding(dp(8), dp(8), dp(16), dp(8));
        ImageView remove = new ImageView(getContext());
        remove.setImageResource(R.drawable.i0);
        remove.setPadding(dp(10), dp(10), dp(10), dp(10));
        remove.setContentDescription(getContext().getString(R.string.D0));
        row.addView(remove, new LinearLayout.LayoutParams(dp(40), dp(40)));
        // The listener keeps this item; removing it relies on SplitItem equality.
        remove.setOnClickListener(view -> onRemoveItem(item, view));
        // May be null when the cid is not in itemsById; the row then shows an empty name and the
        // default icon.
        Account category = itemsById.get(item.cid);
        ImageView icon = new ImageView(getContext());
        row.addView(icon, new LinearLayout.LayoutParams(dp(28), dp(28)));
        if (category != null && category.customIcon != null && !category.customIcon.isEmpty()) {
          com.bumptech.glide.Glide.with(getContext())
              .load(category.customIcon)
              .error(R.drawable.V)
              .into(icon);
        } else {
          icon.setImageResource(R.drawable.V);
        }
        TextView name = newText(category == null ? "" : category.name, 16);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameParams =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        nameParams.setMarginStart(dp(8));
        row.addView(name, nameParams);
        LinearLayout money = new LinearLayout(getContext());
        money.setOrientation(LinearLayout.VERTICAL);
        money.setGravity(Gravity.END);
        TextView pay = newText(formatAmount(item.payAmount) + " " +
            (item.payCode != null ? item.payCode : currencyCode), 16);
        pay.setTypeface(Typeface.DEFAULT_BOLD);
        money.addView(pay);
        if (item.payDiscount > 0) {
          TextView discountText = newText(getContext().getString(
              R.string.x0, formatAmount(item.payDiscount)), 10);
          discountText.setTag("native_popup_secondary_text");
          money.addView(discountText);
        }
        row.addView(money);
        row.setOnClickListener(view -> onItemClick(item, category, view));
        group.addView(row);
      }
    }
    // The bottom button opens the nested sheet to add another account; its label depends on
    // bookType.
    TextView confirm = newText(getContext().getString(
        bookType == 1 ? R.string.p0 : R.string.q0), 14);
    confirm.setTypeface(Typeface.DEFAULT_BOLD);
    confirm.setGravity(Gravity.CENTER);
    confirm.setTag("native_popup_dynamic");
    ThemeColors.registerThemeRefresh(confirm, () -> styleEditButton(confirm));
    LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
    confirmParams.topMargin = dp(20);
    cardContainer.addView(confirm, confirmParams);
    confirm.setOnClickListener(this::onAddClick);
  }

  public final void refreshTotalColor() {
    int target = ColorUtils.clampLightness(sourceId);
    // amountView takes the accent color with clamped lightness, adjusted for contrast against
    // R.color.X.
    amountView.setTextColor(ThemeColors.ensureContrast(amountView, target, R.color.X));
  }

  public final void refreshTotal(TextView view) {
    // Income records (bookType 1) use the configured income color, all others the payout color.
    int target = bookType == 1
        ? EltaRioManager.getInstance().getConfig().incomeColor
        : EltaRioManager.getInstance().getConfig().payoutColor;
    view.setTextColor(ThemeColors.ensureContrast(view, target, R.color.D));
  }

  public final void onRemoveItem(SplitItem item, View view) {
    items.remove(item);
    updateVisibility();
  }

  public final void onItemClick(SplitItem item, Account category, View view) {
    showEditor(item, category, false);
  }

  public final void onAddClick(View view) {
    showSubSheet();
  }

  public final void styleEditButton(TextView view) {
    int color = ThemeColors.resolveColor(view, R.color.T);
    view.setTextColor(color);
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(ThemeColors.resolveColor(view, R.color.D));
    drawable.setCornerRadius(dp(8));
    // Rounded background with a dashed 1 dp border in the text color: 4 dp dashes with 2 dp gaps.
    drawable.setStroke(dp(1), color, dp(4), dp(2));
    view.setBackground(drawable);
  }

  public final LinearLayout newRow() {
    LinearLayout row = new LinearLayout(getContext());
    row.setGravity(Gravity.CENTER_VERTICAL);
    return row;
  }

  /**
   * TextView.setTextSize(float) treats the value as scaled pixels.
   */
  public final TextView newText(String value, int sizeDp) {
    TextView text = new TextView(getContext());
    text.setText(value);
    text.setTextSize(sizeDp);
    return text;
  }

  /**
   * Runs on a background task and always posts its result to the main thread with the id it was
   * given.
   */
  public final void loadCash(BillBook currentBook, List<Integer> excluded, int currentRequestId) {
    try {
      List<AccountGroup> groups = BillDatabase.getInstance().listCashGroups(currentBook);
      if (excluded != null) {
        for (AccountGroup group : groups) {
          // Excluded accounts are removed from each group, and any group left with no children is
          // dropped.
          group.children.removeIf(category -> excluded.contains(category.cid));
        }
        groups.removeIf(group -> group.children.isEmpty());
      }
      TaskRunner.postToMain(() -> updateCashes(currentRequestId, groups));
    } catch (Exception e) {
      Log.d("", e.toString());
      TaskRunner.postToMain(() -> updateCashes(currentRequestId, new ArrayList<>()));
    }
  }

  public final void updateCashes(int currentRequestId, List<AccountGroup> groups) {
    // 丢弃过期请求的结果
    if (currentRequestId != requestId) {
      return;
    }
    // Rebuilt from scratch from the loaded groups.
    itemsById.clear();
    for (AccountGroup group : groups) {
      for (Account category : group.children) {
        itemsById.put(category.cid, category);
      }
    }
    if (groups.isEmpty() && !showCards) {
      contentView.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    } else {
      contentView.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
    }
    if (adapter != null) {
      adapter.setList(groups);
    }
    // updateVisibility makes the final list-or-empty choice from itemsById after the settings
    // above.
    updateVisibility();
  }

  /**
   * Sets the same text on every TextView in the subtree.
   */
  public final void setTextRecursive(View view, String text) {
    if (view instanceof TextView) {
      ((TextView) view).setText(text);
      return;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        setTextRecursive(group.getChildAt(i), text);
      }
    }
  }

  public static String formatAmount(double value) {
    // Drops trailing zeros without exponent notation: 12.50 gives "12.5", and 100.0 gives "100".
    return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
  }

  /**
   * Receives accounts tapped in the list; a nested sheet's listener is its parent's addCash.
   */
  public interface CashSelectionListener {
    void onSelect(Account category);
  }
}
