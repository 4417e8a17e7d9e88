/*
 * Runs the accessibility recognition service against a local rule server and a fresh bill
 * database, feeds it made-up screens and checks the bill popups it starts. setUp builds the
 * database, resets process-wide singletons and serves a copy of the stub rules. It then drives the
 * app's method channel to switch recognition on, point it at the server and disable one app, and
 * waits for the rules before connecting the service. Each test shows pages through page() and
 * reads popups through nextPopup(), which polls the main looper. tearDown undoes all of this so
 * the next test starts clean.
 */
package com.google.android.accessibility.selecttospeak;

import app.db.SchemaDb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rules.RuleEngineTest.OCR_RULE;
import static rules.RuleEngineTest.ocr;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.garmevan.mutongji.MainActivity;
import com.garmevan.mutongji.services.NotificationRecognitionReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import accessibility.rule.sync.EltaRioManager;
import app.bookkeeping.popup.BillPopupGate;
import app.bridge.MethodChannelPlugin;
import app.bookkeeping.popup.NotificationController;
import app.bookkeeping.popup.RecognitionNotifications;
import app.bookkeeping.popup.RecognitionPauseState;
import app.db.BillDatabase;
import app.util.TextRecognizer;
import io.flutter.embedding.engine.dart.DartExecutor;
import ruleserver.LocalRuleServer;
import rules.SnoozeStore;

/** Recognition as the service runs it: rules from the local rule server, made-up pages in, bill popups out. */
@RunWith(RobolectricTestRunner.class)
public class SelectToSpeakServiceTest {
    static final String WALLET = "com.demo.wallet";

    /** The service with the screenshot + OCR step replaced by the text of a made-up screen. */
    public static class FakeScreenService extends SelectToSpeakService {
        /**
         * Each OCR test sets this before the page that needs it. It is volatile because the
         * service may read it from a worker thread.
         */
        static volatile Map<String, Object> screen;

        @Override
        public void readScreen(TextRecognizer.RecognitionCallback callback) {
            // Answers at once with the made-up result instead of capturing the screen.
            callback.onSuccess(screen);
        }
    }

