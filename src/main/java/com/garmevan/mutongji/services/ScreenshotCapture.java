/*
 * Turns accessibility screenshots into software bitmaps, runs text recognition on them, and hands
 * results to the app's launch activity as a temp JPEG plus a token. prepareHandoff and
 * prepareManual write the bitmap to the cache and wrap its path and payload in a PendingOcr.
 * launchHandoff acquires a PendingOcr once, registers it in the static pending map under a random
 * UUID, and starts the launch intent carrying that token. It also schedules a discard after
 * TIMEOUT_MS. The receiver redeems the token with takePending; whichever of takePending and
 * discardPending removes the entry first decides whether the file is handed over or deleted.
 */
package com.garmevan.mutongji.services;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.garmevan.mutongji.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.bookkeeping.popup.AppTaskHelper;

import app.util.FileLogger;
import app.util.TextRecognizer;

/**
 * 无障碍截图处理，含 OCR 识别与识别结果移交。
 */
public final class ScreenshotCapture {
    /**
     * An entry that has not been taken 60 seconds after launch is discarded and its file deleted.
     */
    public static final long TIMEOUT_MS = 60_000;

    public interface OcrCallback {
        void onSuccess(Map<String, Object> payload);

        void onError(Throwable throwable);
    }

    public static final class OcrPayload {
        public final String path;
        public final HashMap<String, Object> payload;

        public OcrPayload(String path, HashMap<String, Object> payload) {
            this.path = path;
            this.payload = payload;
        }
    }

    /**
     * closed is set by tryAcquire or discard and handedOff by take; all three are synchronized,
     * and once handedOff is set, discard leaves the file for the receiver.
     */
    public static final class PendingOcr {
        public final String path;
        public final Map<String, Object> payload;
        public boolean closed;
        public boolean handedOff;

        public PendingOcr(String path, Map<String, Object> payload) {
            this.path = path;
            this.payload = payload;
        }

        /**
         * Succeeds only once; a second launch, or a launch after discard, returns false.
         */
        public synchronized boolean tryAcquire() {
            if (closed || handedOff) {
                return false;
            }
            closed = true;
            return true;
        }

        public synchronized void discard() {
            if (handedOff) {
                return;
            }
            closed = true;
            deleteFile(path);
        }

        /**
         * Succeeds once whatever closed says, and returns a copy of the payload so the receiver's
         * changes stay separate.
         */
        public synchronized OcrPayload take() {
            if (handedOff) {
                return null;
            }
            handedOff = true;
            return new OcrPayload(path, new HashMap<>(payload));
        }
    }

    /**
     * Maps tokens to entries; remove hands each entry to at most one of takePending and
     * discardPending.
     */
    public static final ConcurrentHashMap<String, PendingOcr> pending =
            new ConcurrentHashMap<>();

    public static Bitmap toBitmap(AccessibilityService.ScreenshotResult screenshot) {
        if (screenshot == null) {
            return null;
        }
        HardwareBuffer buffer = null;
        Bitmap hardware = null;
        Bitmap software = null;
        try {
            // Wraps the hardware buffer in a bitmap and copies it into an ARGB_8888 software
            // bitmap; finally recycles the hardware bitmap and closes the buffer on every path, so
            // only the copy survives, or null on failure.
            buffer = screenshot.getHardwareBuffer();
            ColorSpace colorSpace = screenshot.getColorSpace();
            if (colorSpace == null) {
                colorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
            }
            hardware = Bitmap.wrapHardwareBuffer(buffer, colorSpace);
            software = hardware == null ? null : hardware.copy(Bitmap.Config.ARGB_8888, false);
            return software;
        } catch (Throwable throwable) {
            FileLogger.getInstance()
                    .logThrowable("Accessibility screenshot bitmap copy failed", throwable);
            return null;
        } finally {
            recycleBitmap(hardware);
            if (buffer != null) {
                buffer.close();
            }
        }
    }

    public static boolean handOffPayload(
            Context context, String path, Map<String, Object> payload) {
        // Invalid input still deletes the file at path if one was given, because the caller hands
        // over ownership of it.
        if (path == null || path.isEmpty() || payload == null) {
            deleteFile(path);
            return false;
        }
        return launchHandoff(context, new PendingOcr(path, new HashMap<>(payload)));
    }

    public static PendingOcr prepareHandoff(
            Context context,
            Bitmap bitmap,
            Map<String, Object> payload) {
        String path = null;
        try {
            // A payload without a non-empty "items" list shows the no-text toast and writes no
            // file; a non-list "items" throws ClassCastException, which is caught below and shows
            // the failure toast.
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> items =
                    payload == null ? null : (List<Map<String, Object>>) payload.get("items");
            if (items == null || items.isEmpty()) {
                showToast(context, R.string.no_text_recognized, Toast.LENGTH_SHORT);
                return null;
            }
            path = writeTempJpeg(context, bitmap);
            if (path == null || path.isEmpty()) {
                showToast(context, R.string.screenshot_failed, Toast.LENGTH_SHORT);
                return null;
            }
            return new PendingOcr(path, new HashMap<>(payload));
        } catch (Throwable throwable) {
            deleteFile(path);
            FileLogger.getInstance()
                    .logThrowable("Accessibility screenshot handoff preparation failed", throwable);
            showToast(context, R.string.screenshot_failed, Toast.LENGTH_SHORT);
            return null;
        } finally {
            // The bitmap is recycled on every outcome, so callers must not use it after this call.
            recycleBitmap(bitmap);
        }
    }

