/*
 * Checks rule recording from end to end. Tests call the channel as Flutter would to start, query,
 * stop, export and clear a recording, while show feeds screens to the accessibility service, which
 * hands them to PrisaTo for capture, redaction, duplicate counting, OCR and storage. PrisaTo works
 * on its own threads and the main looper, so show waits for pending OCR and then awaitIdle before
 * a test reads files or status. Setup builds the activity and the service and clears stored
 * snapshots, and teardown destroys both.
 */
package app.prisato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.garmevan.mutongji.MainActivity;
import com.google.android.accessibility.selecttospeak.SelectToSpeakService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowNativeBitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import app.bridge.MethodChannelPlugin;
import io.flutter.embedding.engine.dart.DartExecutor;

/** Rule recording as Flutter drives it through the channel, fed by the accessibility service. */
@RunWith(RobolectricTestRunner.class)
public class PrisaToTest {
    /**
     * The package the recordings target; the tests show that screens from other packages are not
     * stored.
     */
    static final String PAY = "com.example.pay";

    /** What the display shows when a screenshot is taken: the test image (two lines of text). */
    @Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class ScreenContent extends ShadowNativeBitmap {
        /**
         * While this shadow is active Robolectric calls it in place of the real method, so any
         * screenshot decodes to the bundled test image; only the OCR test installs it.
         */
        @Implementation
        protected static Bitmap wrapHardwareBuffer(HardwareBuffer buffer, ColorSpace colorSpace) {
            return BitmapFactory.decodeStream(PrisaToTest.class.getResourceAsStream("/ocr/two_lines.png"));
        }
    }

