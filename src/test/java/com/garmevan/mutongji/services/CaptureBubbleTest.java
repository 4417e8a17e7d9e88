/*
 * Drives the capture bubble two ways: BubbleController is fed foreground packages by hand with a
 * minimal accessibility service as its host, and SelectToSpeakService is fed window-state events.
 * Both read shared state set before each case: MMKV switches, the app list saved by
 * ManualCaptureApps and, for the amount, HomeWidgetPlugin's statistics. freshController runs first
 * to reset the process-wide singletons. Each step idles the main looper so posted show, hide and
 * capture work has run before FloatingBubbleService.isRunning or the window manager's views are
 * read.
 */
package com.garmevan.mutongji.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import app.bookkeeping.popup.ManualCaptureApps;
import app.prisato.PrisaToTest;
import app.bookkeeping.popup.RecognitionPauseState;

import com.garmevan.mutongji.MyApplication;
import com.garmevan.mutongji.ScreenshotPermissionRequestActivity;
import com.google.android.accessibility.selecttospeak.SelectToSpeakService;
import com.tencent.mmkv.MMKV;

import es.antonborri.home_widget.HomeWidgetPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Job: the capture bubble shows over a listed app with this month's spending, hides elsewhere, a tap asks for a
 * capture; the global switch shows it anywhere through its service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class CaptureBubbleTest {

    /** The accessibility service that reports the foreground app (the recognition area's service on a device). */
    public static class Host extends AccessibilityService {
        /**
         * Events are ignored; the test passes packages to the controller itself, and Host only
         * provides a service context and its window manager.
         */
        @Override public void onAccessibilityEvent(AccessibilityEvent event) { }
        @Override public void onInterrupt() { }
    }

    /**
     * One entry in the shape ManualCaptureApps.saveApps takes: a package name and whether the
     * bubble is enabled for it.
     */
    static Map<String, Object> app(String packageName, boolean enabled) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("packageName", packageName);
        entry.put("enabled", enabled);
        return entry;
    }

    /**
     * Depth-first in child order, so the collected list follows the order of views in the layout.
     */
    static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * The controller is a process-wide singleton made with the application of its time; Robolectric makes a new
     * application for each test, so each test starts with a controller (and pause state) of its own.
     */
    @Before
    public void freshController() throws Exception {
        // Reflection swaps the value cached in the holder stored in instanceLazy, so getInstance
        // returns a new controller; renaming either field breaks every test here.
        Field holder = BubbleController.class.getDeclaredField("instanceLazy");
        holder.setAccessible(true);
        Object lazy = holder.get(null);
        Field value = lazy.getClass().getDeclaredField("_value");
        value.setAccessible(true);
        value.set(lazy, new BubbleController());
        // Other process singletons the bubble reads: no recognition pause, no capture session left over.
        RecognitionPauseState.INSTANCE = null;
        SessionRegistry.current = null;
    }

    @Test
    public void showsOverAListedAppWithSpendingAndATapAsksForACapture() {
        Application application = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        MMKV.defaultMMKV().encode("accessibility_manual_capture_entry_enabled", true);
        MMKV.defaultMMKV().encode("kv_floating_bubble_edge_collapse", 0);
        MMKV.defaultMMKV().encode("floating_bubble_show_expenditure_type", 3);
        // The statistics key is the current month in yyyy/MM under the default locale, so the
        // payout of 1234.5 counts as this month's spending and is shown as "1,234.5".
        String month = new SimpleDateFormat("yyyy/MM", Locale.getDefault()).format(new Date());
        HomeWidgetPlugin.getData(application).edit()
                .putString("unified_statistics_0", "{\"" + month + "\":{\"payout\":1234.5}}").commit();
        // One enabled and one disabled app, so both the show case and the hide case below have a
        // package; saveApps reports success as true.
        assertTrue(ManualCaptureApps.saveApps(Arrays.asList(app("com.example.pay", true), app("com.example.off", false))));

        Host host = Robolectric.setupService(Host.class);
        BubbleController bubble = BubbleController.getInstance();
        // The host is connected first; the bubble's window is later looked up in this host's
        // window manager.
        bubble.onAccessibilityConnected(host);
        bubble.onForegroundPackageChanged("com.example.pay");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(FloatingBubbleService.isRunning());
        ShadowWindowManagerImpl windows = Shadow.extract(host.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        // The newest view in the window manager is taken as the bubble.
        View root = views.get(views.size() - 1);
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                ((WindowManager.LayoutParams) root.getLayoutParams()).type);
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        // An exact list: the amount with a grouping comma, then the label, and no other text.
        assertEquals(Arrays.asList("1,234.5", "本月支出"), texts);

        // This app's own screen in front hides it: MyApplication reports its activities to the bubble.
        org.robolectric.android.controller.ActivityController<android.app.Activity> own =
                Robolectric.buildActivity(android.app.Activity.class).setup();
        // Resuming an activity of this app hides the bubble without any foreground package being
        // reported.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FloatingBubbleService.isRunning());
        own.pause().stop();
        // After the app's activity is paused and stopped, the listed app is reported again to
        // bring the bubble back.
        bubble.onForegroundPackageChanged("com.example.pay");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FloatingBubbleService.isRunning());

        // A package saved with enabled false hides the bubble.
        bubble.onForegroundPackageChanged("com.example.off");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FloatingBubbleService.isRunning());

        bubble.onForegroundPackageChanged("com.example.pay");
        shadowOf(Looper.getMainLooper()).idle();
        views = windows.getViews();
        views.get(views.size() - 1).performClick();
        // Half a second of looper time lets delayed work after the tap run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ScreenshotPermissionRequestActivity.class.getName(),
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());

        // The bubble stays away while the capture is held (8 s at most without a session).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Without the accessibility host, the global switch (toggleFloatingBubble) shows it through its own service.
        bubble.onAccessibilityDisconnected(host);
        // Robolectric only records the service start, so the recorded intent is built and started
        // by hand below.
        bubble.setGlobalEnabled(true);
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(FloatingBubbleService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(FloatingBubbleService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FloatingBubbleService.isRunning());
        // Turning the switch off stops the service again.
        bubble.setGlobalEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FloatingBubbleService.isRunning());
    }

    /** The service's window changes move the bubble; its tap is captured by the service and handed to the app by token. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = PrisaToTest.ScreenContent.class)
    public void theServiceShowsTheBubbleOverAListedAppAndItsTapHandsTheScreenToTheApp() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        MMKV.defaultMMKV().encode("accessibility_manual_capture_entry_enabled", true);
        MMKV.defaultMMKV().encode("kv_floating_bubble_edge_collapse", 0);
        assertTrue(ManualCaptureApps.saveApps(Arrays.asList(app("com.example.pay", true))));
        // onServiceConnected is called by hand after setup; the window events below then decide
        // whether the bubble shows.
        SelectToSpeakService service = Robolectric.setupService(SelectToSpeakService.class);
        service.onServiceConnected();
        try {
            windowOf(service, "com.example.other");
            assertFalse(FloatingBubbleService.isRunning());
            windowOf(service, "com.example.pay");
            assertTrue(FloatingBubbleService.isRunning());

            ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
            List<View> views = windows.getViews();
            // After the tap, the loop both advances the looper and sleeps real time, up to 600
            // rounds of 50 ms each, until an activity start appears.
            views.get(views.size() - 1).performClick();
            Intent launched = null;
            for (int i = 0; i < 600 && launched == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                launched = shadowOf(application).getNextStartedActivity();
                if (launched == null) Thread.sleep(50);
            }
            assertNotNull(launched);
            assertEquals("onTextRecognized", launched.getStringExtra("action"));
            // The intent carries only a token; takePending exchanges it for the saved screenshot
            // path and the recognized payload.
            ScreenshotCapture.OcrPayload handoff = ScreenshotCapture.takePending(launched.getStringExtra("ocrHandoffToken"));
            assertTrue(new File(handoff.path).length() > 0);
            // The payload holds text read from the screen content set up by
            // PrisaToTest.ScreenContent.
            assertTrue(handoff.payload.toString(), handoff.payload.toString().contains("t=支付成功"));
            // Handing off the capture leaves no session registered.
            assertFalse(SessionRegistry.hasSession());

            windowOf(service, "com.example.other");
            assertFalse(FloatingBubbleService.isRunning());
        } finally {
            // Destroying the service in finally tears it down even when an assertion fails.
            service.onDestroy();
        }
    }

    /**
     * Builds the window-state change that comes when an activity of that package is in front,
     * hands it to the service and runs the posted work.
     */
    static void windowOf(SelectToSpeakService service, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".MainActivity");
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
