/*
 * Drives EltaRioManager.trySaveBill against a database built by SchemaDb, with a running
 * MainActivity. Each test puts a recognised bill into the manager's LiveData, saves it, and checks
 * the SQL rows, the kv values and the "auto_inserted" calls sent to Dart. An empty return string
 * means success; any other string is the user-facing error.
 */
package accessibility.rule.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.garmevan.mutongji.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import app.db.BillDatabase;
import app.db.SchemaDb;
import ledger.BillRecord;

@RunWith(RobolectricTestRunner.class)
public class EltaRioManagerTest {
    private EltaRioManager manager;
    private ActivityController<MainActivity> activity;

    @Before
    public void openTheFlutterDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The BillDatabase and EltaRioManager singletons are reset, so each test gets a fresh
        // manager and a fresh database.
        BillDatabase.getInstance().closeDatabase();
        EltaRioManager.instance = null;
        manager = EltaRioManager.getInstance();
        manager.openDatabase(SchemaDb.create(context).getPath());
        // The activity must be running, because its Flutter engine records the Dart invocations
        // that sentToDart reads.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void closeTheApp() {
        activity.pause().stop().destroy();
    }

    /** What native code sent to Dart about auto-saved bills. */
    private String sentToDart() {
        // Only "auto_inserted" calls are kept, each formatted as method(arguments) and joined by
        // commas; with none the result is "".
        return activity.get().getFlutterEngine().getDartExecutor().getInvocations().stream()
                .filter(i -> i.method.equals("auto_inserted")).map(i -> i.method + "(" + i.arguments + ")")
                .collect(Collectors.joining(","));
    }

    private static SQLiteDatabase db() {
        return BillDatabase.getInstance().db;
    }

    /**
     * The bill is pinned to book 1, account 1 and expense (income 0) with a fixed time. It is
     * published as the LiveData value that trySaveBill saves.
     */
    private BillRecord recognised(Double amount, Integer tid) {
        BillRecord bill = new BillRecord();
        bill.bid = 1;
        bill.cid = 1;
        bill.income = 0;
        bill.amount = amount;
        bill.tid = tid;
        bill.billTime = 1_700_000_000_000L;
        manager.getBillLiveData().setValue(bill);
        return bill;
    }

    @Test
    public void savesTheRecognisedBillWithTagsMembersAndTellsDart() {
        BillRecord bill = recognised(30.0, 1);
        bill.tags = "2,3";
        bill.members = "{\"calcType\":1,\"total\":30,\"members\":[{\"mid\":1,\"portion\":1,\"amount\":15},{\"mid\":2,\"portion\":1,\"amount\":15}]}";

        assertEquals("", manager.trySaveBill("餐饮", null));

        // The concatenated row shows rid 1, cid 1, amount 30.0, isAuto 1 and the tag list stored
        // verbatim.
        assertEquals("1:1:30.0:1:2,3", SchemaDb.column(db(), "SELECT rid||':'||cid||':'||amount||':'||isAuto||':'||tags FROM bill_record"));
        assertEquals("2,3", SchemaDb.column(db(), "SELECT tagId FROM bill_tag_rel WHERE billId=1"));
        // Each member's amount comes from the members JSON: 15 for mid 1 and 15 for mid 2.
        assertEquals("1=15.0,2=15.0", SchemaDb.column(db(), "SELECT memberId||'='||amount FROM bill_member_rel WHERE billId=1"));
        assertTrue(BillDatabase.getInstance().getKvValue("kv_data_hash").matches("[0-9a-f]{32}"));
        // The key "0_餐饮" pairs income 0 with the category name passed in, and its value 1 is the
        // bill's tid.
        assertEquals("{\"0_餐饮\":1}", BillDatabase.getInstance().getKvValue("kv_auto_category_index"));
        assertEquals("auto_inserted(1)", sentToDart());
    }

    @Test
    public void aBillWithoutAmountOrCategoryIsNotSaved() {
        recognised(null, 1);
        // A null amount is refused first; the next case has an amount but a null tid.
        assertEquals("未识别到金额", manager.trySaveBill("餐饮", null));
        recognised(12.0, null);
        assertEquals("请选择分类", manager.trySaveBill("餐饮", null));
        assertEquals("0", SchemaDb.column(db(), "SELECT count(*) FROM bill_record"));
        assertEquals("", sentToDart());
    }

    @Test
    public void aBillPaidFromTwoAccountsWritesCombinedRows() {
        BillRecord bill = recognised(100.0, 1);
        bill.nativePayments = new ArrayList<>(Arrays.asList(new SplitItem(1, 60, 0), new SplitItem(2, 40, 0)));

        assertEquals("", manager.trySaveBill("餐饮", null));

        // Two split payments become two rows, rid 1 and 2. Each row's combine lists both rids,
        // "1,2".
        assertEquals("1:1:60.0:1,2,2:2:40.0:1", SchemaDb.column(db(),
                "SELECT rid||':'||cid||':'||amount||':'||combine FROM bill_record ORDER BY rid"));
        // an account of another book cannot pay: nothing more is written
        bill = recognised(100.0, 1);
        bill.nativePayments = new ArrayList<>(Arrays.asList(new SplitItem(1, 60, 0), new SplitItem(6, 40, 0)));
        assertEquals("记账失败，请重新打开App后重试", manager.trySaveBill("餐饮", null));
        // The count stays at two, so the valid 60 split on account 1 was not written either.
        assertEquals("2", SchemaDb.column(db(), "SELECT count(*) FROM bill_record"));
    }

    @Test
    public void withoutVipTheEleventhAutoBillIsRefused() {
        // The fresh database grants ten auto-saved bills; each of these ten must return "".
        for (int i = 1; i <= 10; i++) {
            recognised((double) i, 1);
            assertEquals("", manager.trySaveBill("餐饮", null));
        }
        recognised(11.0, 1);
        assertEquals("自动记账体验次数已用完", manager.trySaveBill("餐饮", null));
        assertEquals("10", SchemaDb.column(db(), "SELECT count(*) FROM bill_record"));
    }
}
