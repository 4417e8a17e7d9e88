/*
 * Keeps a screen-capture projection in a foreground service, takes a screenshot for each start
 * request, runs text recognition on it and opens the app's launch activity with the recognized
 * lines and a saved JPEG path. onCreate either reuses a static helper whose projection is still
 * active or builds a new one, and onStartCommand initializes the projection from permission-result
 * extras when needed and schedules a delayed capture. The helper delivers frames to
 * onBitmapCaptured, which compares requestCounter with processedRequestId so each request is
 * recognized at most once. After a successful recognition the stored stop-after-capture flag
 * decides whether the service stops itself.
 */
package com.garmevan.mutongji.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.bookkeeping.popup.NotificationController;
import app.bookkeeping.popup.RunOnceGuard;

import com.tencent.mmkv.MMKV;

import events.ServiceEvent;

import app.util.FileLogger;
import app.util.TextRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives captured frames through ScreenshotHelper.BitmapCallback; the static helper outlives a
 * single service instance and is cleared only by releaseHelper.
 */
public class ScreenshotService extends Service implements ScreenshotHelper.BitmapCallback {

    /**
     * 静态成员：截图帮助类
     * */
    public static ScreenshotHelper screenshotHelper;

    /**
     * Runs the delayed capture calls on the main looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Incremented once per capture request; zero means no request since the last reset in onCreate
     * or releaseHelper.
     */
    public final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Id of the last request whose frame was sent to recognition; volatile so a write from one
     * thread is seen by the others.
     */
    public volatile int processedRequestId = 0;

    /**
     * A fresh projection waits 650 ms before the first capture, an existing one 480 ms.
     */
    public static final long INIT_DELAY_MS = 650L;
    public static final long DEFAULT_DELAY_MS = 480L;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    public static boolean isCaptureReady() {
        // True only while a helper exists and its projection is active.
        return screenshotHelper != null && screenshotHelper.isProjectionActive();
    }

