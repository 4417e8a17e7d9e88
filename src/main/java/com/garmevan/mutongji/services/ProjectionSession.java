/*
 * Takes one screenshot at a time through a MediaProjection, creating the ImageReader and the
 * mirroring VirtualDisplay only when a request needs them. startProjection must run first with the
 * grant result. After that, takeScreenshot registers a request id and posts dispatchCapture to the
 * capture thread, which opens the session, resizes the display on API 33+, and arms a timeout on
 * the main looper. Frames arrive in onImageAvailable and processImage turns them into a bitmap,
 * dropping and retrying dark frames up to a limit. Every outcome goes through finishRequest, which
 * takes the id's callback from requests and delivers a bitmap or null.
 */
package com.garmevan.mutongji.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.garmevan.mutongji.MyApplication;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

import app.bookkeeping.popup.PendingCallback;

import app.util.FileLogger;

// 基于MediaProjection，按需创建/销毁 VirtualDisplay 和 ImageReader 实现截图
public class ProjectionSession implements ImageReader.OnImageAvailableListener {
    // 截图结果回调
    public interface BitmapCallback { void onBitmap(Bitmap bitmap); }

    // 连续黑帧最多重试次数
    public static final int MAX_BLANK_FRAMES = 8;
    // ImageReader 的最大缓存帧数
    public static final int MAX_IMAGES = 3;
    // 等待新帧的超时时间
    public static final long TIMEOUT_MS = 6500;
    // 连续黑帧，等待下次尝试
    public static final long RETRY_DELAY_MS = 120;

    /**
     * Timeout tasks and MediaProjection callbacks run on the main looper, not on the capture
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 保护请求状态的锁
    public final Object lock = new Object();

    /**
     * This thread runs dispatchCapture, blank-frame retries and ImageReader callbacks.
     * stopCaptureThread quits it, and ensureCaptureThread creates a new one the next time it is
     * needed.
     */
    public HandlerThread captureThread;
    public Handler captureHandler;
    /**
     * Volatile because takeScreenshot, dispatchCapture and the hasProjection checks read it
     * without holding this object's monitor. Null means there is no usable projection.
     */
    public volatile MediaProjection mediaProjection;
    public MediaProjection.Callback projectionCallback;
    public VirtualDisplay virtualDisplay;
    public ImageReader imageReader;
    public final MediaProjectionManager projectionManager;
    /**
     * These hold the real size and density of the default display. updateDisplayMetrics refreshes
     * them, and they size the ImageReader buffers and the VirtualDisplay.
     */
    public int displayWidth;
    public int displayHeight;
    public int displayDpi;
    /**
     * processing becomes true when takeScreenshot admits a request and false again in
     * finishRequest or on release, so at most one request is in flight.
     */
    public volatile boolean capturing = false;
    public volatile boolean processing = false;
    public BitmapCallback bitmapCallback;
    /**
     * True between a dark frame and its scheduled retry. While it is set, onImageAvailable
     * discards arriving frames.
     */
    public volatile boolean blankRetryPending = false;
    /**
     * At most one timeout, on mainHandler, and one retry, on the capture handler, are pending at
     * once. Each task clears its field when it runs, if it is still the current one.
     */
    public Runnable timeoutTask;
    public Runnable retryTask;
    /**
     * Starting at -1 means the first updateDisplayMetrics call always logs the metrics.
     */
    public int lastWidth = -1;
    public int lastHeight = -1;
    public int lastDpi = -1;
    /**
     * Zero means no request has started yet, and elapsedMillis then reports -1.
     */
    public long requestStartMillis = 0L;
    /**
     * A single reusable bitmap. It is filled by cacheSpareBitmap and handed out by obtainBitmap
     * only when the size matches exactly.
     */
    public Bitmap spareBitmap;

    // 每次请求截图会生成一个请求id，用来确认响应是否有效
    public final PendingCallback<Bitmap> requests = new PendingCallback<>();
    // 当前请求的连续黑帧计数
    public int blankFrameCount = 0;

    /**
     * The constructor needs the application context. It starts the capture thread and reads
     * display metrics, but no projection exists until startProjection.
     */
    public ProjectionSession() {
        projectionManager = (MediaProjectionManager)
            MyApplication.getAppContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        ensureCaptureThread();
        updateDisplayMetrics();
    }