    Context context;
    ActivityController<MainActivity> controller;
    ServiceController<SelectToSpeakService> serviceController;
    SelectToSpeakService service;
    /**
     * Shared by every test, so setUp clears its stored snapshots through the channel.
     */
    PrisaTo prisa = PrisaTo.getInstance();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        serviceController = Robolectric.buildService(SelectToSpeakService.class).create();
        service = serviceController.get();
        // Snapshot files left by a previous test would change counts and stored text, so they are
        // removed first.
        call("clearAccessibilityRuleSnapshots", null);
    }

    @After
    public void closeApp() {
        serviceController.destroy();
        controller.pause().stop().destroy();
    }

    /** Flutter calls the channel; replies from the rule thread come by the main looper. */
    DartExecutor.Reply call(String method, Object arguments) throws Exception {
        DartExecutor.Reply reply = controller.get().getFlutterEngine().getDartExecutor()
                .callNative(MethodChannelPlugin.CHANNEL_NAME, method, arguments);
        // Up to 3000 rounds of 10 ms, about 30 seconds, much longer than the plain channel test
        // waits, since recording calls answer from the rule thread.
        for (int i = 0; i < 3000 && !reply.done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(method + " answered", reply.done);
        return reply;
    }

    /**
     * Keys at even positions with their values after them; an odd count throws on the last key.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static AccessibilityNodeInfo node(String pkg, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(pkg);
        // A node without text is a container layout and one with text a TextView; every node is
        // marked visible to the user.
        node.setClassName(text == null ? "android.widget.FrameLayout" : "android.widget.TextView");
        node.setText(text);
        node.setVisibleToUser(true);
        return node;
    }

    /** A screen: a layout holding an empty layout and one TextView per text. */
    static AccessibilityNodeInfo screen(String pkg, String... texts) {
        AccessibilityNodeInfo root = node(pkg, null);
        shadowOf(root).addChild(node(pkg, null));
        for (String text : texts) {
            shadowOf(root).addChild(node(pkg, text));
        }
        return root;
    }

    /** The app shows the screen and the accessibility framework hands the event to the service. */
    void show(String pkg, int type, AccessibilityNodeInfo root) throws Exception {
        // The active window's root and the event's source are the same tree.
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".MainActivity");
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(root);
        service.onAccessibilityEvent(event);
        // OCR attempts and results run on the main looper; the collector and writer on their threads.
        for (int i = 0; i < 600 && prisa.pendingOcr.get() > 0; i++) {
            // Each round moves the main looper clock on by 50 ms and sleeps 20 ms, ending once no
            // OCR is pending or after 600 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Then waits for the collector and writer threads, so files and counts are final before a
        // test reads them.
        prisa.awaitIdle();
    }

    String storedText() throws Exception {
        StringBuilder all = new StringBuilder();
        // Joins the contents of every snapshot file as UTF-8, so asserts can search the stored
        // text however it is spread over files.
        for (File file : prisa.listSnapshotFiles(context)) {
            all.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return all.toString();
    }

    static ResolveInfo launcherEntry(String packageName, String label) {
        // A resolve entry with only a package, an activity name and a fixed label, which the app
        // list reads.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".MainActivity";
        info.nonLocalizedLabel = label;
        return info;
    }

    @Test
    public void listsLauncherAndTvAppsOnceEachSortedByLabelWithoutThisApp() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Intent tv = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        // PAY is registered under both the launcher and the TV launcher. The list shows it once
        // with its launcher label, leaves out this app's own package, and puts Bank TV before pay
        // wallet by label.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, launcherEntry(PAY, "pay wallet"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, launcherEntry(context.getPackageName(), "木同记"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(tv, launcherEntry("com.example.bank", "Bank TV"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(tv, launcherEntry(PAY, "pay TV"));

        List<?> apps = (List<?>) call("getAccessibilityRuleRecordingApps", null).value;
        assertEquals(Arrays.asList(map("packageName", "com.example.bank", "label", "Bank TV"),
                map("packageName", PAY, "label", "pay wallet")), apps);
    }

    @Test
    public void recordsRedactedSnapshotsOfTheTargetAppAndCountsARepeatAsDuplicate() throws Exception {
        call("startAccessibilityRuleRecording", map("packageName", PAY));
        // Two window-state screens of PAY are captured; the same texts again as a content change
        // count as a duplicate, and the other package is ignored.
        show(PAY, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, screen(PAY, "付款成功", "银行卡 6222020200112233445"));
        show(PAY, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, screen(PAY, "账单详情", "联系电话 13812345678"));
        show(PAY, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, screen(PAY, "账单详情", "联系电话 13812345678"));
        show("com.example.other", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, screen("com.example.other", "其他应用"));
        Map<?, ?> status = (Map<?, ?>) call("stopAccessibilityRuleRecording", null).value;

        assertEquals(2, status.get("capturedCount"));
        assertEquals(1, status.get("duplicateCount"));
        assertEquals(2, prisa.listSnapshotFiles(context).length);
        String stored = storedText();
        // The 19-digit card number and the phone number are replaced by placeholders before
        // anything is written.
        assertTrue(stored, stored.contains("\"银行卡 <LONG_NUMBER>\"") && stored.contains("\"联系电话 <PHONE>\""));
        assertFalse(stored, stored.contains("6222020200112233445") || stored.contains("13812345678"));
        assertFalse(stored.contains("其他应用"));
    }

    @Test
    public void statusStopExportAndClear() throws Exception {
        // A list whose package names are all blank is refused with an error code.
        assertEquals("INVALID_RULE_RECORDING",
                call("startAccessibilityRuleRecording", map("packageNames", Arrays.asList(" ", ""))).errorCode);
        // The repeated PAY is kept once as a target package.
        call("startAccessibilityRuleRecording", map("packageNames", Arrays.asList(PAY, PAY),
                "maxSnapshots", 5, "durationMillis", 60_000));
        show(PAY, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, screen(PAY, "首页"));
        // A repeated state change of the home screen is still stored, so three snapshots are
        // counted here.
        show(PAY, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, screen(PAY, "首页"));
        show(PAY, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, screen(PAY, "我的账单"));
        Map<?, ?> status = (Map<?, ?>) call("getAccessibilityRuleRecordingStatus", null).value;
        assertEquals(true, status.get("active"));
        assertEquals(Collections.singletonList(PAY), status.get("targetPackages"));
        assertEquals(3, status.get("storedCount"));
        // Export fails while the recording is still active.
        assertEquals("EXPORT_RULE_SNAPSHOTS_FAILED", call("exportAccessibilityRuleSnapshots", null).errorCode);

        // Stopping through the call gives the manual reason.
        status = (Map<?, ?>) call("stopAccessibilityRuleRecording", null).value;
        assertEquals(false, status.get("active"));
        assertEquals("manual", status.get("terminationReason"));
        assertEquals(true, status.get("recordingComplete"));
        // Export answers with the path of a gzip file holding one JSON object.
        File export = new File((String) call("exportAccessibilityRuleSnapshots", null).value);
        JsonObject payload;
        try (InputStreamReader reader = new InputStreamReader(
                new GZIPInputStream(new FileInputStream(export)), StandardCharsets.UTF_8)) {
            payload = JsonParser.parseReader(reader).getAsJsonObject();
        }
        assertEquals("accessibility_recording_session", payload.get("kind").getAsString());
        JsonObject session = payload.getAsJsonObject("session");
        assertEquals(status.get("sessionId"), session.get("session_id").getAsString());
        // The repeated home screen is exported once.
        assertEquals(1, session.get("export_duplicate_count").getAsInt());
        // Two snapshots remain, and the second lists only its TextView's text; the empty layouts
        // add no entries.
        assertEquals(2, payload.getAsJsonArray("snapshots").size());
        assertEquals("[\"我的账单\"]", payload.getAsJsonArray("snapshots").get(1).getAsJsonObject()
                .get("legacy_nodes").toString());

        // Clearing answers 4 and deletes both the snapshot files and the export file.
        assertEquals(4, call("clearAccessibilityRuleSnapshots", null).value);
        assertEquals(0, prisa.listSnapshotFiles(context).length);
        assertFalse(export.exists());
    }

    /**
     * Native graphics and the ScreenContent shadow make the screenshot decode to the test image.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ScreenContent.class)
    public void aScreenWithoutTextIsRecordedThroughOcr() throws Exception {
        call("startAccessibilityRuleRecording", map("packageName", PAY));
        show(PAY, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, screen(PAY, "扫码付款"));
        // This screen has only empty layouts, so its content is taken from a screenshot through
        // OCR and stored as an OCR snapshot holding the recognised line.
        show(PAY, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, screen(PAY));
        call("stopAccessibilityRuleRecording", null);

        String stored = storedText();
        assertTrue(stored, stored.contains("\"kind\":\"accessibility_ocr_snapshot\""));
        assertTrue(stored, stored.contains("\"t\":\"支付成功\""));
    }
}