    /**
     * Whether the service stops (and gives up the projection) once a capture is handed on. Returns
     * the stored value.
     */
    public static boolean setStopAfterCapture(boolean stop) {
        MMKV.defaultMMKV().encode(RunOnceGuard.STOP_AFTER_CAPTURE_KEY, stop);
        // Reads the flag back after writing it, so the result is what storage now holds.
        return MMKV.defaultMMKV().decodeBool(RunOnceGuard.STOP_AFTER_CAPTURE_KEY, false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Subscribes to ServiceEvent; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        // 更新状态
        NotificationController.getInstance().setScreenshotEnabled(true);

        // Foreground mode is entered only when a notification already exists; API 34 and later
        // also get the media projection service type.
        if (NotificationController.getInstance().getNotification() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(100001, NotificationController.getInstance().getNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(100001, NotificationController.getInstance().getNotification());
            }
        }

        // Reusing a live projection: the counters are reset so ids left by an earlier instance
        // cannot mark new requests as done, and the callback is pointed at this instance.
        if(screenshotHelper != null && screenshotHelper.isProjectionActive()) {
            requestCounter.set(0);
            processedRequestId = 0;
            screenshotHelper.setBitmapCallback(this);
            FileLogger.getInstance().logAsync("ScreenshotService: 复用已有 MediaProjection");
            return;
        }

        // Drops a helper whose projection is no longer active before creating a fresh one.
        releaseHelper();

        screenshotHelper = new ScreenshotHelper();
        screenshotHelper.setBitmapCallback(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        NotificationController.getInstance().setScreenshotEnabled(false);
        // Passing false leaves the notification in place after leaving foreground.
        stopForeground(false);

        releaseHelper();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FileLogger.getInstance().logAsync("onStartCommand");
        // Without an intent there are no extras to read, so nothing is done.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        if (screenshotHelper == null) {
            FileLogger.getInstance().logAsync("onStartCommand: screenshotHelper 为 null，忽略");
            return START_NOT_STICKY;
        }

        // 判断是否为权限获取调用
        boolean justPermission = intent.getBooleanExtra("justPermission", false);
        boolean isNewSession = false;

        // Initializes only when inactive, and only with RESULT_OK and non-null data; otherwise the
        // projection stays inactive and the check further down stops the service, unless
        // justPermission returns first.
        if (!screenshotHelper.isProjectionActive()) {
            int resultCode = intent.getIntExtra("resultCode", 0);
            Intent data = intent.getParcelableExtra("data");
            if (resultCode == android.app.Activity.RESULT_OK && data != null) {
                FileLogger.getInstance().logAsync("start init");
                try {
                    screenshotHelper.initProjection(resultCode, data);
                    if (screenshotHelper.isProjectionActive()) {
                        NotificationController.getInstance().setScreenshotEnabled(true);
                        isNewSession = true;
                    }
                } catch (Exception e) {
                    FileLogger.getInstance().logException("ScreenshotService init", e);
                    // A failed initialization ends the service instead of leaving a half-built
                    // projection.
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }
        }

        if (justPermission) {
            // 仅授权 -> 保持 Projection，不立即截图
            return START_NOT_STICKY;
        }

        // Each request takes the next id, e.g. the third request since reset gets 3; the delayed
        // capture itself carries no id.
        if (screenshotHelper.isProjectionActive()) {
            int requestId = requestCounter.incrementAndGet();
            FileLogger.getInstance().logAsync("tile takeScreenshot, requestId=%d", requestId);

            if (isNewSession) {
                // 新会话，延迟截图
                mainHandler.postDelayed(ScreenshotService::captureAfterInit, INIT_DELAY_MS);
            } else {
                // 已初始化的旧会话，延迟截图
                mainHandler.postDelayed(ScreenshotService::captureAfterDelay, DEFAULT_DELAY_MS);
            }
        } else {
            // 状态异常
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onBitmapCaptured(Bitmap bitmap) {
        // Null frames are dropped without touching the counters.
        if (bitmap == null) return;

        int currentRequestId = requestCounter.get();
        FileLogger.getInstance().logAsync("onScreenShot callback, currentRequestId=%d, processedRequestId=%d",
                currentRequestId, processedRequestId);

        // 如果没有活动请求，忽略
        if (currentRequestId == 0) {
            FileLogger.getInstance().logAsync("onScreenShot: no active request, ignoring callback");
            if (!bitmap.isRecycled() && screenshotHelper != null) {
                screenshotHelper.cacheBitmap(bitmap);
            }
            return;
        }

        // 检查是否已经处理过这个请求
        if (currentRequestId == processedRequestId) {
            FileLogger.getInstance().logAsync("onScreenShot: request already processed, ignoring duplicate callback");
            if (!bitmap.isRecycled() && screenshotHelper != null) {
                screenshotHelper.cacheBitmap(bitmap);
            }
            return;
        }

        // 标记这个请求为已处理
        processedRequestId = currentRequestId;

        FileLogger.getInstance().logAsync("onScreenShot: processing requestId=%d", currentRequestId);

        // 直接识别文字
        recognizeText(bitmap);
    }

    /**
     * 识别图片中的文本
     *
     * @param bitmap 要识别的图片
     */
    public final void recognizeText(Bitmap bitmap) {

        // Recognition reports asynchronously; both callbacks end by handing the bitmap to
        // cacheBitmap if it is still usable.
        TextRecognizer.recognizeBitmap(this, bitmap, new TextRecognizer.RecognitionCallback() {

            @Override
            public void onFailure(Exception e) {
                FileLogger.getInstance().logException("OCR识别失败", e);
                // Passes null texts, so the analysis logs that nothing was recognized plus the
                // exception message.
                logOcrAnalysis(bitmap, null, e);
                // 识别失败时，缓存原始 bitmap
                if (bitmap != null && !bitmap.isRecycled() && screenshotHelper != null) {
                    screenshotHelper.cacheBitmap(bitmap);
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Map<String, Object> result) {
                List<String> texts = new ArrayList<>();
                // The result carries an "items" list of maps, and each map's "t" value is
                // collected in order.
                for (Map<String, Object> item : (List<Map<String, Object>>) result.get("items")) {
                    texts.add((String) item.get("t"));
                }
                FileLogger.getInstance().logAsync("OCR识别结果：%s", String.join(",", texts));

                // 保存 bitmap 到临时文件
                String tempImagePath = saveBitmapToTemp(bitmap);
                FileLogger.getInstance().logAsync("ScreenshotService: tempImagePath = " + tempImagePath);

                // OCR识别完成后，缓存原始 bitmap
                if (bitmap != null && !bitmap.isRecycled() && screenshotHelper != null) {
                    screenshotHelper.cacheBitmap(bitmap);
                }

                // With no text a toast is shown and no activity is launched, but the stop check
                // below still runs.
                if (texts.isEmpty()) {
                    Toast.makeText(ScreenshotService.this, "未识别到文本", Toast.LENGTH_SHORT).show();
                    FileLogger.getInstance().logAsync("ScreenshotService: OCR 未识别到文本，图片已保存至 %s", (tempImagePath == null ? "(null)" : tempImagePath));
                } else {
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        if (launchIntent != null) {
                            // NEW_TASK is needed to start an activity from a service context;
                            // SINGLE_TOP reuses the activity if it is already on top.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            launchIntent.putExtra("action", "onTextRecognized");
                            // The cast holds because texts was created as an ArrayList.
                            launchIntent.putStringArrayListExtra("recognizedTexts", (ArrayList<String>) texts);
                            // 添加图片路径
                            launchIntent.putExtra("imagePath", tempImagePath);
                            startActivity(launchIntent);
                        }
                    } catch (Exception e) {
                        FileLogger.getInstance().logException("Failed to start MainActivity", e);
                    }
                }
                // The stop-after-capture decision is made only on the success path; a recognition
                // failure leaves the service and projection running.
                new RunOnceGuard(MMKV.defaultMMKV().decodeBool(RunOnceGuard.STOP_AFTER_CAPTURE_KEY, false),
                        ScreenshotService.this::stopSelf).runOnce();
            }
        });
    }

    /**
     * 分析OCR失败的原因
     */
    public final void logOcrAnalysis(Bitmap bitmap, List<String> texts, Exception exception) {
        // Logs only; nothing is returned or changed.
        if (bitmap == null) {
            FileLogger.getInstance().logAsync("OCR失败原因分析: Bitmap为null");
            return;
        }

        FileLogger.getInstance().logAsync("=== OCR失败原因分析 ===");
        FileLogger.getInstance().logAsync("Bitmap信息: %dx%d, Config: %s",
                bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        // 检查OCR结果
        if (texts == null || texts.isEmpty()) {
            FileLogger.getInstance().logAsync("未识别到任何文本");
        } else {
            FileLogger.getInstance().logAsync("识别到文本数量: %d", texts.size());
            for (int i = 0; i < texts.size(); i++) {
                FileLogger.getInstance().logAsync("文本[%d]: %s", i, texts.get(i));
            }
        }

        // 检查异常
        if (exception != null) {
            FileLogger.getInstance().logAsync("OCR异常: %s", exception.getMessage());
        }

        // 可能的问题分析
        if (bitmap.getWidth() < 400 || bitmap.getHeight() < 300) {
            FileLogger.getInstance().logAsync("可能问题: 图片分辨率过低 (%dx%d)", bitmap.getWidth(), bitmap.getHeight());
        }

        FileLogger.getInstance().logAsync("=== 分析完成 ===");
    }

    /**
     * 保存 bitmap 到临时文件，返回文件路径，失败时返回 null
     */
    public final String saveBitmapToTemp(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            FileLogger.getInstance().logAsync("Bitmap is null or recycled, cannot save to temp");
            return null;
        }

        try {
            // 复制一份可变的 bitmap
            Bitmap sourceBitmap;
            Bitmap.Config config = bitmap.getConfig();
            // A null config throws here and is caught by the outer catch, giving null.
            Objects.requireNonNull(config);
            // Works on a mutable copy so the caller's bitmap is not compressed or recycled here.
            sourceBitmap = bitmap.copy(config, true);
            
            FileLogger.getInstance().logAsync("Saving bitmap to temp - Width: %d, Height: %d, Config: %s",
                    sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());

            // 创建临时目录
            File tempDir = new File(this.getCacheDir(), "ocr_temp");
            if (!tempDir.exists()) {
                // The mkdirs result is not checked; the canWrite test below catches a directory
                // that could not be made.
                tempDir.mkdirs();
            }

            if (!tempDir.canWrite()) {
                FileLogger.getInstance().logAsync("Cannot write to temp directory");
                return null;
            }

            // 生成唯一文件名
            String fileName = "ocr_" + System.currentTimeMillis() + ".jpg";
            File tempFile = new File(tempDir, fileName);

            FileLogger.getInstance().logAsync("Temp file path: " + tempFile.getAbsolutePath());

            // 压缩为 JPEG（质量 90）
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Compressing into memory first means no file is created when compression fails.
            boolean compressed = sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);

            if (!compressed) {
                FileLogger.getInstance().logAsync("Failed to compress bitmap");
                return null;
            }

            byte[] imageData = byteArrayOutputStream.toByteArray();
            FileLogger.getInstance().logAsync("Compressed image size: %d bytes", imageData.length);

            try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                fileOutputStream.write(imageData);
                fileOutputStream.flush();
            } catch (IOException e) {
                FileLogger.getInstance().logException("Failed to write image data to temp", e);
                return null;
            } finally {
                // 清理临时 bitmap
                if (!sourceBitmap.isRecycled()) {
                    // Recycles the copy after both a successful and a failed write.
                    sourceBitmap.recycle();
                }
            }

            String path = tempFile.getAbsolutePath();
            return path;
        } catch (Exception e) {
            // Any other failure, including a null config, ends in the null return below.
            FileLogger.getInstance().logException("Failed to save bitmap to temp", e);
        }
        return null;
    }

    public static void captureAfterInit() {
        // Re-checks the helper because it may have been released during the delay.
        if (screenshotHelper != null && screenshotHelper.isProjectionActive()) {
            screenshotHelper.takeScreenshot();
        }
    }

    public static void captureAfterDelay() {
        // Same check and capture as captureAfterInit; only the scheduled delay differs.
        if (screenshotHelper != null && screenshotHelper.isProjectionActive()) {
            screenshotHelper.takeScreenshot();
        }
    }

    public final void releaseHelper() {
        if (screenshotHelper != null) {
            // The callback is detached before stopping so no further frames reach this service.
            screenshotHelper.setBitmapCallback(null);
            screenshotHelper.stop();
            screenshotHelper = null;
        }
        // Counters are reset even when there was no helper, so a later request starts again from
        // id 1.
        requestCounter.set(0);
        processedRequestId = 0;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceEvent(ServiceEvent event) {
        // Only code 2 stops the service; any other code is ignored.
        if (event.getCode() == 2) {
            stopSelf();
        }
    }
}