    // 初始化MediaProjection；每次授权后重新创建，VirtualDisplay 按需创建
    public synchronized void startProjection(int resultCode, Intent data) {
        FileLogger.getInstance().logAsync("ScreenshotHelper: init 开始, SDK=%d",
            Build.VERSION.SDK_INT);

        // 先停止旧的投影
        stopProjection();
        // Metrics are refreshed so the first session after a new grant uses the current screen
        // size.
        updateDisplayMetrics();
        // When this returns null, mediaProjection stays null because stopProjection already
        // cleared it. capturing then stays false, and takeScreenshot answers with null.
        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        if (mediaProjection == null) {
            FileLogger.getInstance().logAsync("ScreenshotHelper: MediaProjection 创建失败");
            return;
        }

        // 回调用来跟踪MediaProjection状态：onStop/内容尺寸改变/可见性改变
        final MediaProjection projection = mediaProjection;
        projectionCallback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                super.onStop();
                // The identity check means a late onStop from a replaced projection cannot tear
                // down the newer one. stopProjection nulls the field before calling stop, so its
                // own stop does not recurse here.
                synchronized (ProjectionSession.this) {
                    if (mediaProjection == projection) {
                        FileLogger.getInstance().logAsync("ScreenshotHelper: MediaProjection 被停止");
                        stopProjection();
                    }
                }
            }

            @Override
            public void onCapturedContentResize(int width, int height) {
                FileLogger.getInstance().logAsync(
                    "ScreenshotHelper: capturedContent resized=%dx%d", width, height);
            }

