package com.garmevan.mutongji.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import com.garmevan.mutongji.MyApplication;
import com.garmevan.mutongji.ScreenshotPermissionRequestActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

/** Job: screenshot tile → consent → ScreenshotService captures the screen → OCR → JPEG → the app is started. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MyApplication.class, qualifiers = "w480dp-h640dp-mdpi", shadows = {TileServiceDevice.class, CaptureDevice.class})
public class ScreenshotToAppTest {

    /** The consent result the system hands back: an intent carrying a media projection token (a stand-in binder). */
    static Intent consentData() {
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        Binder token = new Binder();
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    private ServiceController<ScreenshotService> screenshotService;

    /** The service keeps its projection in a static and is an EventBus subscriber: end it for the tests after. */
    @After
    public void stopService() {
        if (screenshotService != null) screenshotService.destroy();
    }

    @Test
    public void tileCaptureIsRecognisedSavedAndHandedToTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(ScreenshotService.setStopAfterCapture(true));
        Robolectric.buildService(ScreenShotTileService.class).create().get().onClick();
        Intent permission = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenshotPermissionRequestActivity.class.getName(), permission.getComponent().getClassName());

        // The permission screen asks for consent; the user grants it.
        Activity activity = Robolectric.buildActivity(ScreenshotPermissionRequestActivity.class, permission).create().get();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, consentData());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(ScreenshotService.class.getName(), serviceIntent.getComponent().getClassName());

        while (shadowOf(app).getNextStartedActivity() != null) {
            // the consent screen's own start is not what this job hands on
        }
        screenshotService = Robolectric.buildService(ScreenshotService.class, serviceIntent).create().startCommand(0, 1);
        assertTrue(ScreenshotService.isCaptureReady());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));

        // The device shows the screen (a PNG with two text lines) as the next frame of the capture reader.
        CaptureDevice.showFrame(BitmapFactory.decodeStream(getClass().getResourceAsStream("/ocr/two_lines.png")));

        Intent launched = null;
        for (int i = 0; i < 1200 && launched == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            launched = shadowOf(app).getNextStartedActivity();
            if (launched == null) Thread.sleep(50);
        }
        assertNotNull(launched);
        assertEquals("onTextRecognized", launched.getStringExtra("action"));
        List<String> texts = launched.getStringArrayListExtra("recognizedTexts");
        assertEquals(2, texts.size());
        assertEquals("支付成功", texts.get(0));
        assertTrue(texts.get(1), texts.get(1).contains("128.50"));
        File jpeg = new File(launched.getStringExtra("imagePath"));
        assertEquals(new File(app.getCacheDir(), "ocr_temp"), jpeg.getParentFile());
        assertTrue(jpeg.getName(), jpeg.getName().endsWith(".jpg") && jpeg.length() > 0);
        Bitmap saved = BitmapFactory.decodeFile(jpeg.getPath());
        assertEquals(480, saved.getWidth());
        // setStopAfterCapture(true): the service ends once the capture is handed on.
        assertTrue(shadowOf(screenshotService.get()).isStoppedBySelf());
    }
}
