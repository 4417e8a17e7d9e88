/*
 * Robolectric tests that run BillRecognitionTask against a freshly built bill database and read
 * the popup it asks for from the next service started on the application. setUp writes one book,
 * two accounts and two bill types into a cache-dir file, opens that file through the BillDatabase
 * singleton and clears the pause and popup-gate singletons, whose static state would otherwise
 * carry across tests. run executes a task on the test thread and idles the main looper before
 * reading the started service. It then resets BillPopupGate with the intent's token before the
 * next call in the same test.
 */
package eltario;

import app.db.SchemaDb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import accessibility.rule.sync.EltaRioManager;
import app.bookkeeping.popup.BillPopupGate;
import app.bookkeeping.popup.RecognitionPauseState;
import app.db.BillDatabase;

/** What a recognised bill becomes: the popup's extras (amount, direction, account, category) or no popup. */
@RunWith(RobolectricTestRunner.class)
public class BillRecognitionTaskTest {
    Application app;
    SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "bill.db");
        db = SchemaDb.empty(file);
        db.execSQL("INSERT INTO bill_book (bid, name) VALUES (1, '日常账本')");
        db.execSQL("INSERT INTO cash (cid, name, bid) VALUES (1, '零钱', 1), (2, '信用卡', 1)");
        // Type 10 has income 2 and type 20 income 1, the codes the popup's income extra carries
        // below for a spending and an earning bill.
        db.execSQL("INSERT INTO bill_type (tid, name, income) VALUES (10, '餐饮', 2), (20, '红包', 1)");
        BillDatabase.getInstance().openDatabase(file.getPath());
        RecognitionPauseState.INSTANCE = null;
        BillPopupGate.INSTANCE.reset(BillPopupGate.INSTANCE.activeToken);
        BillPopupGate.INSTANCE.recentEvents.clear();
    }

    @After
    public void tearDown() {
        BillDatabase.getInstance().closeDatabase();
        db.close();
        RecognitionPauseState.INSTANCE = null;
        EltaRioManager.instance = null;
    }

    Intent popup(Map<String, String> fields, Map<String, Object> defaults) throws InterruptedException {
        BillRecognitionTask task = new BillRecognitionTask(fields, defaults, Collections.emptyList(), "com.demo.wallet", "测试规则", 0);
        return run(task);
    }

    Intent run(BillRecognitionTask task) throws InterruptedException {
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        // A task that started no service gives null here and leaves the gate alone; a missing
        // token extra reads as 0.
        if (intent != null) BillPopupGate.INSTANCE.reset(intent.getLongExtra("automaticBillPopupToken", 0));
        return intent;
    }

    /**
     * Pairs arguments as key, value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key, and a repeated key keeps its later value.
     */
    static Map<String, String> fields(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    @Test
    public void fieldsBecomeThePopupsAmountAccountAndCategory() throws Exception {
        // The index key is the income code and the shop, so an expense at this shop resolves to
        // type 10.
        EltaRioManager.getInstance().getCategoryIndex().put("2_街角便利店", 10);
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("income", 2);
        defaults.put("account", "零钱");
        // The amount's currency mark and thousands separator are dropped, giving 1212.5, and the
        // bill's own account 信用卡 wins over the default 零钱, giving cid 2.
        Intent intent = popup(fields("amount", "¥1,212.50", "shop", "街角便利店", "remark", "矿泉水", "account", "信用卡"), defaults);
        assertNotNull(intent);
        assertEquals(1212.5, intent.getDoubleExtra("amount", 0), 0.001);
        assertEquals(2, intent.getIntExtra("income", 0));
        assertEquals(2, intent.getIntExtra("cid", 0));
        assertEquals(10, intent.getIntExtra("tid", 0));
        assertEquals("矿泉水", intent.getStringExtra("remark"));

        // A "+" amount is income; the category comes from a type of that name; the account from the defaults.
        Intent income = popup(fields("amount", "+88.00", "category", "红包"), defaults);
        assertEquals(1, income.getIntExtra("income", 0));
        assertEquals(20, income.getIntExtra("tid", 0));
        assertEquals(1, income.getIntExtra("cid", 0));

        // Fields without an amount start no service.
        assertNull(popup(fields("shop", "无金额"), defaults));

        // An account of the synced book that is already the default stays the bill's account.
        db.execSQL("INSERT INTO bill_book (bid, name, sBid) VALUES (2, '共享账本', 's2')");
        db.execSQL("INSERT INTO cash (cid, name, bid, sBid) VALUES (3, '共享卡', 2, 's2')");
        db.execSQL("INSERT INTO app_kv (`key`, value) VALUES ('kv_auto_def_bid', '2')");
        // The defaults are empty, so cid 3 can come only from matching the account field 共享卡.
        Intent shared = popup(fields("amount", "9.00", "account", "共享卡"), new HashMap<>());
        assertEquals(3, shared.getIntExtra("cid", 0));
    }

    @Test
    public void aBillQueuedBeforeAPauseIsDroppedEvenAfterResume() throws Exception {
        // Built before the pause; the resume that follows does not revive it, while a task built
        // after the resume still pops up.
        BillRecognitionTask queued = new BillRecognitionTask(fields("amount", "5.00"), new HashMap<>(),
                Collections.emptyList(), "com.demo.wallet", "测试规则", 0);
        RecognitionPauseState.getInstance().setPaused(true);
        RecognitionPauseState.getInstance().setPaused(false);
        assertNull(run(queued));
        assertNotNull(popup(fields("amount", "5.00"), new HashMap<>()));
    }
}