            @Override
            public void onCapturedContentVisibilityChanged(boolean isVisible) {
                FileLogger.getInstance().logAsync(
                    "ScreenshotHelper: capturedContent visibility=%s", isVisible);
            }
        };
        // The callbacks are delivered on the main thread through mainHandler.
        mediaProjection.registerCallback(projectionCallback, mainHandler);

        // 标记为可截图
        capturing = true;
        FileLogger.getInstance().logAsync(
            "ScreenshotHelper: init 成功，按需创建 VirtualDisplay（避免空闲时持续产帧）");
    }

    /**
     * Rebuilds the capture session from scratch: it releases any old reader and display, then
     * creates a reader at the current metrics, for example 1080x2400 with 3 buffers. Any failure
     * ends the request with null. It is synchronized on this object, not on lock.
     */
    public final synchronized void openCaptureSession(long requestId) {
        if (!isRequestActive(requestId)) {
            return;
        }
        FileLogger.getInstance().logAsync(
            "ScreenshotHelper: initializeCaptureSession size=%dx%d dpi=%d",
            displayWidth, displayHeight, displayDpi);

        try {
            releaseResources();
            ensureCaptureThread();

            imageReader = ImageReader.newInstance(displayWidth, displayHeight,
                PixelFormat.RGBA_8888, MAX_IMAGES);
            // Registering on captureHandler makes onImageAvailable and processImage run on the
            // capture thread.
            imageReader.setOnImageAvailableListener(this, captureHandler);

            createVirtualDisplay(requestId);
        } catch (Exception e) {
            FileLogger.getInstance().logThrowable("ScreenshotHelper: initializeCaptureSession 异常", e);
            finishRequest(requestId, null);
            return;
        }
    }

    /**
     * An id is active only when it is non-zero, still equals the pending id in requests, and
     * processing is true. A finished or superseded id fails at least one of these checks.
     */
    public final boolean isRequestActive(long requestId) {
        synchronized (lock) {
            // 如果id是有效的，分配过
            return requestId != 0
                // 仍是尾部的请求
                && requestId == requests.getPendingId()
                // 截图仍在进行中
                && processing;
        }
    }

    public boolean isProcessing() {
        return processing;
    }

    /**
     * Returns true while a projection is held, even after releaseDisplayOnly has cleared
     * capturing.
     */
    public boolean isCapturing() {
        // 仍在截图，或仍持有MediaProjection
        return capturing || mediaProjection != null;
    }

    // 请求一次截图，结果通过BitmapCallback返回
    public void takeScreenshot() {
        long requestId;
        // The admission checks and request registration happen under lock, so two callers cannot
        // both set processing.
        synchronized (lock) {
            // Without a projection, the current callback gets null immediately, inside the lock,
            // and no request id is created.
            if (mediaProjection == null) {
                FileLogger.getInstance().logAsync(
                    "ScreenshotHelper: takeScreenshot 跳过，MediaProjection 丢失");
                if (bitmapCallback != null) {
                    bitmapCallback.onBitmap(null);
                }
                return;
            }
            // Holding a projection turns capturing back on, for example after releaseDisplayOnly
            // set it to false.
            if (!capturing && mediaProjection != null) {
                capturing = true;
            }
            if (!capturing) {
                FileLogger.getInstance().logAsync(
                    "ScreenshotHelper: takeScreenshot 跳过，isCapturing=false");
                return;
            }
            // An overlapping call returns without any callback; the running request keeps its own.
            if (processing) {
                FileLogger.getInstance().logAsync(
                    "ScreenshotHelper: takeScreenshot 跳过，isProcessing=true");
                return;
            }
            processing = true;

            // The callback is captured now, so a later setBitmapCallback does not redirect this
            // request. A null callback becomes a no-op consumer, so the request can still be taken
            // and finished.
            final BitmapCallback callback = bitmapCallback;
            requestId = requests.register(callback == null ? bitmap -> {} : bitmap -> callback.onBitmap(bitmap));
            // The blank-frame count and the retry flag start fresh for each new request.
            resetCaptureState();
            requestStartMillis = System.currentTimeMillis();
        }

        try {
            updateDisplayMetrics();
            FileLogger.getInstance().logAsync(
                "ScreenshotHelper: takeScreenshot accepted sdk=%d size=%dx%d hasVirtualDisplay=%s hasImageReader=%s",
                Build.VERSION.SDK_INT, displayWidth, displayHeight,
                virtualDisplay != null, imageReader != null);

            // post returns false when the capture looper is quitting. The request is then finished
            // with null instead of waiting for a timeout that was never armed.
            if (!getCaptureHandler().post(() -> dispatchCapture(requestId))) {
                finishRequest(requestId, null);
            }
        } catch (RuntimeException e) {
            FileLogger.getInstance().logThrowable("ScreenshotHelper: capture admission failed", e);
            finishRequest(requestId, null);
        }
    }

    /**
     * Runs on the capture thread. It re-checks the id because the request may have finished
     * between posting and running.
     */
    public final void dispatchCapture(long requestId) {
        if (!isRequestActive(requestId)) {
            return;
        }
        try {
            if (mediaProjection == null) {
                finishRequest(requestId, null);
                return;
            }
            // The reader and display are created lazily here, on the first request or after
            // releaseDisplayOnly or releaseResources.
            if (virtualDisplay == null || imageReader == null) {
                openCaptureSession(requestId);
            }
            // On API 33 and above, the existing display is resized to the current metrics before
            // waiting. Below that, the method only arms the timeout and waits for a frame from the
            // display.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                resizeAndRequest(requestId);
            } else {
                scheduleTimeout(requestId);
            }
        } catch (RuntimeException e) {
            FileLogger.getInstance().logThrowable("ScreenshotHelper: capture dispatch failed", e);
            finishRequest(requestId, null);
        }
    }

    /**
     * Used by dispatchCapture and by blank-frame retries on API 33 and above. It always ends with
     * a timeout armed or the request finished.
     */
    public final void resizeAndRequest(long requestId) {
        if (!isRequestActive(requestId)) {
            return;
        }
        try {
            updateDisplayMetrics();
            // A missing display, for example after a failed creation or a release, is rebuilt
            // instead of resized.
            if (virtualDisplay == null) {
                FileLogger.getInstance().logAsync("ScreenshotHelper: VirtualDisplay 不存在，重建会话");
                openCaptureSession(requestId);
                scheduleTimeout(requestId);
                return;
            }

            // Frames already queued are discarded before the resize, so the next onImageAvailable
            // sees only frames produced after this point.
            int drained = drainImageReader();
            // After resizing to the current metrics, the method arms the timeout and waits for
            // onImageAvailable.
            virtualDisplay.resize(displayWidth, displayHeight, displayDpi);

            FileLogger.getInstance().logAsync(
                "ScreenshotHelper: requestFrame resized=%dx%d dpi=%d drained=%d",
                displayWidth, displayHeight, displayDpi, drained);
            scheduleTimeout(requestId);
        } catch (Exception e) {
            FileLogger.getInstance().logThrowable("ScreenshotHelper: triggerNewFrame 异常", e);
            finishRequest(requestId, null);
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // The pending id is read once at entry. Later isRequestActive checks compare against it,
        // so a frame that arrives after its request ended is dropped.
        long requestId = requests.getPendingId();
        Image image = null;
        try {
            if (!processing) {
                // 未在截图时，取出并丢弃帧，避免缓冲区堆满
                image = reader.acquireLatestImage();
                if (image != null) { image.close(); }
                return;
            }

            if (blankRetryPending) {
                // 等待黑屏重试时丢弃到来的帧
                image = reader.acquireLatestImage();
                if (image != null) { image.close(); }
                return;
            }

            FileLogger.getInstance().logAsync("ScreenshotHelper: frame available after %dms", elapsedMillis());
            image = reader.acquireLatestImage();
            // The timeout stays armed here, so a null acquire just waits for the next callback.
            if (image == null) {
                FileLogger.getInstance().logAsync(
                    "ScreenshotHelper: onImageAvailable acquireLatestImage 为 null，等待下一帧");
                return;
            }

            // The check and the timeout cancel happen together under lock, so the timeout cannot
            // end the request while this frame is being converted.
            synchronized (lock) {
                if (!isRequestActive(requestId)) {
                    image.close();
                    return;
                }
                cancelTimeout();
            }
            // processImage closes the image in its finally block, on every path.
            processImage(image, requestId);
        } catch (Exception e) {
            FileLogger.getInstance().logThrowable("ScreenshotHelper: onImageAvailable 异常", e);
            // The image is closed on failure so its buffer returns to the reader, which holds only
            // 3.
            if (image != null) {
                try { image.close(); } catch (Exception closeError) { FileLogger.getInstance().logThrowable("ScreenshotHelper: onImageAvailable image.close() 异常", closeError); }
            }
            finishRequest(requestId, null);
        }
    }

    /**
     * Converts one RGBA_8888 frame into a display-sized bitmap. Dark frames are dropped and
     * retried, and bright ones are delivered through finishRequest.
     */
    public final void processImage(Image image, long requestId) {
        if (image == null) {
            FileLogger.getInstance().logAsync("ScreenshotHelper: processImage image 为 null");
            return;
        }
        long processStartMillis = System.currentTimeMillis();
        try {
            Image.Plane[] planes = image.getPlanes();
            // With RGBA_8888 there is a single plane holding all the pixels.
            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            // rowWidth is the number of pixels per row including padding. For example, a rowStride
            // of 4352 and a pixelStride of 4 give 1088; with an image width of 1080, that takes
            // the cropping branch.
            int rowWidth = rowStride / pixelStride;

            FileLogger.getInstance().logAsync(
                "ScreenshotHelper: processImage size=%dx%d rowStride=%d pixelStride=%d actualWidth=%d",
                imageWidth, imageHeight, rowStride, pixelStride, rowWidth);

            boolean isRawOpaque;
            final Bitmap bitmap;
            ScreenContentAnalyzer.BrightnessStats rawStats;
            if (rowWidth == imageWidth) {
                // 无行填充，直接复制到bitmap
                bitmap = obtainBitmap(imageWidth, imageHeight);
                bitmap.setHasAlpha(true);
                bitmap.copyPixelsFromBuffer(buffer);
                // rawStats is taken before alpha is cleared, so its alpha range and translucent
                // count describe the frame as received. They are only logged.
                rawStats = ScreenContentAnalyzer.analyze(bitmap.getWidth(), bitmap.getHeight(), bitmap::getPixel);
                isRawOpaque = !bitmap.hasAlpha();
                // 清除Alpha后采样Luma
                if (!isRawOpaque) {bitmap.setHasAlpha(false);}
            } else {
                // 存在行填充则有一个裁剪步骤
                Bitmap raw = Bitmap.createBitmap(rowWidth, imageHeight, Bitmap.Config.ARGB_8888);
                // The raw bitmap is rowWidth pixels wide so its size matches the padded buffer
                // that copyPixelsFromBuffer reads.
                raw.copyPixelsFromBuffer(buffer);
                // Only the first imageWidth columns are sampled, so the padding columns do not
                // affect the stats.
                rawStats = ScreenContentAnalyzer.analyze(imageWidth, imageHeight, raw::getPixel);
                isRawOpaque = !raw.hasAlpha();
                if (!isRawOpaque) {raw.setHasAlpha(false);}
                bitmap = obtainBitmap(imageWidth, imageHeight);
                bitmap.setHasAlpha(false);
                Canvas canvas = new Canvas(bitmap);
                // Drawing the padded bitmap at 0,0 onto a bitmap only imageWidth wide crops away
                // the padding columns.
                canvas.drawBitmap(raw, 0, 0, null);
                raw.recycle();
            }
            final Bitmap finalBitmap = bitmap;
            // Whether the frame is treated as dark is decided from this final bitmap, not from
            // rawStats.
            ScreenContentAnalyzer.BrightnessStats stats = ScreenContentAnalyzer.analyze(
                finalBitmap.getWidth(), finalBitmap.getHeight(), finalBitmap::getPixel);

            if (stats.dark) {
                // 统计当前请求的连续黑屏帧
                int currentBlankFrames;
                boolean retryAllowed;
                synchronized (lock) {
                    // A frame whose request was replaced is dropped without counting it.
                    if (requestId != requests.getPendingId()) {
                        bitmap.recycle();
                        return;
                    }
                    currentBlankFrames = ++blankFrameCount;
                    // With MAX_BLANK_FRAMES at 8, dark frames 1 through 8 schedule a retry, and
                    // the 9th dark frame ends the request with null.
                    retryAllowed = processing && currentBlankFrames <= MAX_BLANK_FRAMES;
                    // Setting this flag makes frames that arrive before the retry runs get
                    // discarded in onImageAvailable.
                    blankRetryPending = retryAllowed;
                }
                FileLogger.getInstance().logAsync(
                    "ScreenshotHelper: 检测到黑屏帧，丢弃 count=%d/%d avg=%.2f visible=%d/%d samples=%d range=%d..%d alpha=%d..%d nonOpaque=%d",
                    currentBlankFrames, MAX_BLANK_FRAMES, stats.meanLuma,
                    stats.brightSamples, stats.brightLimit, stats.sampleCount,
                    stats.minLuma, stats.maxLuma,
                    rawStats.minAlpha, rawStats.maxAlpha, rawStats.translucentSamples);
                bitmap.recycle();
                if (!retryAllowed) {
                    // 黑屏超限，抛弃当前的requestId
                    FileLogger.getInstance().logAsync(
                        "ScreenshotHelper: 连续黑屏帧过多，放弃本次截图 elapsed=%dms",
                        elapsedMillis());
                    finishRequest(requestId, null);
                } else {
                    // 黑屏未超限，延迟后重新请求新帧
                    scheduleRetry(requestId, currentBlankFrames);
                }
                return;
            }

            // A usable frame resets the dark-frame state. The request must still be active, or the
            // bitmap is recycled.
            synchronized (lock) {
                if (!isRequestActive(requestId)) {
                    bitmap.recycle();
                    return;
                }
                blankFrameCount = 0;
                blankRetryPending = false;
            }

            if (requestId != requests.getPendingId()) {
                FileLogger.getInstance().logAsync("ScreenshotHelper: processImage bitmapCallback 为 null");
                bitmap.recycle();
                return;
            }

            FileLogger.getInstance().logAsync(
                "ScreenshotHelper: bitmap ready process=%dms total=%dms avg=%.2f visible=%d/%d samples=%d range=%d..%d rawAlpha=%d..%d nonOpaque=%d forcedOpaque=%s",
                System.currentTimeMillis() - processStartMillis, elapsedMillis(),
                stats.meanLuma, stats.brightSamples, stats.brightLimit,
                stats.sampleCount, stats.minLuma, stats.maxLuma,
                rawStats.minAlpha, rawStats.maxAlpha, rawStats.translucentSamples, !isRawOpaque);
            // Delivers the bitmap. If the request was finished in the meantime, finishRequest
            // caches the bitmap as a spare instead.
            finishRequest(requestId, bitmap);
        } catch (Exception e) {
            FileLogger.getInstance().logThrowable("ScreenshotHelper: processImage 异常", e);
            finishRequest(requestId, null);
        } finally {
            // The image is closed here on every path, including the early returns above.
            try {
                image.close();
            } catch (Exception e) {
                FileLogger.getInstance().logThrowable("ScreenshotHelper: processImage image.close() 异常", e);
            }
        }
    }

    /**
     * Waits RETRY_DELAY_MS on the capture thread, then asks for a new frame for the same request
     * id.
     */
    public final void scheduleRetry(long requestId, int blankCount) {
        synchronized (lock) {
            if (!isRequestActive(requestId)) {
                return;
            }
            // Any earlier retry is removed, so only one is ever queued.
            cancelRetry();
            retryTask = new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // The task clears the field only if it is still the current one, so it
                        // never removes a newer retry.
                        if (retryTask == this) {
                            retryTask = null;
                        }
                        if (!isRequestActive(requestId)) {
                            return;
                        }
                        // The flag is cleared before a new frame is requested, so the next frame
                        // is processed instead of discarded.
                        blankRetryPending = false;
                    }
                    FileLogger.getInstance().logAsync(
                        "ScreenshotHelper: 黑屏帧后请求新帧 retry=%d elapsed=%dms",
                        blankCount,
                        elapsedMillis());
                    // Below API 33, the whole session is rebuilt to get a fresh frame, since there
                    // is no resize step.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        resizeAndRequest(requestId);
                    } else {
                        openCaptureSession(requestId);
                        scheduleTimeout(requestId);
                    }
                }
            };
            // The retry is posted to the capture handler, so it runs on the same thread as
            // onImageAvailable.
            getCaptureHandler().postDelayed(retryTask, RETRY_DELAY_MS);
        }
    }

    /**
     * Arms a single 6500 ms deadline on the main looper. It replaces any earlier timeout, so each
     * new frame request restarts the wait.
     */
    public final void scheduleTimeout(long requestId) {
        synchronized (lock) {
            if (!isRequestActive(requestId)) {
                return;
            }
            cancelTimeout();
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    // The active check stops a timeout from ending a request that already finished
                    // or was replaced.
                    if (isRequestActive(requestId)) {
                        handleFrameTimeout(requestId);
                    }
                    synchronized (lock) {
                        if (timeoutTask == this) {
                            timeoutTask = null;
                        }
                    }
                }
            };
            mainHandler.postDelayed(timeoutTask, TIMEOUT_MS);
        }
    }

    public final void handleFrameTimeout(long requestId) {
        finishRequest(requestId, null);
        FileLogger.getInstance().logAsync("ScreenshotHelper: 等待新帧超时，本次请求已结束");
    }

    /**
     * Uses the real size, which includes system bars, so the capture covers the whole screen. The
     * default display is assumed.
     */
    public final void updateDisplayMetrics() {
        WindowManager windowManager = (WindowManager) MyApplication.getAppContext()
            .getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager, the previous metrics stay in effect.
        if (windowManager == null) {
            return;
        }

        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        displayWidth = size.x;
        displayHeight = size.y;

        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        displayDpi = metrics.densityDpi;

        // Logs only when the size or density changed since the last call.
        if (displayWidth != lastWidth || displayHeight != lastHeight || displayDpi != lastDpi) {
            FileLogger.getInstance().logAsync(
                "ScreenshotHelper: displayMetrics=%dx%d dpi=%d",
                displayWidth, displayHeight, displayDpi);
            lastWidth = displayWidth;
            lastHeight = displayHeight;
            lastDpi = displayDpi;
        }
    }

    // 只释放 VirtualDisplay 和 ImageReader，保留 MediaProjection
    public void releaseDisplayOnly() {
        // The pending request is finished with null first, so its caller is not left waiting.
        cancelPendingRequest();
        FileLogger.getInstance().logAsync("ScreenshotHelper: releaseDisplayOnly");
        synchronized (lock) {
            // The projection and capture thread survive. The next takeScreenshot sets capturing
            // again and reopens the session.
            capturing = false;
            processing = false;
            resetCaptureState();
        }
        cancelRetry();
        cancelTimeout();
        releaseResources();
        // 不终止captureThread与mediaProjection
    }

    /**
     * Safe to call repeatedly, since each resource is released only if present. The listener is
     * detached before close so no frame callback reaches a closed reader.
     */
    public final synchronized void releaseResources() {
        boolean releasedImageReader = imageReader != null;
        boolean releasedVirtualDisplay = virtualDisplay != null;
        if (imageReader != null) {
            try {
                imageReader.setOnImageAvailableListener(null, null);
                imageReader.close();
            } catch (Exception e) {
                FileLogger.getInstance().logThrowable("ScreenshotHelper: imageReader.close() 异常", e);
            }
            imageReader = null;
        }
        if (virtualDisplay != null) {
            try {
                virtualDisplay.release();
            } catch (Exception e) {
                FileLogger.getInstance().logThrowable("ScreenshotHelper: virtualDisplay.release() 异常", e);
            }
            virtualDisplay = null;
        }
        if (releasedImageReader || releasedVirtualDisplay) {
            FileLogger.getInstance().logAsync(
                "ScreenshotHelper: releaseResources imageReader=%s virtualDisplay=%s",
                releasedImageReader, releasedVirtualDisplay);
        }
    }

    /**
     * Keeps at most one spare bitmap. If the slot is already filled, the incoming bitmap is
     * recycled instead.
     */
    public void cacheSpareBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        synchronized (lock) {
            if (spareBitmap == null || spareBitmap.isRecycled()) {
                spareBitmap = bitmap;
                return;
            }
        }
        bitmap.recycle();
    }

    /**
     * Only requests registered after this call use the new callback.
     */
    public void setBitmapCallback(BitmapCallback bitmapCallback) {
        this.bitmapCallback = bitmapCallback;
    }

    /**
     * Callers in this class invoke this under lock, except where no request can be running.
     */
    public final void resetCaptureState() {
        blankFrameCount = 0;
        blankRetryPending = false;
    }

    /**
     * getCaptureHandler may start a new capture thread just to remove the task.
     */
    public final void cancelRetry() {
        if (retryTask != null) {
            getCaptureHandler().removeCallbacks(retryTask);
            retryTask = null;
        }
    }

    public final void cancelTimeout() {
        if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    /**
     * Finishes whatever id is pending. A finished or zero id leaves nothing to take, so no
     * callback runs.
     */
    public void cancelPendingRequest() {
        finishRequest(requests.getPendingId(), null);
    }

    /**
     * The single exit point for a request. Only the caller that obtains the callback from requests
     * clears state and delivers the bitmap; later calls for the same id find nothing. The callback
     * runs after lock is released.
     */
    public final void finishRequest(long requestId, Bitmap bitmap) {
        Consumer<Bitmap> callback;
        synchronized (lock) {
            callback = requests.take(requestId);
            if (callback != null) {
                cancelRetry();
                cancelTimeout();
                processing = false;
                resetCaptureState();
            }
        }
        if (callback == null) {
            // 请求已结束，bitmap 留作复用
            if (bitmap != null) {
                cacheSpareBitmap(bitmap);
            }
            return;
        }
        callback.accept(bitmap);
    }

    /**
     * Requires an active request, a projection and a reader. Otherwise it ends the request with
     * null.
     */
    public final void createVirtualDisplay(long requestId) {
        if (!isRequestActive(requestId)) {
            return;
        }
        if (mediaProjection == null || imageReader == null) {
            FileLogger.getInstance().logAsync(
                "ScreenshotHelper: createVirtualDisplay 跳过，mediaProjection 或 imageReader 为 null");
            finishRequest(requestId, null);
            return;
        }

        // The display mirrors the default display into the reader's surface at the current
        // metrics, with no display callback or handler.
        try {
            // 创建VirtualDisplay，把屏幕内容输出到ImageReader
            virtualDisplay = mediaProjection.createVirtualDisplay(
                "Screenshot",
                displayWidth, displayHeight, displayDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                imageReader.getSurface(),
                null, null);
            FileLogger.getInstance().logAsync(
                "ScreenshotHelper: VirtualDisplay 创建成功, imageReader=%s",
                imageReader != null);
        } catch (Exception e) {
            FileLogger.getInstance().logThrowable("ScreenshotHelper: createVirtualDisplay 异常", e);
            finishRequest(requestId, null);
        }
    }

    /**
     * Acquires and closes images until the reader returns null, counting each one. Errors stop the
     * loop but are not passed on.
     */
    public final int drainImageReader() {
        int drained = 0;
        if (imageReader == null) {
            return drained;
        }
        try {
            while (true) {
                Image image = imageReader.acquireLatestImage();
                if (image == null) {
                    break;
                }
                try {
                    image.close();
                } catch (Exception e) {
                    FileLogger.getInstance().logThrowable("ScreenshotHelper: drain close 异常", e);
                }
                drained++;
            }
        } catch (Exception e) {
            FileLogger.getInstance().logThrowable("ScreenshotHelper: drainImageReader 异常", e);
        }
        return drained;
    }

    public final long elapsedMillis() {
        // Returns -1 when no request start time has been recorded.
        return requestStartMillis > 0 ? System.currentTimeMillis() - requestStartMillis : -1;
    }

    // 停止投影并释放全部资源，包括截图线程
    public synchronized void stopProjection() {
        // The fields are cleared first, so checks against mediaProjection fail while teardown runs
        // and onStop from this projection does nothing.
        MediaProjection oldProjection = mediaProjection;
        MediaProjection.Callback oldCallback = projectionCallback;
        mediaProjection = null;
        projectionCallback = null;
        if (oldProjection != null && oldCallback != null) {
            try {
                oldProjection.unregisterCallback(oldCallback);
            } catch (Exception e) {
                FileLogger.getInstance().logThrowable("ScreenshotHelper: unregisterCallback 异常", e);
            }
        }
        // Any pending request gets null before the state below is reset.
        cancelPendingRequest();

        FileLogger.getInstance().logAsync("ScreenshotHelper: stop 开始");
        synchronized (lock) {
            capturing = false;
            processing = false;
            resetCaptureState();
        }
        cancelRetry();
        cancelTimeout();
        releaseResources();

        if (oldProjection != null) {
            try {
                // The projection is stopped only after the display and reader that depend on it
                // are released.
                oldProjection.stop();
            } catch (Exception e) {
                FileLogger.getInstance().logThrowable("ScreenshotHelper: MediaProjection.stop() 异常", e);
            }
        }
        // Queued retries on the capture thread are dropped; getCaptureHandler starts a new thread
        // on the next use.
        stopCaptureThread();

        FileLogger.getInstance().logAsync("ScreenshotHelper: stop 完成");
    }

    /**
     * Creates the thread and handler when either is missing or the thread has died. It is guarded
     * by lock so concurrent callers create only one.
     */
    public final void ensureCaptureThread() {
        synchronized (lock) {
            if (captureThread == null || !captureThread.isAlive() || captureHandler == null) {
                captureThread = new HandlerThread("ScreenshotCapture");
                captureThread.start();
                captureHandler = new Handler(captureThread.getLooper());
            }
        }
    }

    /**
     * Always returns a handler on a live thread, creating the thread if stopCaptureThread ran
     * earlier.
     */
    public final Handler getCaptureHandler() {
        ensureCaptureThread();
        synchronized (lock) {
            return captureHandler;
        }
    }

    public final void stopCaptureThread() {
        synchronized (lock) {
            if (captureThread != null) {
                // quitSafely lets messages that are already due finish but drops delayed ones,
                // such as a pending retry.
                captureThread.quitSafely();
                captureThread = null;
                captureHandler = null;
            }
        }
    }

    public boolean hasProjection() {
        return mediaProjection != null;
    }

    // 复用bitmap部分
    public Bitmap obtainBitmap(int width, int height) {
        // The spare is reused only on an exact size match, for example 1080x2400 against
        // 1080x2400. Any other size allocates a new ARGB_8888 bitmap and leaves the spare cached.
        synchronized (lock) {
            if (spareBitmap != null && !spareBitmap.isRecycled()
                  && spareBitmap.getWidth() == width
                  && spareBitmap.getHeight() == height) {
                Bitmap bitmap = spareBitmap;
                spareBitmap = null;
                return bitmap;
            }
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
}
