/*
 * Exercises the bookkeeping sheets under Robolectric against a real SQLite file produced by
 * SchemaDb.create, with one extra member row (mid 4) inserted before BillDatabase opens it. Tests
 * drive the views by clicking views found through their visible labels, and drain the main looper
 * after steps so posted work runs. waitFor polls for the results of background loads. The cases
 * cover a payment split typed on the calculator pad, a refused division by zero, the member split
 * modes each summing to the amount, and the duplicate-name check when adding a member.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmevan.mutongji.R;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import accessibility.rule.sync.SplitItem;
import accessibility.rule.sync.Splitter;
import app.db.BillDatabase;
import app.db.SchemaDb;
import app.util.FileLogger;
import ledger.Account;
import ledger.BillRecord;

/** The sheets as the popup opens them, on a database made from the Flutter schema. */
@RunWith(RobolectricTestRunner.class)
public class SheetsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // FileLogger and MMKV are initialized before any database or view is touched.
        FileLogger.initialize(app, "sheets-test.log", 1 << 20);
        MMKV.initialize(app);
        File file = SchemaDb.create(app);
        // The row is written through a plain connection that try-with-resources closes before
        // BillDatabase opens the same file, so the insert is already committed when the sheets
        // read it.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("INSERT INTO member (mid, name) VALUES (4, '小李')");
        }
        BillDatabase.getInstance().openDatabase(file.getPath());
    }

    @After
    public void tearDown() {
        // Closes the shared BillDatabase connection; each setUp opens it again on the file that
        // SchemaDb.create returns.
        BillDatabase.getInstance().closeDatabase();
    }

    /**
     * Polls at most 200 times, sleeping 10 ms and draining the main looper each round, so roughly
     * 2 seconds. The final assert fails the test if the condition never became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps the keypad key whose label is shown for c ('*' shows "×", '/' shows "÷"). */
    private static void press(CalculatorPad pad, String keys) {
        for (char c : keys.toCharArray()) {
            String label = c == '*' ? "×" : c == '/' ? "÷" : String.valueOf(c);
            // findText returns null when no key carries the label, so a missing key fails here
            // with a NullPointerException on the click.
            View key = findText(pad.keyRows, label);
            key.performClick();
        }
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly.
     * contentEquals compares characters, so styled text still matches. Returns null when nothing
     * matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Opens the payment popup by itself for account cid 1 in CNY, with each confirmed result
     * appended to the caller's list. The looper is drained so that work posted by bind has run
     * before keys are pressed.
     */
    private NativePopup showPayment(List<SplitItem> results) {
        Account account = new Account();
        account.cid = 1;
        account.name = "微信";
        SplitItem item = new SplitItem(1, 0.0, 0.0);
        item.payCode = "CNY";
        NativePopup popup = new NativePopup(app);
        popup.bind(account, "CNY", item, null, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        return popup;
    }

    @Test
    public void paymentSplitAddsAnAccountWhoseAmountIsTypedOnTheCalculator() throws Exception {
        List<List<SplitItem>> changes = new ArrayList<>();
        BillRecord record = new BillRecord();
        record.amount = 30.0;
        CashSheetView sheet = new CashSheetView(app);
        sheet.setBook(BillDatabase.getInstance().getBillBook(1));
        sheet.show2();
        sheet.bind(record, 0xFF1E88E5, changes::add);
        // Selects the segment at absolute position 1 before the card labelled R.string.q0 is
        // tapped.
        sheet.segmentedControl.findSegmentByAbsolutePosition(1).getSectionView().performClick();
        findText(sheet.cardContainer, app.getString(R.string.q0)).performClick();
        // The accounts load in the background. The test waits until item 2 is present, then picks
        // it directly instead of tapping it.
        waitFor(() -> sheet.subSheet.itemsById.containsKey(2));
        sheet.subSheet.notifyPicked(sheet.subSheet.itemsById.get(2));
        shadowOf(Looper.getMainLooper()).idle();

        NativePopup popup = sheet.editor;
        assertTrue(popup.isAttachedToWindow());
        assertEquals("微信", ((TextView) popup.findViewById(R.id.r)).getText().toString());
        // This is the same expression as in CalcEngineTest, 12.5 + 3 * 2 = 18.5, and firstLabel
        // must show that result.
        press(popup.keypad, "12.5+3*2");
        assertEquals("18.5", popup.firstLabel.getText().toString());
        findText(popup.keypad, app.getString(R.string.T0)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isAttachedToWindow());
        sheet.findViewById(R.id.Q4).performClick();

        // Exactly one callback with one item: account cid 2, with both payAmount and amount set to
        // the typed 18.5 even though the record amount is 30.0.
        assertEquals(1, changes.size());
        assertEquals(2, changes.get(0).get(0).cid);
        assertEquals(18.5, changes.get(0).get(0).payAmount, 0);
        assertEquals(18.5, changes.get(0).get(0).amount, 0);
    }

    @Test
    public void paymentCalculatorRefusesDivisionByZero() {
        List<SplitItem> results = new ArrayList<>();
        NativePopup popup = showPayment(results);
        // 5/0 evaluates to NaN, so confirming must add no result, show the z0 toast and leave the
        // popup attached.
        press(popup.keypad, "5/0");
        findText(popup.keypad, app.getString(R.string.T0)).performClick();

        assertTrue(results.isEmpty());
        assertEquals(app.getString(R.string.z0), ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isAttachedToWindow());
    }

    @Test
    public void memberSplitModesAddUpToTheAmount() throws Exception {
        List<String> chosen = new ArrayList<>();
        MemberPickerView picker = new MemberPickerView(app);
        picker.bind(BillDatabase.getInstance().getBillBook(1), R.string.member_picker_filter_title, null, 100.0, true,
                0xFF1E88E5, (memberId, share) -> chosen.add(memberId));
        // Members load asynchronously, and loaded turns true once they are in.
        waitFor(() -> picker.loaded);

        // Selecting segment 1 must make the split editor visible.
        picker.segments.setSelectedSegment(1);
        assertEquals(View.VISIBLE, picker.editor.getVisibility());
        picker.editor.addMember(1);
        picker.editor.addMember(2);
        picker.editor.addMember(4);
        // Each mode is applied to the same three members (ids 1, 2 and 4, the last one inserted in
        // setUp). The amounts are summed and rounded to cents, so a three-way split of 100 must
        // still total exactly 100.0, not 99.99.
        for (int mode : new int[]{Splitter.MODE_AMOUNT, Splitter.MODE_PARTS, Splitter.MODE_PERCENT}) {
            picker.editor.setMode(mode, null);
            double sum = 0;
            for (Splitter.Member m : picker.splitter.members) sum += m.amount;
            assertEquals("mode " + mode, 100.0, Splitter.roundCents(sum), 0);
            assertTrue("mode " + mode, picker.editor.confirmButton.isEnabled());
        }
        // A single confirm yields one callback whose JSON parses back into all three members with
        // the same 100.0 total.
        picker.editor.confirmButton.performClick();

        assertEquals(1, chosen.size());
        Splitter saved = Splitter.fromJson(chosen.get(0));
        assertEquals(3, saved.members.size());
        assertEquals(100.0, Splitter.roundCents(saved.members.stream().mapToDouble(m -> m.amount).sum()), 0);
    }

    @Test
    public void addMemberRefusesADuplicateName() throws Exception {
        int[] added = {0};
        // A one-element array counts successful additions, because a lambda can only capture
        // effectively final locals.
        AddMemberView view = new AddMemberView(app, 0xFF1E88E5, () -> added[0]++);
        view.show2();
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = view.findViewById(R.id.name_input);

        // The first name is expected to exist already in the schema's data, so confirming must set
        // the member_exists error and add nothing. The test waits for the button to be enabled
        // again before reading the error, because the check completes asynchronously.
        name.setText("小王");
        view.findViewById(R.id.confirm_button).performClick();
        waitFor(() -> view.confirmButton.isEnabled());
        assertEquals(app.getString(R.string.member_exists), String.valueOf(name.getError()));
        assertEquals(0, added[0]);

        // A new name passes. After the callback fires, the looper is drained so the sheet's own
        // follow-up work has run before the database and attachment are checked.
        name.setText("小张");
        view.findViewById(R.id.confirm_button).performClick();
        waitFor(() -> added[0] == 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The random avatar shown in the sheet is the one stored with the member.
        assertTrue(BillDatabase.getInstance().listMembers(null).stream()
                .anyMatch(m -> "小张".equals(m.name) && m.imageUrl != null && m.imageUrl.startsWith("random://")));
        // After a successful add, the sheet must have detached itself.
        assertFalse(view.isAttachedToWindow());
    }
}
