/*
 * Drives MethodChannelPlugin as Dart does, by sending method calls on its channel to a running
 * MainActivity and waiting for each reply. The helper call builds the activity on first use and
 * keeps it for the rest of the test, and teardown closes it. Tests then check reply values, error
 * codes and side effects such as a started settings screen or rows written to a calendar provider.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.Settings;

import com.garmevan.mutongji.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.StartupDiagnostics;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class MethodChannelPluginTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void closeApp() {
        // A test that never called the channel built no activity, so there is nothing to close.
        if (controller != null) controller.pause().stop().destroy();
    }

    private DartExecutor.Reply call(String method, Object arguments) throws InterruptedException {
        // The activity and its Flutter engine are built lazily on the first call, so setup that
        // must come before, such as registering the calendar provider, is done before calling.
        if (activity == null) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
        }
        DartExecutor.Reply reply = activity.getFlutterEngine().getDartExecutor()
                .callNative(MethodChannelPlugin.CHANNEL_NAME, method, arguments);
        // Gives up after 200 rounds of 10 ms, about two seconds, and the assertion below then
        // names the method that never answered.
        for (int i = 0; i < 200 && !reply.done; i++) { // replies from the DB and rule threads come by the main looper
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(method + " answered", reply.done);
        return reply;
    }

    /**
     * Builds a map from alternating key and value arguments; keys must be strings, and an odd
     * count throws when the last key has no value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    @Test
    public void settingsAndStartupCallsReachTheirCode() throws Exception {
        // The value stored by setDisableApps comes back in the app info map under disable_apps.
        assertEquals(null, call("setDisableApps", "com.example.pay").value);
        assertEquals("com.example.pay", ((Map<?, ?>) call("getAccessibilityAppInfo", null).value).get("disable_apps"));

        assertEquals(null, call("setGraphicsCompatibilityMode", true).value);
        assertEquals(true, call("getGraphicsCompatibilityMode", null).value);

        // The stage name reaches StartupDiagnostics, and the activity reports Flutter ready only
        // after the first frame is marked.
        call("recordStartupStage", "run_app");
        assertEquals("run_app", StartupDiagnostics.getInstance(activity).snapshot().get("stage"));
        assertFalse(activity.isFlutterReady());
        call("markFirstFrameRendered", null);
        assertTrue(activity.isFlutterReady());

        call("openAccessibility", null);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(((Map<?, ?>) call("getAccessibilityStatus", null).value).containsKey("accessibilityEnabled"));
        assertEquals(true, call("setEltaRioSoundEnabled", false).value);
    }

    @Test
    public void openDbOpensTheFileDartMade() throws Exception {
        // An empty database file is made where the app's databases live, so openDB finds an
        // existing file at the path it gets.
        java.io.File db = RuntimeEnvironment.getApplication().getDatabasePath("1.mutongji.db");
        db.getParentFile().mkdirs();
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(db, null).close();
        DartExecutor.Reply reply = call("openDB", db.getPath());
        assertEquals(null, reply.errorCode);
        assertEquals(null, call("closeDB", null).errorCode);
    }

    @Test
    public void badArgumentsAnswerWithTheirErrorCodes() throws Exception {
        // Each call passes an argument of the wrong type or leaves out a field and must answer
        // with its own error code; an unknown method is reported as not implemented.
        assertEquals("INVALID_RENDERING_MODE", call("setGraphicsCompatibilityMode", "yes").errorCode);
        assertEquals("INVALID_ACCESSIBILITY_OCR_PAUSE", call("setAccessibilityOcrPause", map("ruleId", "r1", "mode", "forever")).errorCode);
        assertEquals("INVALID_MANUAL_CAPTURE_APPS", call("setManualCaptureApps", Arrays.asList(map("enabled", true))).errorCode);
        assertEquals("INVALID_IGNORE_BATTERY_OPTIMIZATION_STATE", call("openIgnoreBattery", null).errorCode);
        assertEquals("INVALID_CALENDAR_EVENT", call("createCalendarEvent", map("title", "x")).errorCode);
        assertTrue(call("noSuchMethod", null).notImplemented);
    }

    @Test
    public void calendarEventIsInsertedWithItsReminder() throws Exception {
        // Registered under the calendar authority before the first call, so the activity's inserts
        // land in this provider's row list.
        CalendarProvider provider = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        DartExecutor.Reply reply = call("createCalendarEvent", map("calendarId", "2", "title", "记账提醒",
                "timeZone", "Asia/Shanghai", "startMillis", 0L, "endMillis", 5_400_000L,
                "recurrenceRule", "FREQ=DAILY", "reminderMinutes", 10));
        // The first insert returns a URI ending in 1, so the event id is 1, and the reminder row,
        // inserted second, carries that id.
        assertEquals("1", reply.value);
        ContentValues event = provider.rows.get(0);
        assertEquals(2L, event.get(CalendarContract.Events.CALENDAR_ID));
        // The duration comes from endMillis minus startMillis: 5,400,000 ms is 5400 seconds,
        // written as P5400S.
        assertEquals("P5400S", event.get(CalendarContract.Events.DURATION));
        assertEquals(1L, provider.rows.get(1).get(CalendarContract.Reminders.EVENT_ID));
        assertEquals(10, provider.rows.get(1).get(CalendarContract.Reminders.MINUTES));

        // The provider's update reports a changed row only for calendar 2, so the call answers
        // true for 2 and false for 9.
        assertEquals(true, call("ensureCalendarEnabled", map("calendarId", "2")).value);
        assertEquals(false, call("ensureCalendarEnabled", map("calendarId", "9")).value);
    }

    /** The calendar provider under Robolectric: rows kept in a list, calendar 2 exists. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Holds the values of every insert in call order; the list size after adding gives the id
         * appended to the returned URI.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return "2".equals(args[0]) ? 1 : 0;
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }
}
