/*
 * Checks how MainActivity hands work to Dart. Launch extras each become one method-channel call,
 * and a screenshot OCR result registered with ScreenshotCapture is handed over by token. EventBus
 * InvokeEvents are forwarded only while the activity lives, and the status notification follows
 * the nativeConfig switch across a resume. sentToDart builds the activity, drains the main looper,
 * collects what the DartExecutor received and destroys the activity, so each call observes a
 * single launch.
 */
package com.garmevan.mutongji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.accessibility.selecttospeak.SelectToSpeakService;
import com.tencent.mmkv.MMKV;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garmevan.mutongji.services.ScreenshotCapture;

import app.bookkeeping.popup.NotificationController;
import app.bridge.MethodChannelPlugin;
import events.InvokeEvent;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static List<DartExecutor.Invocation> sentToDart(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The invocation list is read before teardown and returned to the caller afterwards.
        List<DartExecutor.Invocation> calls = controller.get().getFlutterEngine().getDartExecutor().getInvocations();
        controller.pause().stop().destroy();
        return calls;
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    @Test
    public void launchExtrasReachDart() {
        // shared_file becomes a single importBills call with the path as a plain string argument.
        List<DartExecutor.Invocation> calls = sentToDart(intent().putExtra("shared_file", "/data/bills.csv"));
        assertEquals(1, calls.size());
        assertEquals("com.garmevan/channel", calls.get(0).channel);
        assertEquals("importBills", calls.get(0).method);
        assertEquals("/data/bills.csv", calls.get(0).arguments);

        // continueEditBill and onBillParsed pass their JSON strings through unchanged, under the
        // same method name.
        calls = sentToDart(intent().putExtra("continueEditBill", "{\"id\":3}"));
        assertEquals("continueEditBill", calls.get(0).method);
        assertEquals("{\"id\":3}", calls.get(0).arguments);

        calls = sentToDart(intent().putExtra("onBillParsed", "{\"amount\":12.5}"));
        assertEquals("onBillParsed", calls.get(0).method);

        // action onTextRecognized with imagePath and recognizedTexts is sent as
        // onTextAndImageRecognized, with both extras folded into one map.
        calls = sentToDart(intent().putExtra("action", "onTextRecognized")
                .putExtra("imagePath", "/data/shot.png")
                .putStringArrayListExtra("recognizedTexts", new ArrayList<>(Arrays.asList("支付成功", "¥12.50"))));
        assertEquals("onTextAndImageRecognized", calls.get(0).method);
        Map<?, ?> data = (Map<?, ?>) calls.get(0).arguments;
        assertEquals("/data/shot.png", data.get("imagePath"));
        assertEquals(Arrays.asList("支付成功", "¥12.50"), data.get("recognizedTexts"));

        // An intent with no extras sends nothing.
        assertTrue(sentToDart(intent()).isEmpty());
    }

    @Test
    public void accessibilityScreenshotHandoffReachesDartWithItsTextsAndImage() throws Exception {
        Map<String, Object> line = new HashMap<>();
        line.put("t", "支付成功");
        Map<String, Object> ocr = new HashMap<>();
        ocr.put("items", Arrays.asList(line));
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        assertTrue(image.createNewFile());
        // The OCR result is a map whose items each hold a text under t. Only those texts reach
        // Dart, as recognizedTexts.
        ScreenshotCapture.PendingOcr pending = new ScreenshotCapture.PendingOcr(image.getPath(), ocr);
        assertTrue(pending.tryAcquire());
        // The pending result is acquired first, and register then returns the token that the
        // intent carries in place of the data itself.
        String token = ScreenshotCapture.register(pending);

        // MainActivity resolves the token back to the registered result and sends the same method
        // as the direct-extras path.
        List<DartExecutor.Invocation> calls = sentToDart(intent().putExtra("action", "onTextRecognized")
                .putExtra("ocrHandoffToken", token));
        assertEquals("onTextAndImageRecognized", calls.get(0).method);
        Map<?, ?> data = (Map<?, ?>) calls.get(0).arguments;
        assertEquals(Arrays.asList("支付成功"), data.get("recognizedTexts"));
        assertEquals(image.getPath(), data.get("imagePath"));
    }

    @Test
    public void invokeEventReachesDartUntilTheActivityEnds() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent()).setup();
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        EventBus.getDefault().post(new InvokeEvent("refreshBills", 7));
        // The invocation is visible right after post returns, so delivery to Dart happens within
        // the post.
        assertEquals("refreshBills", dart.getInvocations().get(0).method);
        assertEquals(7, dart.getInvocations().get(0).arguments);

        controller.pause().stop().destroy();
        // After destroy the activity no longer receives events, so the second post adds nothing.
        EventBus.getDefault().post(new InvokeEvent("refreshBills", 8));
        assertEquals(1, dart.getInvocations().size());
    }

    @Test
    public void theStatusNotificationSwitchedOffStaysOffWhenTheAppResumes() {
        Application app = RuntimeEnvironment.getApplication();
        // Accessibility is switched on in MMKV, listed in secure settings and marked running, so
        // setup is expected to post the status notification.
        MMKV.defaultMMKV().encode("accessibility_enable", true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, SelectToSpeakService.class).flattenToString());
        SelectToSpeakService.running = true;
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent()).setup();
            assertNotNull(shadowOf(notifications).getNotification(NotificationController.NOTIFICATION_ID));

            Map<String, Object> config = new HashMap<>();
            config.put("notifyEnable", false);
            // Dart's nativeConfig with notifyEnable false must cancel the notification.
            controller.get().getFlutterEngine().getDartExecutor().callNative(MethodChannelPlugin.CHANNEL_NAME, "nativeConfig", config);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(notifications).getNotification(NotificationController.NOTIFICATION_ID));

            // A pause followed by a resume must not post it again, so the switched-off setting has
            // to hold on resume.
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(notifications).getNotification(NotificationController.NOTIFICATION_ID));
            controller.pause().stop().destroy();
        } finally {
            // Static state is reset in finally, so later tests see no running service and no
            // leftover controller even when an assertion fails.
            SelectToSpeakService.running = false;
            NotificationController.instance = null;
        }
    }
}
