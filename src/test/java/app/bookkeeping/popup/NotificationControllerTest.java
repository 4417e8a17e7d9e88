/*
 * Checks the notification that NotificationController keeps while features run. Its text names
 * what is enabled, it is removed once nothing runs, and its buttons carry intents to the app's
 * entry activity and to NotificationRecognitionReceiver. The controller is a singleton holding the
 * application, so setup and teardown clear it together with the shared pause state and the
 * service's static running flag, keeping each test independent.
 */
package app.bookkeeping.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garmevan.mutongji.LauncherActivity;
import com.garmevan.mutongji.services.NotificationRecognitionReceiver;
import com.google.android.accessibility.selecttospeak.SelectToSpeakService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(fontScale = 1.5f) // the standard style: its buttons are notification actions
public class NotificationControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshController() {
        // Dropping the singleton makes getInstance build a new controller bound to this test's
        // application.
        NotificationController.instance = null;
        RecognitionPauseState.getInstance().setPaused(false);
    }

    @After
    public void serviceStops() {
        // The running flag is static and would otherwise carry into the next test.
        SelectToSpeakService.running = false;
        RecognitionPauseState.getInstance().setPaused(false);
        NotificationController.instance = null; // it holds this test's application
    }

    /**
     * Idles the main looper so pending posts and cancels are done, then reads the notification
     * under the controller's id; null means it was cancelled.
     */
    private Notification posted() {
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(NotificationController.NOTIFICATION_ID);
    }

    @Test
    public void showsWhatRunsAndGoesWhenAllStop() {
        NotificationController controller = NotificationController.getInstance();
        controller.setScreenshotEnabled(true);
        // With one feature its name stands alone; with two the names are bracketed and joined
        // before the shared suffix.
        assertEquals("截屏服务已启动", posted().extras.getString(Notification.EXTRA_TEXT));
        controller.setFloatingBallEnabled(true);
        assertEquals("[截屏服务、悬浮球]已启动", posted().extras.getString(Notification.EXTRA_TEXT));

        // continue-edit opens the app with the extra MainActivity forwards to Dart
        Notification.Action edit = posted().actions[posted().actions.length - 1];
        // The saved intent is the one the button's PendingIntent would start; the edit button is
        // read as the notification's last action.
        Intent editIntent = shadowOf(edit.actionIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), editIntent.getComponent().getClassName()); // the app's entry, which forwards it
        assertEquals("{}", editIntent.getStringExtra("continueEditBill"));

        // With both features off there is nothing left to show, so the notification is removed.
        controller.setScreenshotEnabled(false);
        controller.setFloatingBallEnabled(false);
        assertNull(posted());
    }

    @Test
    public void pauseButtonReachesTheReceiverAndShowsThePause() throws Exception {
        SelectToSpeakService.running = true;
        NotificationController.getInstance().setAccessibilityEnabled(true);
        Notification notification = posted();
        assertEquals("自动记账已启动", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent pause = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(NotificationRecognitionReceiver.ACTION_PAUSE_RECOGNITION, pause.getAction());

        // Sending the pending intent runs the receiver, which pauses recognition; the reposted
        // notification shows the paused text and its first action becomes resume.
        notification.actions[0].actionIntent.send();
        notification = posted();
        assertEquals("识别已暂停", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NotificationRecognitionReceiver.ACTION_RESUME_RECOGNITION,
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
    }
}