    Application app;
    SQLiteDatabase db;
    File served;
    LocalRuleServer server;
    ActivityController<MainActivity> activity;
    FakeScreenService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "bill.db");
        // The two cash accounts inserted next, cid 1 and 2, are the ids that the popups' cid
        // extras are checked against.
        db = SchemaDb.empty(file);
        db.execSQL("INSERT INTO bill_book (bid, name) VALUES (1, '日常账本')");
        db.execSQL("INSERT INTO cash (cid, name, bid) VALUES (1, '零钱', 1), (2, '信用卡', 1)");
        BillDatabase.getInstance().openDatabase(file.getPath());
        // Process-wide singletons start over with this test's application.
        EltaRioManager.instance = null;
        RecognitionPauseState.INSTANCE = null;
        NotificationController.instance = null;
        // The gate is reset with whatever token it holds and its recent events are cleared, so no
        // earlier popup affects this test.
        BillPopupGate.INSTANCE.reset(BillPopupGate.INSTANCE.activeToken);
        BillPopupGate.INSTANCE.recentEvents.clear();

        // The stub rules are copied to a temp file because one test rewrites the served file. Port
        // 0 leaves the server's address to be read back through url().
        served = File.createTempFile("rules", ".json");
        Files.copy(Paths.get("stubs/ruleserver/rules.json"), served.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = new LocalRuleServer(served, 0, "token-1");
        // Flutter's part: recognition on, the rule server's address, the disabled apps.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        call("setAccessibilityEnable", true);
        Map<String, Object> config = new HashMap<>();
        config.put("accessibility_rule_v3_api", server.url());
        config.put("jwt", "token-1");
        call("nativeConfig", config);
        // The rules must have arrived from the server, labelled demo-1, before any page is shown.
        await(() -> "demo-1".equals(SelectToSpeakService.helper().getRuleSet().getLabel()));
        // Only com.demo.walletpro is disabled, so com.demo.wallet, a prefix of that name, must
        // still produce popups.
        call("setDisableApps", "com.demo.walletpro");

        service = Robolectric.setupService(FakeScreenService.class);
        // onServiceConnected is called by hand because setupService only creates the service.
        service.onServiceConnected();
    }

    @After
    public void tearDown() {
        // The service is destroyed only if setUp got far enough to create it.
        if (service != null) service.onDestroy();
        activity.pause().stop().destroy();
        server.stop();
        served.delete();
        BillDatabase.getInstance().closeDatabase();
        db.close();
        // The rules, disabled apps and pause of this test end with it.
        EltaRioManager.instance = null;
        RecognitionPauseState.INSTANCE = null;
        NotificationController.instance = null;
    }

    /** Dart calls a method of the app's channel; the answer may come later by the main looper. */
    Object call(String method, Object arguments) throws InterruptedException {
        DartExecutor.Reply reply = activity.get().getFlutterEngine().getDartExecutor()
                .callNative(MethodChannelPlugin.CHANNEL_NAME, method, arguments);
        await(() -> reply.done);
        // An error reply comes back as the string "code: message" so a test can assert on it;
        // otherwise the reply's value is returned.
        return reply.errorCode != null ? reply.errorCode + ": " + reply.errorMessage : reply.value;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds of due main-looper work, each followed by a 25 ms sleep, about 5
        // s in all. This lets work posted back from other threads run. The final check fails the
        // test with "timed out".
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The popup the service opened next, or null after a while. */
    Intent nextPopup(boolean expected) throws InterruptedException {
        // A popup that should come is waited for up to 200 rounds, about 5 s. One that should not
        // is ruled out after 40 rounds, about 1 s, which is all a null result proves.
        for (int i = 0; i < (expected ? 200 : 40); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // Each popup found is reset at the gate with its own token, so the gate is left as
                // setUp leaves it for the next page.
                BillPopupGate.INSTANCE.reset(intent.getLongExtra("automaticBillPopupToken", 0));
                return intent;
            }
            Thread.sleep(25);
        }
        return null;
    }

    /** Shows a page of the given labels and reports the event for it. */
    void page(String pkg, String activity, int eventType, String... labels) {
        // Each label becomes a visible TextView child of one FrameLayout root. The service gets
        // that root as the active window's root before the event carrying the given package and
        // activity class is delivered.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setClassName("android.widget.FrameLayout");
        for (String label : labels) {
            AccessibilityNodeInfo child = AccessibilityNodeInfo.obtain();
            child.setText(label);
            child.setClassName("android.widget.TextView");
            child.setVisibleToUser(true);
            shadowOf(root).addChild(child);
        }
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
        event.setPackageName(pkg);
        event.setClassName(activity);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void rulesComeFromTheServerAndStayWhenABadSetFollowsAndComeFromTheCacheAtTheNextStart() throws Exception {
        // The served rules describe both demo apps, and the set holds 3 rules.
        Map<?, ?> apps = (Map<?, ?>) ((Map<?, ?>) call("getAccessibilityAppInfo", null)).get("app_page_desc");
        assertTrue(apps.toString(), apps.containsKey(WALLET) && apps.containsKey("com.demo.shop"));
        assertEquals(3, ((Map<?, ?>) call("getAccessibilityRuleSyncStatus", null)).get("ruleCount"));

        String good = new String(Files.readAllBytes(served.toPath()), StandardCharsets.UTF_8);
        // The edited set gets a new version and loses the shop rule's activity field. The refresh
        // must reject it and keep demo-1 in use.
        Files.write(served.toPath(), good.replace("\"version\": \"demo-1\"", "\"version\": \"demo-2\"")
                .replace("\"activity\": \"com.demo.shop.OrderDetailActivity\",", "").getBytes(StandardCharsets.UTF_8));
        Map<?, ?> refreshed = (Map<?, ?>) call("refreshAccessibilityRules", null);
        assertEquals(false, refreshed.get("success"));
        assertTrue(String.valueOf(refreshed.get("errorCode")), String.valueOf(refreshed.get("errorCode")).startsWith("invalid_rules: V3 规则无效"));
        assertEquals("demo-1", SelectToSpeakService.helper().getRuleSet().getLabel());

        // Next start, server gone: the cached set is back in the engine.
        server.stop();
        // Dropping the manager instance and initializing a new one stands for a restart. With the
        // server stopped, demo-1 can only come from the cached set.
        EltaRioManager.instance = null;
        EltaRioManager.getInstance().initialize();
        await(() -> "demo-1".equals(SelectToSpeakService.helper().getRuleSet().getLabel()));
    }

    @Test
    public void billsOfTwoAppsOpenThePopupButNotForADisabledAppOrWhilePaused() throws Exception {
        // On this pay-result page, ¥12.50 parses to 12.5 and the payment method 信用卡 resolves to
        // cash account 2.
        page(WALLET, "com.demo.wallet.PayResultActivity", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                "返回", "支付成功", "街角便利店", "¥12.50", "商品说明", "矿泉水", "支付方式", "信用卡");
        Intent wallet = nextPopup(true);
        assertNotNull(wallet);
        assertEquals(12.5, wallet.getDoubleExtra("amount", 0), 0.001);
        assertEquals("街角便利店", wallet.getStringExtra("shop"));
        assertEquals("矿泉水", wallet.getStringExtra("remark"));
        assertEquals(2, wallet.getIntExtra("cid", 0));
        assertEquals(2, wallet.getIntExtra("income", 0));

        // The shop app's page is matched by its own rule, and ￥59.00, written with the full-width
        // sign, parses to 59.0.
        page("com.demo.shop", "com.demo.shop.OrderDetailActivity", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                "交易成功", "雨伞", "实付款", "￥59.00", "店铺", "晴天杂货");
        Intent shop = nextPopup(true);
        assertNotNull(shop);
        assertEquals(59.0, shop.getDoubleExtra("amount", 0), 0.001);
        assertEquals("晴天杂货", shop.getStringExtra("shop"));
        assertEquals(2, shop.getIntExtra("cid", 0));

        // Adding com.demo.shop to the disabled list silences that app's next bill.
        call("setDisableApps", "com.demo.walletpro,com.demo.shop");
        page("com.demo.shop", "com.demo.shop.OrderDetailActivity", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                "交易成功", "雨伞", "实付款", "￥8.00", "店铺", "晴天杂货");
        assertNull(nextPopup(false));

        // Pausing stops even the wallet page that produced a popup above.
        RecognitionPauseState.getInstance().setPaused(true);
        page(WALLET, "com.demo.wallet.PayResultActivity", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                "支付成功", "街角便利店", "¥3.00");
        assertNull(nextPopup(false));
    }

    @Test
    public void ocrFlowAsksForConfirmationAndSnoozeHidesItForTheRulesMinutes() throws Exception {
        // This is the OCR text the fake service returns once the detail page is read.
        FakeScreenService.screen = ocr("账单详情", "-25.80", "商户全称", "某某咖啡店", "支付时间", "2026-12-16 10:20");
        // The list page starts the OCR flow on a worker thread, so the click and the detail page
        // are sent only after the flow has started.
        page(WALLET, "com.demo.wallet.BillListActivity", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "全部账单", "咖啡 -25.80");
        await(() -> flowStarted());
        page(WALLET, "com.demo.wallet.BillListActivity", AccessibilityEvent.TYPE_VIEW_CLICKED, "全部账单", "咖啡 -25.80 ");
        page(WALLET, "com.demo.wallet.BillDetailActivity", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "账单详情");
        await(() -> service.confirmDialog != null);
        // Accepting the dialog opens the popup: -25.80 becomes the amount 25.8, booked to cash
        // account 1.
        service.confirmDialog.onOkClick(null);
        Intent bill = nextPopup(true);
        assertNotNull(bill);
        assertEquals(25.8, bill.getDoubleExtra("amount", 0), 0.001);
        assertEquals("某某咖啡店", bill.getStringExtra("shop"));
        assertEquals(1, bill.getIntExtra("cid", 0));

        // Snooze: the rule is paused for its 10 minutes and the next pass asks nothing.
        FakeScreenService.screen = ocr("账单详情", "-9.90", "商户全称", "某某面包房");
        page(WALLET, "com.demo.wallet.BillListActivity", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "全部账单", "面包 -9.90");
        await(() -> flowStarted());
        page(WALLET, "com.demo.wallet.BillListActivity", AccessibilityEvent.TYPE_VIEW_CLICKED, "全部账单", "面包 -9.90 ");
        page(WALLET, "com.demo.wallet.BillDetailActivity", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "账单详情");
        await(() -> service.confirmDialog != null);
        // Cancelling the dialog snoozes the OCR rule instead of booking the bill.
        service.confirmDialog.cancelButton.performClick();
        SnoozeStore store = new SnoozeStore(app);
        await(() -> store.isSnoozed(OCR_RULE, System.currentTimeMillis()));
        List<SnoozeStore.SnoozeEntry> entries = store.loadActiveEntries(System.currentTimeMillis(), null);
        assertEquals(1, entries.size());
        // Whole minutes left are rounded down, so a fresh 10-minute snooze reads 9 or 10.
        long minutes = (entries.get(0).getUntil() - System.currentTimeMillis()) / 60_000L;
        assertTrue(String.valueOf(minutes), minutes >= 9 && minutes <= 10);
        assertNull(nextPopup(false));
        // The pause is listed through the channel under the rule's name, and the ONE_HOUR mode
        // lengthens it to more than 50 minutes left.
        List<?> pauses = (List<?>) call("getAccessibilityOcrPauses", null);
        assertEquals("钱包账单详情", ((Map<?, ?>) pauses.get(0)).get("ruleName"));
        Map<String, Object> oneHour = new HashMap<>();
        oneHour.put("ruleId", OCR_RULE);
        oneHour.put("mode", SnoozeStore.ONE_HOUR);
        assertEquals(true, call("setAccessibilityOcrPause", oneHour));
        assertTrue(store.loadActiveEntries(System.currentTimeMillis(), null).get(0).getUntil() - System.currentTimeMillis() > 50 * 60_000L);

        FakeScreenService.screen = ocr("账单详情", "-4.00", "商户全称", "某某报亭");
        page(WALLET, "com.demo.wallet.BillListActivity", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "全部账单", "报纸 -4.00");
        await(() -> flowStarted());
        page(WALLET, "com.demo.wallet.BillListActivity", AccessibilityEvent.TYPE_VIEW_CLICKED, "全部账单", "报纸 -4.00 ");
        page(WALLET, "com.demo.wallet.BillDetailActivity", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "账单详情");
        // While the rule is snoozed, the same steps open neither a popup nor a dialog.
        assertNull(nextPopup(false));
        assertNull(service.confirmDialog);
        // Clearing the pause through the channel ends the snooze at once.
        call("clearAccessibilityOcrPause", java.util.Collections.singletonMap("ruleId", OCR_RULE));
        assertFalse(store.isSnoozed(OCR_RULE, System.currentTimeMillis()));
    }

    /** The list page started the OCR flow (the page is read on a worker thread). */
    static boolean flowStarted() {
        synchronized (SelectToSpeakService.helper()) {
            return SelectToSpeakService.helper().flows.containsKey(OCR_RULE);
        }
    }

    /** Sends what the status notification's pause/resume button holds (it exists only if the notification armed it). */
    static void pressNotificationButton(Application app) {
        // The button's intent depends on the current state: the resume request code and action
        // while paused, the pause ones otherwise.
        boolean paused = RecognitionPauseState.getInstance().isPaused();
        PendingIntent button = PendingIntent.getBroadcast(app,
                paused ? RecognitionNotifications.RESUME_REQUEST_CODE : RecognitionNotifications.PAUSE_REQUEST_CODE,
                new Intent(app, NotificationRecognitionReceiver.class).setAction(paused
                        ? NotificationRecognitionReceiver.ACTION_RESUME_RECOGNITION : NotificationRecognitionReceiver.ACTION_PAUSE_RECOGNITION),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // FLAG_NO_CREATE returns only an existing PendingIntent, so a non-null result proves the
        // notification created exactly this one. Its saved intent is then delivered straight to
        // the receiver.
        assertNotNull(button);
        new NotificationRecognitionReceiver().onReceive(app, shadowOf(button).getSavedIntent());
    }

    @Test
    public void theNotificationButtonPausesAndResumesRecognition() throws Exception {
        pressNotificationButton(app);
        assertTrue(RecognitionPauseState.getInstance().isPaused());
        // While paused no popup comes. After the second press recognition is back, and the next
        // pay page opens one.
        page(WALLET, "com.demo.wallet.PayResultActivity", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                "支付成功", "街角便利店", "¥5.00");
        assertNull(nextPopup(false));
        pressNotificationButton(app);
        assertFalse(RecognitionPauseState.getInstance().isPaused());
        page(WALLET, "com.demo.wallet.PayResultActivity", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                "支付成功", "街角便利店", "¥6.00");
        assertNotNull(nextPopup(true));
    }
}
