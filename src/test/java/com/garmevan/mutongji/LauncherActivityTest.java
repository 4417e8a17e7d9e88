/*
 * Covers LauncherActivity's routing. A deep link or the quick-add action is forwarded to
 * MainActivity, and the payload waits in the bridge until Dart reports that it is ready. The
 * launcher icon leads to MainActivity unless stored startup state indicates a crash loop, in which
 * case DiagnosticActivity opens. StartupDiagnostics.instance is cleared before each test and
 * whenever the test simulates a new process, so the stored launch preferences are read again.
 */
package com.garmevan.mutongji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import app.bridge.MethodChannelPlugin;
import app.util.StartupDiagnostics;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        StartupDiagnostics.instance = null; // the state of this test's process, not an earlier one's
    }

    /** LauncherActivity routes the intent; returns what it started. */
    private Intent route(Intent intent) {
        // Only create() is run, so the routing must happen in onCreate. setClass makes the given
        // intent target the launcher whatever component it carried.
        Robolectric.buildActivity(LauncherActivity.class, intent.setClass(app, LauncherActivity.class)).create();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Joins the invoked Dart method names, each followed by a space, so an empty string means
     * nothing was sent.
     */
    private static String methods(DartExecutor dart) {
        StringBuilder names = new StringBuilder();
        for (DartExecutor.Invocation call : dart.getInvocations()) names.append(call.method).append(' ');
        return names.toString();
    }

    @Test
    public void deepLinkAndQuickAddReachDartOnceItIsReady() {
        Intent forwarded = route(new Intent(Intent.ACTION_VIEW, Uri.parse("mutone://bill/add?amount=12.5")));
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        assertNull(forwarded.getData()); // the link waits in the bridge, not in the intent
        // The quick-add route is expected to leave a second pending event behind. The intent it
        // starts is not checked.
        route(new Intent(LauncherActivity.QUICK_ADD_ACTION));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, forwarded).setup();
        DartExecutor dart = main.get().getFlutterEngine().getDartExecutor();
        dart.setDartHandler((channel, method, arguments) -> {
            if (!method.equals("onIncomingBookkeepingLink")) return true;
            Map<String, Object> reply = new HashMap<>();
            reply.put("id", ((Map<?, ?>) arguments).get("id"));
            reply.put("consumed", true);
            return reply;
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is delivered after setup, because no receiver has reported that it is ready.
        assertEquals("", methods(dart));

        // Both receivers become ready and the first frame is marked. Only then are the link and
        // the quick-add delivered, in that order.
        dart.callNative(MethodChannelPlugin.CHANNEL_NAME, "setBookkeepingLinkReceiverReady", true);
        dart.callNative(MethodChannelPlugin.CHANNEL_NAME, "setQuickAddShortcutReceiverReady", true);
        dart.callNative(MethodChannelPlugin.CHANNEL_NAME, "markFirstFrameRendered", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onIncomingBookkeepingLink openQuickAddBill ", methods(dart));
        assertEquals("mutone://bill/add?amount=12.5", ((Map<?, ?>) dart.getInvocations().get(0).arguments).get("url"));
        // The consumed reply must have emptied the pending-link queue.
        assertEquals(false, dart.callNative(MethodChannelPlugin.CHANNEL_NAME, "hasPendingBookkeepingLinks", null).value);
        // The activity is torn down so it does not outlive the test.
        main.pause().stop().destroy();
    }

    @Test
    public void theLauncherIconOpensTheAppOrAfterACrashLoopDiagnostics() {
        // The launch intent must point at LauncherActivity, which forwards to MainActivity while
        // no failures are stored.
        Intent icon = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LauncherActivity.class.getName(), icon.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), route(new Intent(icon)).getComponent().getClassName());

        // Two recorded failures plus a foreground launch still pending: the next start counts 2 +
        // 1 = 3. commit() writes synchronously, so the values are stored before the launcher reads
        // them.
        app.getSharedPreferences(StartupDiagnostics.LAUNCH_PREFS, Context.MODE_PRIVATE).edit()
                .putInt(StartupDiagnostics.KEY_FAILURE_COUNT, 2)
                .putBoolean(StartupDiagnostics.KEY_FOREGROUND_PENDING, true).commit();
        StartupDiagnostics.instance = null; // a new process reads the last one's state

        Intent started = route(new Intent(icon));
        assertEquals(DiagnosticActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("auto_triggered", false));
        assertEquals(3, started.getIntExtra("failure_count", 0));
    }
}
