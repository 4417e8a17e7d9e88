package com.garmevan.mutongji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.garmevan.mutongji.services.FloatingMenuServiceTest.windows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.bridge.MethodChannelPlugin;
import app.keeping.BillEditView;
import com.garmevan.mutongji.services.FloatingMenuServiceTest;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * The walk from the start on a phone of 360 by 740 dp: MainActivity opens the database and asks for the bill popup
 * as the Flutter side does on a tap; each tile and chip is then touched where it lies, and each screen that opens
 * is checked: every control (a clickable view, or a text with words) has a size, lies on the screen and takes a
 * touch. The diagnostics screen, opened from the Flutter side too, is checked the same way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class, qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenWalkTest {
    /** Touches from the popup, each path one way in; "#date" is the chip that shows the bill's time. */
    private static final String[][] PATHS = {
            {"book_tile"}, {"cash_tile"}, {"cash_tile", "多账户支付", "添加支付账户", "微信"}, {"fl_category"},
            {"remark_tile"}, {"转账", "to_cash_tile"}, {"#date"}, {"成员", "member_picker_mode"},
            {"成员", "分摊"}, {"成员", "member_picker_search"}, {"付款人", "T5"}, {"标签"}, {"优惠"}, {"不计入"}, {"联系人"},
            {"商家"},
    };

    @Test
    public void everyScreenFromTheStartFitsTheScreenAndTakesTouches() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bills.db");
        SQLiteDatabase db = FloatingMenuServiceTest.popupDb(file);
        db.execSQL("INSERT INTO tag (tagId, name) VALUES (1, '出行')");
        db.execSQL("INSERT INTO tag (tagId, name, parentId) VALUES (2, '打车', 1)");
        db.close();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        dart.callNative(MethodChannelPlugin.CHANNEL_NAME, "openDB", file.getPath());
        dart.callNative(MethodChannelPlugin.CHANNEL_NAME, "testShowFloatingKeeping", null);
        idle(3500);
        startServices();
        idle(1500);
        BillEditView popup = (BillEditView) top();
        check("popup", popup);

        for (String[] path : PATHS) {
            String name = String.join(" > ", path);
            int windows = windows().size();
            int panels = popup.getChildCount();
            for (String step : path) {
                View target = find(top(), step);
                assertNotNull(name + ": no " + step, target);
                touch(target);
                idle(3000);
            }
            View opened = top();
            assertTrue(name + " opens a sheet or panel", windows().size() > windows || popup.getChildCount() > panels);
            check(name, windows().size() > windows ? opened : popup);
            while (windows().size() > windows) back(top());
            if (popup.getChildAt(0).getVisibility() != View.VISIBLE) back(popup);
            if (path[0].equals("转账")) touch(find(popup, "支出"));
            idle(300);
            assertEquals(name + " closes", View.VISIBLE, popup.getChildAt(0).getVisibility());
        }

        dart.callNative(MethodChannelPlugin.CHANNEL_NAME, "openDiagnostic", null);
        Intent diagnostic = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        check("diagnostics", Robolectric.buildActivity(DiagnosticActivity.class, diagnostic).setup().get()
                .getWindow().getDecorView());
    }

    /** Each control shown has a size, lies on the screen (or in a list or scroll view that moves it there) and
     *  takes a touch somewhere on it. */
    private static void check(String screen, View root) throws Exception {
        picture(screen, root);
        List<View> controls = new ArrayList<>();
        collect(root, controls);
        Rect display = new Rect(0, 0, root.getWidth(), root.getHeight());
        for (View v : controls) {
            String what = screen + ": " + describe(v);
            assertTrue(what + " is 0 px", v.getWidth() > 0 && v.getHeight() > 0);
            Rect shown = new Rect();
            boolean visible = v.getGlobalVisibleRect(shown);
            if (scrolled(v)) continue;
            assertTrue(what + " is off the screen", visible && display.contains(shown)
                    && shown.width() == v.getWidth() && shown.height() == v.getHeight());
            if (v.isClickable() && !reached(root, v)) fail(what + " is covered: no touch reaches it");
        }
    }

    /** With -Dwalk.pictures=DIR, each screen is also saved there as a PNG, with the windows under it. */
    private static void picture(String screen, View root) throws Exception {
        String dir = System.getProperty("walk.pictures");
        if (dir == null) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.LTGRAY);
        List<View> windows = windows();
        int shown = windows.indexOf(root.getRootView());
        for (View window : shown < 0 ? List.of(root.getRootView()) : windows.subList(0, shown + 1)) window.draw(canvas);
        new File(dir).mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, screen.replace(" > ", "-") + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View v, List<View> controls) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.isClickable() || (v instanceof TextView && ((TextView) v).getText().length() > 0)) controls.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), controls);
        }
    }

    private static boolean scrolled(View v) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p instanceof RecyclerView || p instanceof ScrollView || p instanceof NestedScrollView
                    || p instanceof HorizontalScrollView || p instanceof AbsListView) {
                return true;
            }
        }
        return false;
    }

    /** Some point of a 5 by 5 grid over the view lands on it, as Android hands a touch down the tree. */
    private static boolean reached(View root, View v) {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        for (int i = 1; i <= 5; i++) {
            for (int j = 1; j <= 5; j++) {
                if (hit(root, r.left + r.width() * i / 6f, r.top + r.height() * j / 6f) == v) return true;
            }
        }
        return false;
    }

    /** The view that takes a touch at this point: the top-most child that has a clickable view there, else the
     *  group itself if it is clickable. Places are the shown bounds, turned and clipped as drawn. */
    private static View hit(View v, float x, float y) {
        Rect r = new Rect();
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(r) || !r.contains((int) x, (int) y)) return null;
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = hit(((ViewGroup) v).getChildAt(i), x, y);
                if (found != null) return found;
            }
        }
        return v.isClickable() ? v : null;
    }

    /** A finger down and up at the view's centre, handed to its window as the screen does. */
    private static void touch(View v) {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        float x = r.exactCenterX();
        float y = r.exactCenterY();
        View root = v.getRootView();
        View taker = hit(root, x, y);
        View owner = v;
        while (owner != null && !owner.isClickable()) owner = (View) owner.getParent();
        assertEquals("a touch on " + describe(v) + " reaches it", owner, taker);
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void back(View window) {
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(500);
    }

    /** The shown view with this id name or this text; "#date" is the text that starts with the year. */
    private static View find(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() != View.NO_ID && v.getId() > 0 && key.equals(v.getResources().getResourceEntryName(v.getId()))) return v;
        if (v instanceof TextView) {
            String text = ((TextView) v).getText().toString();
            if (key.equals(text) || (key.equals("#date") && text.matches("\\d{4}年.*"))) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String describe(View v) {
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        return v.getClass().getSimpleName() + " " + id + text;
    }

    private static View top() {
        List<View> windows = windows();
        return windows.get(windows.size() - 1);
    }

    /** Android's part: runs each service that the app asked to start. */
    @SuppressWarnings("unchecked")
    private static void startServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** Lets the main looper run through this much time while the background loads finish. */
    private static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
