/*
 * Drives FloatingMenuService under Robolectric the way recognition does: a test builds a bill
 * Intent with bill(), and start() delivers it and waits until a BillEditView window is attached
 * and its book name has loaded. The test then edits through the view's own widgets and sheets, and
 * checks bill_record, bill_member_rel or the bill held in EltaRioManager. setUp writes a fresh
 * database file with popupDb and opens the same path in BillDatabase, so rows the service saves
 * there are read back through this test's own db handle. waitFor steps the main looper and also
 * sleeps in real time, so background lookups and saves can finish.
 */
package com.garmevan.mutongji.services;

import app.db.SchemaDb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.garmevan.mutongji.MyApplication;
import com.garmevan.mutongji.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import accessibility.rule.sync.EltaRioManager;
import accessibility.rule.sync.Splitter;
import app.bookkeeping.popup.BillPopupGate;
import app.db.BillDatabase;
import app.keeping.BillEditView;
import app.ui2.NativePopup;
import ledger.BillRecord;

/** The bill popup as recognition starts it: extras in, BillEditView on screen, saves into bill_record. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class FloatingMenuServiceTest {
    private Application app;
    private SQLiteDatabase db;
    /**
     * Built on the first start() and reused by later ones, so a second bill reaches the same
     * running service; tearDown destroys it.
     */
    private ServiceController<FloatingMenuService> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both this handle and the BillDatabase singleton open this one path, which is how count()
        // and the row queries see what the service wrote.
        File file = new File(app.getCacheDir(), "bill.db");
        db = popupDb(file);
        // Opened only after popupDb has created the schema and rows, so the service finds books,
        // accounts and categories on its first lookup.
        BillDatabase.getInstance().openDatabase(file.getPath());
    }

    /** A database file for the popup: two books, two accounts, three categories and two members; left open. */
    public static SQLiteDatabase popupDb(File file) throws Exception {
        // The ids set here are the ones the tests pass as extras: bid 1 is 日常账本 and 2 is 旅行账本, cid
        // 1 is 微信 and 2 is 招商银行, tid 10 and 11 carry income 2 and tid 20 carries income 1,
        // matching the income extra sent with each.
        SQLiteDatabase db = SchemaDb.empty(file);
        db.execSQL("INSERT INTO bill_book (bid, name) VALUES (1, '日常账本'), (2, '旅行账本')");
        db.execSQL("INSERT INTO cash_group (cgid, name) VALUES (1, '储蓄')");
        db.execSQL("INSERT INTO cash (cid, name, bid, ctid) VALUES (1, '微信', 1, 1), (2, '招商银行', 1, 1)");
        db.execSQL("INSERT INTO bill_type (tid, name, income) VALUES (10, '餐饮', 2), (11, '交通', 2), (20, '工资', 1)");
        db.execSQL("INSERT INTO member (mid, name) VALUES (1, '我'), (2, '小王')");
        return db;
    }

    @After
    public void tearDown() {
        // Guarded because setUp does not build the controller; only start() does.
        if (controller != null) controller.destroy();
        BillDatabase.getInstance().closeDatabase();
        db.close();
    }

    /**
     * The date is fixed, so the save test can compare billTime exactly; tid is boxed so that null
     * leaves the extra out, which the no-category and transfer tests depend on.
     */
    private static Intent bill(double amount, int income, String remark, int bid, int cid, Integer tid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FloatingMenuService.class);
        intent.putExtra("amount", amount);
        intent.putExtra("income", income);
        intent.putExtra("remark", remark);
        intent.putExtra("date", 1_700_000_000_000L);
        intent.putExtra("bid", bid);
        intent.putExtra("cid", cid);
        if (tid != null) intent.putExtra("tid", tid);
        intent.putExtra("billExist", false);
        return intent;
    }

    /**
     * On a later call the new intent is swapped into the existing controller, so startCommand(0,
     * 1) reaches the already created service rather than a new one.
     */
    private BillEditView start(Intent intent) {
        if (controller == null) {
            controller = Robolectric.buildService(FloatingMenuService.class, intent).create();
        } else {
            controller.withIntent(intent);
        }
        controller.startCommand(0, 1);
        // Blocks until some attached window is a BillEditView; popup() returns null until then,
        // which keeps waitFor polling.
        BillEditView view = waitFor(this::popup);
        // The book and account are looked up in the background, then drawn on the main thread.
        waitFor(() -> !text(view, R.id.tv_book).isEmpty());
        return view;
    }

    /** The windows shown now, in the order they were added. */
    public static List<View> windows() {
        // The shadow records every view ever added; keeping only attached ones drops removed
        // popups and closed sheets, so the size of this list tells how many windows are open and
        // its last entry is the newest one.
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> shown = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.isAttachedToWindow()) shown.add(v);
        }
        return shown;
    }

    /**
     * Returns the first attached BillEditView; after a replacement the old view is detached, so
     * only the current popup is found.
     */
    private BillEditView popup() {
        for (View v : windows()) {
            if (v instanceof BillEditView) return (BillEditView) v;
        }
        return null;
    }

    /** Taps the row or cell showing this text in the sheet opened last. */
    private void pickInSheet(String label) {
        // Takes the last window once more than the popup is open, taps the label in it, then waits
        // until only the popup is left, meaning the pick closed the sheet.
        View sheet = waitFor(() -> windows().size() > 1 ? windows().get(windows().size() - 1) : null);
        tap(waitFor(() -> findText(sheet, label)));
        waitFor(() -> windows().size() == 1);
    }

    private static void tap(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    private static View findText(View root, String label) {
        // Depth-first search with an exact text match via contentEquals; the first match in child
        // order wins.
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) return root;
        if (!(root instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findText(((ViewGroup) root).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Up to 250 rounds of 20 ms of looper time plus a 20 ms real sleep, about five seconds of wall
     * time before it fails with "timed out".
     */
    private static <T> T waitFor(Supplier<T> probe) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = probe.get();
            // Both null and Boolean.FALSE count as not ready, so a probe may return either an
            // object to hand back or a boolean condition.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int count(String sql) {
        // Reads the first column of the first row; it is used with count(*) queries, which return
        // exactly one row.
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void showsEachRecognisedBillWithItsOwnValues() {
        // tid 10 resolves to 餐饮, cid 1 to 微信 and bid 1 to 日常账本; the amount 12.5 is shown as
        // "12.5", and 3000 below as "3000" with no trailing ".0".
        BillEditView first = start(bill(12.5, 2, "午餐", 1, 1, 10));
        assertTrue(FloatingMenuService.isShowing());
        assertEquals("12.5", text(first, R.id.tv_money));
        assertEquals("午餐", text(first, R.id.tv_remark));
        assertEquals("日常账本", text(first, R.id.tv_book));
        assertEquals("微信", text(first, R.id.tv_account_name));
        assertEquals("餐饮", text(first, R.id.tv_category));

        // A second bill replaces the first on screen.
        BillEditView second = start(bill(3000, 1, "十月工资", 2, 2, 20));
        // A different view, with the first one detached, shows the service puts up a new popup for
        // each bill instead of refilling the old one.
        assertNotEquals(first, second);
        assertFalse(first.isAttachedToWindow());
        assertEquals("3000", text(second, R.id.tv_money));
        assertEquals("十月工资", text(second, R.id.tv_remark));
        assertEquals("旅行账本", text(second, R.id.tv_book));
        assertEquals("招商银行", text(second, R.id.tv_account_name));
        assertEquals("工资", text(second, R.id.tv_category));
    }

    @Test
    public void editedBillIsSavedIntoBillRecordAndThePopupCloses() {
        BillEditView view = start(bill(12.5, 2, "午餐", 1, 1, 10));
        ((TextView) view.findViewById(R.id.tv_money)).setText("45.8");
        // Opens the remark panel; the confirm button below trims the surrounding spaces, so "
        // 和同事午餐 " is shown as "和同事午餐".
        view.findViewById(R.id.remark_tile).performClick();
        ((TextView) view.findViewById(R.id.et_mark)).setText("  和同事午餐 ");
        view.findViewById(R.id.iv_right).performClick();
        assertEquals("和同事午餐", text(view, R.id.tv_remark));
        view.findViewById(R.id.fl_category).performClick();
        // 交通 is tid 11 and 招商银行 is cid 2, the values the saved row is checked for.
        pickInSheet("交通");
        view.findViewById(R.id.cash_tile).performClick();
        pickInSheet("招商银行");
        // Tapping the 优惠 text opens the discount field, which sits inside the remark panel.
        tap(findText(view, "优惠"));
        TextView discount = view.findViewById(R.id.et_discount);
        discount.setText("5.8");
        // The remark panel stays in the view, hidden, so its own confirm is looked up in the panel.
        ((View) discount.getParent()).findViewById(R.id.iv_right).performClick();

        view.findViewById(R.id.tv_save).performClick();
        waitFor(() -> !FloatingMenuService.isShowing());
        // Worked numbers: 45.8 typed minus the 5.8 discount gives 40.0; cid 2 and tid 11 come from
        // the two sheets, billTime is the intent's fixed date, and isAuto is 1.
        try (Cursor c = db.rawQuery("SELECT amount, remark, income, bid, cid, tid, billTime, isAuto FROM bill_record", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // Saved net of the discount.
            assertEquals(40.0, c.getDouble(0), 1e-9);
            assertEquals("和同事午餐", c.getString(1));
            assertEquals(2, c.getInt(2));
            assertEquals(1, c.getInt(3));
            assertEquals(2, c.getInt(4));
            assertEquals(11, c.getInt(5));
            assertEquals(1_700_000_000_000L, c.getLong(6));
            assertEquals(1, c.getInt(7));
        }
        // After a save the popup view is removed from the window manager as well as the service
        // reporting it is not showing.
        assertFalse(view.isAttachedToWindow());
    }

    @Test
    public void theAccountTileSplitsThePaymentSoTheSaveWritesOneLinkedRowPerAccount() {
        BillEditView view = start(bill(100, 2, "聚餐", 1, 1, 10));
        view.findViewById(R.id.cash_tile).performClick();
        // The account sheet is the second window; tapping 多账户支付 switches it to adding several
        // payments.
        View sheet = waitFor(() -> windows().size() == 2 ? windows().get(1) : null);
        tap(waitFor(() -> findText(sheet, "多账户支付")));
        // 30 is typed for 微信; for 招商银行 the calculator offers what remains of 100, so 100 − 30 = 70
        // is kept; Q4 then confirms the sheet.
        addPayment(sheet, "微信", "30");
        addPayment(sheet, "招商银行", null); // the calculator starts at what is left
        sheet.findViewById(R.id.Q4).performClick();
        waitFor(() -> windows().size() == 1);

        view.findViewById(R.id.tv_save).performClick();
        waitFor(() -> !FloatingMenuService.isShowing());
        // Ordered by rid so the first payment comes first: the first row's combine lists both rids
        // comma-joined, and the second row's combine holds only the first rid.
        try (Cursor c = db.rawQuery("SELECT rid, cid, amount, combine FROM bill_record ORDER BY rid", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            String first = c.getString(0);
            assertEquals(1, c.getInt(1));
            assertEquals(30.0, c.getDouble(2), 1e-9);
            String firstCombine = c.getString(3);
            c.moveToNext();
            assertEquals(2, c.getInt(1));
            assertEquals(70.0, c.getDouble(2), 1e-9);
            assertEquals(first, c.getString(3));
            assertEquals(first + "," + c.getString(0), firstCombine);
        }
    }

    /** 添加支付账户 → the account in the picker → its amount on the calculator (null keeps the one offered). */
    private void addPayment(View sheet, String account, String amount) {
        // The account picker opens as the third window, above the popup and the split sheet.
        tap(waitFor(() -> findText(sheet, "添加支付账户")));
        View picker = waitFor(() -> windows().size() == 3 ? windows().get(2) : null);
        tap(waitFor(() -> findText(picker, account)));
        // The calculator is recognised as the newest window once it is a NativePopup, whose keypad
        // holds the keys tapped below.
        NativePopup calculator = waitFor(() -> windows().get(windows().size() - 1) instanceof NativePopup
                ? (NativePopup) windows().get(windows().size() - 1) : null);
        if (amount != null) {
            // A long press on ⌫ clears the offered amount, then each character is tapped as its
            // own key.
            findText(calculator.keypad, "⌫").performLongClick();
            for (char key : amount.toCharArray()) tap(findText(calculator.keypad, String.valueOf(key)));
        }
        tap(findText(calculator.keypad, "确定"));
        // Back to two windows means the calculator and picker have closed and the split sheet is
        // showing again.
        waitFor(() -> windows().size() == 2);
    }

    @Test
    public void anAmountTypedAfterThePopupIsAttachedAgainReachesTheBill() {
        // The popup is removed and added back with its own layout params, so the test checks that
        // text typed after reattaching still updates the bill held in EltaRioManager.
        BillEditView view = start(bill(12.5, 2, "午餐", 1, 1, 10));
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        wm.removeViewImmediate(view);
        wm.addView(view, params);
        waitFor(view::isAttachedToWindow);
        ((TextView) view.findViewById(R.id.tv_money)).setText("45.8");
        // Delta 0 is exact because "45.8" parses to the same double as the literal.
        assertEquals(45.8, EltaRioManager.getInstance().getBillLiveData().getValue().amount, 0);
    }

    @Test
    public void aFractionalDiscountConfirmedUnchangedKeepsItsValue() {
        Intent intent = bill(12.5, 2, "午餐", 1, 1, 10);
        // The discount extra is shown on the tile as "优惠 2.50" with two decimals, but the field
        // opens holding "2.5"; confirming it unchanged must leave 2.5 on the bill.
        intent.putExtra("discount", 2.5);
        BillEditView view = start(intent);
        tap(waitFor(() -> findText(view, "优惠 2.50")));
        TextView discount = view.findViewById(R.id.et_discount);
        assertEquals("2.5", discount.getText().toString());
        ((View) discount.getParent()).findViewById(R.id.iv_right).performClick();
        assertEquals(2.5, EltaRioManager.getInstance().getBillLiveData().getValue().discount, 0);
    }

    @Test
    public void savingWithoutACategoryShowsTheErrorAndWritesNothing() {
        // No tid extra leaves the category tile at its placeholder 设置分类; saving then shows 请选择分类
        // in error_tip, keeps the service showing and writes no row.
        BillEditView view = start(bill(12.5, 2, "午餐", 1, 1, null));
        assertEquals("设置分类", text(view, R.id.tv_category));
        view.findViewById(R.id.tv_save).performClick();
        waitFor(() -> view.findViewById(R.id.error_tip).getVisibility() == View.VISIBLE);
        assertEquals("请选择分类", text(view, R.id.error_tip));
        assertTrue(FloatingMenuService.isShowing());
        assertEquals(0, count("SELECT count(*) FROM bill_record"));
    }

    @Test
    public void closeDiscardsTheBill() {
        BillEditView view = start(bill(12.5, 2, "午餐", 1, 1, 10));
        view.findViewById(R.id.tv_cancel).performClick();
        // Draining the main looper lets the posted close work run before the view and table are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FloatingMenuService.isShowing());
        assertFalse(view.isAttachedToWindow());
        assertEquals(0, count("SELECT count(*) FROM bill_record"));
    }

    @Test
    public void aSplitFollowsAnAmountEditSoTheSaveKeepsEveryMembersShare() {
        BillEditView view = start(bill(100, 2, "聚餐", 1, 1, 10));
        // Adding members 1 and 2 to a split of 100 gives 50 each; the JSON is put on the live bill
        // as the member sheet would return it.
        Splitter split = Splitter.restoreOrCreate(null, 100);
        split.addMember(1);
        split.addMember(2);
        // What the member sheet hands back: an even split of the current amount.
        BillRecord record = EltaRioManager.getInstance().getBillLiveData().getValue();
        record.members = split.toJson();
        ((TextView) view.findViewById(R.id.tv_money)).setText("120");

        view.findViewById(R.id.tv_save).performClick();
        waitFor(() -> !FloatingMenuService.isShowing());
        try (Cursor c = db.rawQuery("SELECT memberId, amount FROM bill_member_rel ORDER BY memberId", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(60.0, c.getDouble(1), 0);
            c.moveToNext();
            assertEquals(60.0, c.getDouble(1), 0);
        }
    }

    @Test
    public void closingARecognisedBillFreesThePopupGateAndStartsItsCooldown() {
        long now = SystemClock.elapsedRealtime();
        // The gate is opened for the key "popup-test-bill" and the returned token is passed in the
        // intent, tying this popup to that gate entry.
        long token = BillPopupGate.INSTANCE.open("popup-test-bill", now, now);
        Intent intent = bill(12.5, 2, "午餐", 1, 1, 10);
        intent.putExtra(BillPopupGate.POPUP_TOKEN_KEY, token);
        BillEditView view = start(intent);
        // While the popup shows, any other key is refused with "popup_busy".
        assertEquals("popup_busy", BillPopupGate.INSTANCE.getBlockReason("popup-test-other", now, now));

        view.findViewById(R.id.tv_cancel).performClick();
        long later = SystemClock.elapsedRealtime();
        // After cancel the other key gets no block reason, while the key of the closed bill still
        // gets one.
        assertNull(BillPopupGate.INSTANCE.getBlockReason("popup-test-other", later, later));
        assertNotNull(BillPopupGate.INSTANCE.getBlockReason("popup-test-bill", later, later));
    }

    @Test
    public void aRecognisedTransferCarriesTheTransferCategorySoItCanBeSaved() {
        // income 3 with no tid and a toCid extra: the destination account name loads in the
        // background, so it is polled until 招商银行 appears.
        Intent intent = bill(200, 3, "还信用卡", 1, 1, null);
        intent.putExtra("toCid", 2);
        BillEditView view = start(intent);
        assertEquals("招商银行", waitFor(() -> text(view, R.id.tv_to_account_name).equals("招商银行") ? "招商银行" : null));

        view.findViewById(R.id.tv_save).performClick();
        waitFor(() -> !FloatingMenuService.isShowing());
        try (Cursor c = db.rawQuery("SELECT income, tid, cid, toCid FROM bill_record", null)) {
            c.moveToFirst();
            assertEquals(3, c.getInt(0));
            // The saved row carries FloatingMenuService.TRANSFER_TID even though the intent had no
            // tid, with cid 1 and toCid 2 from the extras.
            assertEquals(FloatingMenuService.TRANSFER_TID, c.getInt(1));
            assertEquals(1, c.getInt(2));
            assertEquals(2, c.getInt(3));
        }
    }
}
