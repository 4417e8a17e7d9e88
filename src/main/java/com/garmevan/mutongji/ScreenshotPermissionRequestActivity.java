/*
 * Gets screen-capture consent through MediaProjectionManager and then starts ScreenshotService.
 * The window is made transparent and untouchable, so the request shows no screen of its own. If
 * capture is already ready, the service starts after a short delay without a result. Otherwise the
 * system consent dialog runs, and a granted result reaches the service as resultCode and data
 * together with the justPermission flag. Every path except a caught exception ends in finish.
 */
package com.garmevan.mutongji;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.garmevan.mutongji.services.ScreenshotService;

import app.util.FileLogger;

public class ScreenshotPermissionRequestActivity extends Activity {
    /**
     * This request code tags the consent dialog and is matched in onActivityResult.
     */
    public static final int REQUEST_SCREEN_CAPTURE = 1;

    /**
     * Runs the delayed service starts on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Opens this screen; newTask is needed from a non-activity context such as the capture bubble's.
     */
    public static void start(Context context, boolean justPermission, boolean newTask) {
        Intent intent = new Intent(context, ScreenshotPermissionRequestActivity.class);
        intent.putExtra("justPermission", justPermission);
        // EXCLUDE_FROM_RECENTS keeps this pass-through screen out of the recents list. NEW_TASK is
        // added only when the caller asks for it.
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | (newTask ? Intent.FLAG_ACTIVITY_NEW_TASK : 0));
        context.startActivity(intent);
    }
    public Runnable pendingTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileLogger.getInstance().logAsync("ScreenshotPermissionRequestActivity onCreate");
        // When justPermission is set and capture is already ready, there is nothing to do, so the
        // screen closes before touching the window.
        if (getIntent().getBooleanExtra("justPermission", false) && ScreenshotService.isCaptureReady()) {
            finish();
            return;
        }
        try {
            Window window = getWindow();
            // Colour 0 is fully transparent. FLAG_NOT_TOUCHABLE lets touches pass to whatever lies
            // beneath, and overridePendingTransition(0, 0) drops the opening animation.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            overridePendingTransition(0, 0);
            // Ready capture needs no consent, so the service is started plainly after 500 ms, with
            // no resultCode or data.
            if (ScreenshotService.isCaptureReady()) {
                FileLogger.getInstance().logAsync("屏幕截图权限已获得");
                Runnable runnable = this::startScreenshotService;
                handler.postDelayed(runnable, 500);
            } else {
                FileLogger.getInstance().logAsync("屏幕截图权限未获得");
                MediaProjectionManager mediaProjectionManager =
                        (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                Intent intent = mediaProjectionManager.createScreenCaptureIntent();
                // The consent result returns through onActivityResult under
                // REQUEST_SCREEN_CAPTURE.
                startActivityForResult(intent, REQUEST_SCREEN_CAPTURE);
            }
        } catch (Exception e) {
            FileLogger.getInstance().logException("ScreenshotPermissionRequestActivity", e);
        }
    }

    private void startScreenshotWithResult(int resultCode, Intent data) {
        Intent serviceIntent = new Intent(this, ScreenshotService.class);
        serviceIntent.putExtra("resultCode", resultCode);
        serviceIntent.putExtra("data", data);
        // The launching intent's justPermission value is passed on, defaulting to false. The
        // projection data Intent travels as a parcelable extra.
        serviceIntent.putExtra("justPermission", getIntent().getBooleanExtra("justPermission", false));
        startService(serviceIntent);
        finish();
    }

    private void startScreenshotService() {
        startService(new Intent(this, ScreenshotService.class));
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code combined with RESULT_OK continues. A cancelled dialog or any
        // other code shows the failure toast and closes. On success, the service start waits 300
        // ms, and finish happens inside startScreenshotWithResult.
        if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == Activity.RESULT_OK) {
            handler.postDelayed(() -> startScreenshotWithResult(resultCode, data), 300); // 只延迟启动，不立即调用服务
        } else {
            Toast.makeText(this, "权限获取失败，无法截图", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
