/*
 * Checks that a ScreenshotService built with create() only reacts to ServiceEvent objects posted
 * on the default EventBus: code 1 leaves it running and code 2 makes it stop itself.
 */
package com.garmevan.mutongji.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.garmevan.mutongji.MyApplication;

import events.ServiceEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class ScreenshotServiceTest {

    /** closeScreenshot posts ServiceEvent(2): the running service stops; other codes leave it running. */
    @Test
    public void onlyServiceEventTwoStopsTheService() {
        ScreenshotService service = Robolectric.buildService(ScreenshotService.class).create().get();
        EventBus.getDefault().post(new ServiceEvent(1));
        assertFalse(shadowOf(service).isStoppedBySelf());
        EventBus.getDefault().post(new ServiceEvent(2));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // onDestroy is called directly because the service was built without a kept controller, so
        // its teardown runs before the next test.
        service.onDestroy();
    }
}