    public static PendingOcr prepareManual(Context context, Bitmap bitmap) {
        try {
            String path = writeTempJpeg(context, bitmap);
            if (path == null || path.isEmpty()) {
                showToast(context, R.string.screenshot_failed, Toast.LENGTH_SHORT);
                return null;
            }
            // Manual captures skip the items check and carry an empty payload.
            return new PendingOcr(path, new HashMap<>());
        } catch (Throwable throwable) {
            FileLogger.getInstance()
                    .logThrowable("Manual screenshot preparation failed", throwable);
            showToast(context, R.string.screenshot_failed, Toast.LENGTH_SHORT);
            return null;
        } finally {
            recycleBitmap(bitmap);
        }
    }

    public static void discardPending(String handoffToken) {
        if (handoffToken == null || handoffToken.isEmpty()) {
            return;
        }
        // Removed from the map before discard, so a concurrent takePending cannot also obtain the
        // same entry.
        PendingOcr ocr = pending.remove(handoffToken);
        if (ocr != null) {
            ocr.discard();
        }
    }

    public static OcrPayload takePending(String handoffToken) {
        if (handoffToken == null || handoffToken.isEmpty()) {
            return null;
        }
        PendingOcr ocr = pending.remove(handoffToken);
        return ocr == null ? null : ocr.take();
    }

    public static void recognize(
            Context context,
            Bitmap bitmap,
            OcrCallback callback) {
        long startedAt = System.currentTimeMillis();
        TextRecognizer.recognizeBitmap(
                context,
                bitmap,
                new TextRecognizer.RecognitionCallback() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        try {
                            @SuppressWarnings("unchecked")
                            List<Map<String, Object>> items =
                                    response == null
                                            ? null
                                            : (List<Map<String, Object>>) response.get("items");
                            int lineCount = items == null ? 0 : items.size();
                            FileLogger.getInstance()
                                    .logAsync(
                                            "Accessibility screenshot OCR success lines=%d duration=%dms",
                                            lineCount,
                                            System.currentTimeMillis() - startedAt);
                            // A null response becomes an empty map, and any response is copied
                            // before it is passed on.
                            callback.onSuccess(
                                    response == null ? new HashMap<>() : new HashMap<>(response));
                        } catch (Throwable throwable) {
                            FileLogger.getInstance()
                                    .logThrowable(
                                            "Accessibility screenshot OCR result failed",
                                            throwable);
                            callback.onError(throwable);
                        }
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        FileLogger.getInstance()
                                .logThrowable("Accessibility screenshot OCR failed", exception);
                        callback.onError(exception);
                    }
                });
    }

    public static boolean launchHandoff(Context context, PendingOcr ocr) {
        // tryAcquire makes each PendingOcr launchable only once; a refused entry is returned
        // untouched.
        if (ocr == null || !ocr.tryAcquire()) {
            return false;
        }
        String token = null;
        try {
            Intent intent =
                    context.getPackageManager()
                            .getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) {
                ocr.discard();
                showToast(context, R.string.app_launch_unavailable, Toast.LENGTH_SHORT);
                return false;
            }
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("action", "onTextRecognized");
            // Registered only after the intent is built; once token is set, a failure cleans up
            // through discardPending so the map entry is removed too.
            token = register(ocr);
            intent.putExtra("ocrHandoffToken", token);
            AppTaskHelper.launchAndBringToFront(context, intent);
            final String handoffToken = token;
            // After a successful takePending the entry is gone, so this timed discard finds
            // nothing and does nothing.
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> discardPending(handoffToken), TIMEOUT_MS);
            return true;
        } catch (Throwable throwable) {
            if (token != null) {
                discardPending(token);
            } else {
                ocr.discard();
            }
            FileLogger.getInstance()
                    .logThrowable("Accessibility screenshot handoff failed", throwable);
            showToast(context, R.string.screenshot_failed, Toast.LENGTH_SHORT);
            return false;
        }
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static String register(PendingOcr ocr) {
        String token;
        // Draws new UUIDs until one is not already a key, and putIfAbsent claims it atomically.
        do {
            token = UUID.randomUUID().toString();
        } while (pending.putIfAbsent(token, ocr) != null);
        return token;
    }

    public static String writeTempJpeg(Context context, Bitmap bitmap) {
        File directory = new File(context.getCacheDir(), "ocr_temp");
        if (!directory.exists() && !directory.mkdirs()) {
            return null;
        }
        // Named by the current millisecond; two writes in the same millisecond share a path and
        // the second overwrites the first.
        File file =
                new File(directory, "accessibility_ocr_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 92; if compress reports failure, the partial file is deleted and
            // null returned.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)) {
                deleteFile(file.getAbsolutePath());
                return null;
            }
            out.flush();
            return file.getAbsolutePath();
        } catch (Exception exception) {
            FileLogger.getInstance()
                    .logThrowable("Accessibility screenshot cache write failed", exception);
            deleteFile(file.getAbsolutePath());
            return null;
        }
    }

    public static void showToast(Context context, int messageId, int duration) {
        // Posted to the main looper so callers on any thread can show a toast.
        new Handler(Looper.getMainLooper())
                .post(
                        () ->
                                Toast.makeText(
                                                context,
                                                messageId,
                                                duration)
                                        .show());
    }

    public static void deleteFile(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            new File(path).delete();
        } catch (Throwable ignored) {
            // Cleanup is best-effort.
        }
    }
}
