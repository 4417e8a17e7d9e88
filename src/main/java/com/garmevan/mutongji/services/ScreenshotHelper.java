/*
 * Captures one screenshot at a time through a MediaProjection. The default display is mirrored
 * into a VirtualDisplay whose surface is an ImageReader, and each accepted frame goes to a
 * BitmapCallback as an ARGB_8888 Bitmap. initProjection must run first. takeScreenshot then sets
 * processing, builds the reader and display if either is missing, and on API 33+ resizes the
 * display to force a fresh frame, arming a timeout in every case. onImageAvailable drops frames
 * while not processing; otherwise it converts the newest one, rejects a dark frame with one retry,
 * and clears processing. The flags and the single reusable bitmap are guarded by lock, while
 * reader callbacks, timeouts and retries run on the main-looper handler.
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
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.garmevan.mutongji.MyApplication;

import app.util.FileLogger;

import java.nio.ByteBuffer;

public class ScreenshotHelper implements ImageReader.OnImageAvailableListener {

    /**
     * Passed as the ImageReader's maxImages, so at most two frames can be held unclosed at once;
     * this is why every path that acquires an Image closes it.
     */
    public static final int MAX_IMAGES = 2;
    /**
     * Delay used by scheduleTimeout; if no usable frame arrives within it, handleFrameTimeout ends
     * the attempt and drops the reader.
     */
    public static final long FRAME_TIMEOUT_MS = 4000L;

    /**
     * Reader callbacks, the timeout runnable and the black-frame retry are all posted here, so
     * they run one after another on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Object lock = new Object();

    public MediaProjection projection;
    public final MediaProjectionManager projectionManager;

    public ImageReader imageReader;
    public VirtualDisplay virtualDisplay;

    public BitmapCallback callback;

    /**
     * One-slot pool: callers hand bitmaps back through cacheBitmap and obtainBitmap reuses one
     * only when its size matches.
     */
    public Bitmap cachedBitmap;

    /**
     * Set by initProjection and takeScreenshot, cleared by stop and releaseDisplayOnly.
     */
    public volatile boolean capturing = false;
    /**
     * True from takeScreenshot until a frame is delivered, rejected twice, fails or times out;
     * onImageAvailable also uses it to decide whether to keep or discard arriving frames.
     */
    public volatile boolean processing = false;
    // 本次截图是否已因黑屏帧重试过一次
    public volatile boolean blackFrameRetried = false;

    public int screenWidth;
    public int screenHeight;
    public int screenDpi;

    public Runnable timeoutRunnable;

    public ScreenshotHelper() {
        projectionManager = (MediaProjectionManager) MyApplication.getAppContext()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        refreshDisplayMetrics();
    }

    /**
     * The cached bitmap is taken only if it is live and exactly width by height, and the slot is
     * cleared so it is never handed out twice. Example: cache holds 1080x2400, request is
     * 2400x1080 after rotation, so a new bitmap is allocated and the cached one stays.
     */
    public Bitmap obtainBitmap(int width, int height) {
        synchronized (lock) {
            if (cachedBitmap != null && !cachedBitmap.isRecycled()
                    && cachedBitmap.getWidth() == width && cachedBitmap.getHeight() == height) {
                Bitmap bmp = cachedBitmap;
                cachedBitmap = null;
                return bmp;
            }
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public final void cancelTimeout() {
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    /**
     * An existing display is reused by pointing it at the new reader surface and resizing it to
     * the current metrics. Failures are only logged, so virtualDisplay can remain null, which
     * triggerNewFrame later treats as needing a rebuild.
     */
    public final void createVirtualDisplay() {
        if (projection != null && imageReader != null) {
            try {
                if (virtualDisplay != null) {
                    virtualDisplay.setSurface(imageReader.getSurface());
                    virtualDisplay.resize(screenWidth, screenHeight, screenDpi);
                    FileLogger.getInstance().logAsync("ScreenshotHelper: VirtualDisplay 复用");
                    return;
                }
                virtualDisplay = projection.createVirtualDisplay("Screenshot",
                        screenWidth, screenHeight, screenDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(), null, null);
                FileLogger.getInstance().logAsync("ScreenshotHelper: VirtualDisplay 创建成功");
            } catch (Exception e) {
                FileLogger.getInstance().logException("ScreenshotHelper: createVirtualDisplay 异常", e);
            }
        } else {
            FileLogger.getInstance().logAsync("ScreenshotHelper: createVirtualDisplay 跳过，mediaProjection 或 imageReader 为 null");
        }
    }

    /**
     * Closes every queued frame so that a frame rendered before the coming resize is not taken as
     * the screenshot; failures are logged and never thrown.
     */
    public final void drainImageReader() {
        if (imageReader == null) return;
        try {
            int drained = 0;
            Image old;
            while ((old = imageReader.acquireLatestImage()) != null) {
                try { old.close(); } catch (Exception e) { FileLogger.getInstance().logException("ScreenshotHelper: drain close 异常", e); }
                drained++;
            }
            if (drained > 0) {
                FileLogger.getInstance().logAsync("ScreenshotHelper: 已丢弃 %d 帧旧图像", drained);
            }
        } catch (Exception e) {
            FileLogger.getInstance().logException("ScreenshotHelper: drainImageReader 异常", e);
        }
    }

    /**
     * stop runs first, so any earlier projection and session are torn down before the new token is
     * used. Only the projection is created here; the reader and display are built by
     * takeScreenshot.
     */
    public void initProjection(int resultCode, Intent data) {
        FileLogger.getInstance().logAsync("ScreenshotHelper: init 开始, SDK=%d", Build.VERSION.SDK_INT);
        stop();
        refreshDisplayMetrics();

        projection = projectionManager.getMediaProjection(resultCode, data);
        if (projection == null) {
            FileLogger.getInstance().logAsync("ScreenshotHelper: MediaProjection 创建失败");
            return;
        }

        // Captured so that a late onStop from a replaced projection cannot tear down the one that
        // superseded it.
        final MediaProjection current = projection;
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() {
                super.onStop();
                FileLogger.getInstance().logAsync("ScreenshotHelper: MediaProjection 被停止");
                // When the system ends the current projection, all capture state is cleared and
                // takeScreenshot does nothing until initProjection runs again.
                if (projection != current) return;
                stop();
            }
        }, null);

        capturing = true;
        FileLogger.getInstance().logAsync("ScreenshotHelper: init 成功，按需创建 VirtualDisplay（避免空闲时持续产帧）");
    }

    public final void createCaptureSession() {
        FileLogger.getInstance().logAsync("ScreenshotHelper: initializeCaptureSession 开始, %dx%d", screenWidth, screenHeight);
        try {
            // Any previous reader is closed, and the display released or detached, before the
            // session is built from the current metrics.
            detachDisplay();

            // Sized to the current screen metrics, with 4-byte RGBA pixels that
            // copyPixelsFromBuffer loads straight into ARGB_8888 bitmaps. The listener runs on
            // handler, so frames are handled on the main thread.
            imageReader = ImageReader.newInstance(screenWidth, screenHeight,
                    PixelFormat.RGBA_8888, MAX_IMAGES);
            imageReader.setOnImageAvailableListener(this, handler);
            createVirtualDisplay();
        } catch (Exception e) {
            FileLogger.getInstance().logException("ScreenshotHelper: initializeCaptureSession 异常", e);
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = null;
        try {
            if (!processing) {
                // 未在截图时直接丢弃所有到达的帧
                while ((image = reader.acquireLatestImage()) != null) {
                    image.close();
                }
                return;
            }

            FileLogger.getInstance().logAsync("ScreenshotHelper: onImageAvailable 触发");
            // Only the newest frame is taken; a null result leaves processing set, so the next
            // frame or the timeout settles the attempt.
            image = reader.acquireLatestImage();
            if (image == null) {
                FileLogger.getInstance().logAsync("ScreenshotHelper: onImageAvailable acquireLatestImage 为 null，等待下一帧");
                return;
            }
            // Cancelled before conversion, so the timeout cannot tear down the reader while this
            // frame is being handled; a black-frame retry arms a new timeout only on API 33+,
            // through triggerNewFrame.
            cancelTimeout();
            processImage(image);
        } catch (Exception e) {
            FileLogger.getInstance().logException("ScreenshotHelper: onImageAvailable 异常", e);
            if (image != null) {
                try { image.close(); } catch (Exception ce) { FileLogger.getInstance().logException("ScreenshotHelper: onImageAvailable image.close() 异常", ce); }
            }
            cancelTimeout();
            clearProcessing();
        }
    }

    public final void processImage(Image image) {
        if (image == null) {
            FileLogger.getInstance().logAsync("ScreenshotHelper: processImage image 为 null");
            return;
        }
        FileLogger.getInstance().logAsync("ScreenshotHelper: processImage 开始, %dx%d", image.getWidth(), image.getHeight());

        try {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            int width = image.getWidth();
            int height = image.getHeight();
            // Pixels per buffer row, including padding. Example: width 1080, pixelStride 4,
            // rowStride 4352 gives 1088, so each row carries 8 padding pixels; it is decoded 1088
            // wide and drawn at 0,0 onto a 1080-wide bitmap, which crops the padding.
            int rowPixels = rowStride / pixelStride;

            Bitmap bitmap;
            if (rowPixels == width) {
                bitmap = obtainBitmap(width, height);
                bitmap.copyPixelsFromBuffer(buffer);
            } else {
                // 行尾带填充时先按整行宽度解码，再绘制到实际尺寸
                Bitmap raw = Bitmap.createBitmap(rowPixels, height, Bitmap.Config.ARGB_8888);
                raw.copyPixelsFromBuffer(buffer);
                bitmap = obtainBitmap(width, height);
                new Canvas(bitmap).drawBitmap(raw, 0f, 0f, null);
                raw.recycle();
            }

            // On the first dark frame, processing stays true and a retry is posted: on API 33+ a
            // resize forces a new frame, while older versions rebuild the session. A second dark
            // frame ends the attempt without calling the callback.
            if (isBlackFrame(bitmap)) {
                FileLogger.getInstance().logAsync("ScreenshotHelper: 检测到黑屏帧，丢弃");
                bitmap.recycle();
                synchronized (lock) {
                    if (!blackFrameRetried) {
                        blackFrameRetried = true;
                        // 重试一次：保持 processing，等待下一帧
                        handler.post(() -> {
                            if (Build.VERSION.SDK_INT >= 33) {
                                triggerNewFrame();
                            } else {
                                createCaptureSession();
                            }
                        });
                        return;
                    }
                }
                FileLogger.getInstance().logAsync("ScreenshotHelper: 重试后仍黑屏，放弃本次截图");
                clearProcessing();
                return;
            }

            // The callback takes ownership of the bitmap and may return it through cacheBitmap;
            // with no callback it is recycled here.
            if (callback != null) {
                FileLogger.getInstance().logAsync("ScreenshotHelper: processImage 调用回调");
                callback.onBitmapCaptured(bitmap);
            } else {
                FileLogger.getInstance().logAsync("ScreenshotHelper: processImage bitmapCallback 为 null");
                bitmap.recycle();
            }
            clearProcessing();

        } catch (Exception e) {
            FileLogger.getInstance().logException("ScreenshotHelper: processImage 异常", e);
            clearProcessing();
        } finally {
            // Runs on every path, including the retry return, so the reader buffer is always freed
            // for the next frame.
            try { image.close(); } catch (Exception ce) { FileLogger.getInstance().logException("ScreenshotHelper: processImage image.close() 异常", ce); }
        }
    }

    /**
     * 按步长采样像素，平均亮度低于 20 时视为黑屏帧。
     */
    public final boolean isBlackFrame(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return true;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) return true;

        // Example: for 1080x2400, step is 1080/16 = 67, giving 17 columns (x up to 1072) and 36
        // rows (y up to 2345), so 612 samples. Each sample adds the red, green and blue values and
        // ignores alpha, and the sum is divided by 612*3. For small bitmaps the step never drops
        // below 4.
        int step = Math.max(4, Math.min(width, height) / 16);
        int sampleCount = 0;
        int brightnessSum = 0;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                int color = bitmap.getPixel(x, y);
                brightnessSum += ((color >> 16) & 0xFF) + ((color >> 8) & 0xFF) + (color & 0xFF);
                sampleCount++;
            }
        }
        if (sampleCount == 0) return true;
        return (double) brightnessSum / (sampleCount * 3) < 20.0;
    }

    /**
     * Acts only if processing is still set, so a frame that completed just before the timer fired
     * is left alone. capturing stays true, so the next takeScreenshot proceeds.
     */
    public final void handleFrameTimeout() {
        synchronized (lock) {
            if (!processing) return;
            processing = false;
            blackFrameRetried = false;
        }
        cancelTimeout();
        // The reader is dropped so the next takeScreenshot builds a fresh session.
        detachDisplay();
        FileLogger.getInstance().logAsync("ScreenshotHelper: 等待新帧超时，已释放资源");
    }

    /**
     * Uses the real size, including system bars, and runs before each capture so that a rotation
     * changes the reader size. If the window service is unavailable, the previous values are kept.
     */
    public final void refreshDisplayMetrics() {
        WindowManager wm = (WindowManager) MyApplication.getAppContext()
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return;
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        screenDpi = metrics.densityDpi;
        FileLogger.getInstance().logAsync("ScreenshotHelper: refreshDisplayMetrics %dx%d, dpi=%d", screenWidth, screenHeight, screenDpi);
    }

    /**
     * Like stop, but the projection is kept, so a later takeScreenshot can re-enable capturing and
     * rebuild the session without a new permission result.
     */
    public void releaseDisplayOnly() {
        FileLogger.getInstance().logAsync("ScreenshotHelper: releaseDisplayOnly");
        synchronized (lock) {
            capturing = false;
            processing = false;
            blackFrameRetried = false;
        }
        cancelTimeout();
        detachDisplay();
    }

    /**
     * On API 34 and above a MediaProjection permits only one createVirtualDisplay call, so the
     * display is kept with its surface detached and only the reader is closed;
     * createVirtualDisplay later reattaches a new surface. Below 34, or with no display, both are
     * released.
     */
    private void detachDisplay() {
        if (Build.VERSION.SDK_INT < 34 || virtualDisplay == null) {
            releaseDisplay();
            return;
        }
        try { virtualDisplay.setSurface(null); } catch (Exception e) { FileLogger.getInstance().logException("ScreenshotHelper: virtualDisplay.setSurface() 异常", e); }
        closeReader();
    }

    private void closeReader() {
        if (imageReader != null) {
            try { imageReader.close(); } catch (Exception e) { FileLogger.getInstance().logException("ScreenshotHelper: imageReader.close() 异常", e); }
            imageReader = null;
        }
    }

    /**
     * The reader is closed before the display is released, and both fields are nulled so the next
     * capture rebuilds them.
     */
    public final void releaseDisplay() {
        closeReader();
        if (virtualDisplay != null) {
            try { virtualDisplay.release(); } catch (Exception e) { FileLogger.getInstance().logException("ScreenshotHelper: virtualDisplay.release() 异常", e); }
            virtualDisplay = null;
        }
    }

    /**
     * Only one bitmap is kept: if the slot already holds a live bitmap, the incoming one is
     * recycled, so the caller must not use it after this call.
     */
    public void cacheBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;
        synchronized (lock) {
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                bitmap.recycle();
            } else {
                cachedBitmap = bitmap;
            }
        }
    }

    public interface BitmapCallback {
        void onBitmapCaptured(Bitmap bitmap);
    }

    /**
     * Any earlier timer is cancelled first, so at most one is pending; the runnable checks
     * processing when it fires rather than when it is scheduled.
     */
    public final void scheduleTimeout() {
        cancelTimeout();
        timeoutRunnable = () -> {
            if (processing) {
                FileLogger.getInstance().logAsync("ScreenshotHelper: 等待新帧超时，自动重建会话");
                handleFrameTimeout();
            }
            timeoutRunnable = null;
        };
        handler.postDelayed(timeoutRunnable, FRAME_TIMEOUT_MS);
    }

    /**
     * Leaves blackFrameRetried unchanged; takeScreenshot resets it at the start of each attempt.
     */
    public final void clearProcessing() {
        synchronized (lock) {
            processing = false;
        }
    }

    public void stop() {
        FileLogger.getInstance().logAsync("ScreenshotHelper: stop 开始");
        synchronized (lock) {
            capturing = false;
            processing = false;
            blackFrameRetried = false;
        }
        cancelTimeout();
        releaseDisplay();
        if (projection != null) {
            try { projection.stop(); } catch (Exception e) { FileLogger.getInstance().logException("ScreenshotHelper: MediaProjection.stop() 异常", e); }
            projection = null;
        }

        FileLogger.getInstance().logAsync("ScreenshotHelper: stop 完成");
    }

    /**
     * 截屏：会话资源缺失时先重建；API 33 及以上再触发新帧。
     */
    public void takeScreenshot() {
        synchronized (lock) {
            if (projection == null) {
                FileLogger.getInstance().logAsync("ScreenshotHelper: takeScreenshot 跳过，MediaProjection 丢失");
                return;
            }
            // capturing is switched back on whenever a projection exists, so a call after
            // releaseDisplayOnly resumes capture.
            if (!capturing && projection != null) {
                capturing = true;
            }
            if (!capturing) {
                FileLogger.getInstance().logAsync("ScreenshotHelper: takeScreenshot 跳过，isCapturing=false");
                return;
            }
            // Only one capture runs at a time; a call made while one is pending is dropped, not
            // queued.
            if (processing) {
                FileLogger.getInstance().logAsync("ScreenshotHelper: takeScreenshot 跳过，isProcessing=true");
                return;
            }
            // Set under the lock before any session work, so a second call arriving during setup
            // is rejected.
            processing = true;
            blackFrameRetried = false;
        }

        refreshDisplayMetrics();
        FileLogger.getInstance().logAsync("ScreenshotHelper: takeScreenshot 开始, SDK=%d, %dx%d", Build.VERSION.SDK_INT,
                    screenWidth, screenHeight);
        if (virtualDisplay == null || imageReader == null) {
            createCaptureSession();
        }
        // Below API 33 there is no forced frame: the attempt waits for the display to produce a
        // frame on its own, or for the timeout.
        if (Build.VERSION.SDK_INT >= 33) {
            triggerNewFrame();
        } else {
            scheduleTimeout();
        }
    }

    /**
     * Stale frames are drained, then the display is resized to the current metrics so the mirror
     * emits a fresh frame. If there is no display, the session is rebuilt, and its first frame
     * serves instead. A failure clears processing so later calls are not blocked.
     */
    public final void triggerNewFrame() {
        FileLogger.getInstance().logAsync("ScreenshotHelper: triggerNewFrame 开始");
        refreshDisplayMetrics();

        if (virtualDisplay == null) {
            FileLogger.getInstance().logAsync("ScreenshotHelper: VirtualDisplay 不存在，重建会话");
            createCaptureSession();
            scheduleTimeout();
            return;
        }

        try {
            drainImageReader();

            virtualDisplay.resize(screenWidth, screenHeight, screenDpi);
            FileLogger.getInstance().logAsync("ScreenshotHelper: resize 完成，等待 onImageAvailable 新帧");
            scheduleTimeout();
        } catch (Exception e) {
            FileLogger.getInstance().logException("ScreenshotHelper: triggerNewFrame 异常", e);
            cancelTimeout();
            clearProcessing();
        }
    }

    public boolean isProjectionActive() {
        return projection != null;
    }

    /**
     * True if either capture is enabled or a projection is held, so it can be true after
     * releaseDisplayOnly.
     */
    public boolean isSessionActive() {
        return capturing || projection != null;
    }

    /**
     * Read on the main thread by processImage when each frame is delivered.
     */
    public void setBitmapCallback(BitmapCallback callback) {
        this.callback = callback;
    }
}
