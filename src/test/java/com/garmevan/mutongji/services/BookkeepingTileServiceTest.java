package com.garmevan.mutongji.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.garmevan.mutongji.LauncherActivity;
import com.garmevan.mutongji.MainActivity;
import com.garmevan.mutongji.MyApplication;

import es.antonborri.home_widget.HomeWidgetPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job: the "add bill" tile opens the app with the add deep link waiting in pending_uri. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class, shadows = TileServiceDevice.class)
public class BookkeepingTileServiceTest {

    @Test
    public void addBillTileOpensTheAppWithTheAddLink() {
        Application app = RuntimeEnvironment.getApplication();
        // onClick is called directly on a created service, as the system would on a tap of the
        // tile.
        Robolectric.buildService(BookkeepingTileService.class).create().get().onClick();

        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, LauncherActivity.class), launched.getComponent()); // the entry forwards it
        assertEquals("mumuwidget://add", HomeWidgetPlugin.getData(app).getString("pending_uri", null));
    }

    @Test
    public void noEnabledLauncherLeavesNoLinkBehind() {
        Application app = RuntimeEnvironment.getApplication();
        // Disabling LauncherActivity and MainActivity leaves no enabled entry to start.
        for (Class<?> entry : new Class<?>[] {LauncherActivity.class, MainActivity.class}) {
            app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, entry),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        }
        Robolectric.buildService(BookkeepingTileService.class).create().get().onClick();

        assertNull(shadowOf(app).getNextStartedActivity());
        // The pending link is checked too, so a stored link with no activity to read it fails the
        // test.
        assertNull(HomeWidgetPlugin.getData(app).getString("pending_uri", null));
    }
}
