package app.prisato;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.TextRecognizer;

/**
 * Receives one recording OCR screenshot, runs text recognition on it and hands the result to
 * PrisaTo.recordOcrResult. finish (lease release and pendingOcr) runs once on every path.
 */
public final class OcrScreenshotCallback implements AccessibilityService.TakeScreenshotCallback {
    private final PrisaTo owner;
    private final AtomicBoolean finished;
    private final long traceId;
    private final CaptureSession.SnapshotHandle handle;
    private final Runnable finish;
    private final Context context;
    private final String packageName;
    private final String pageClass;
    private final int eventType;
    private final String trigger;
    private final long eventElapsedMillis;
    private final long delayMillis;

    public OcrScreenshotCallback(PrisaTo owner, AtomicBoolean finished, long traceId,
                                 CaptureSession.SnapshotHandle handle, Runnable finish, Context context,
                                 String packageName, String pageClass, int eventType, String trigger,
                                 long eventElapsedMillis, long delayMillis) {
        this.owner = owner;
        this.finished = finished;
        this.traceId = traceId;
        this.handle = handle;
        this.finish = finish;
        this.context = context;
        this.packageName = packageName;
        this.pageClass = pageClass;
        this.eventType = eventType;
        this.trigger = trigger;
        this.eventElapsedMillis = eventElapsedMillis;
        this.delayMillis = delayMillis;
    }

    @Override
    public void onSuccess(AccessibilityService.ScreenshotResult result) {
        // The lease timed out meanwhile: the attempt is already over, only the buffer is freed.
        if (finished.get()) {
            if (result.getHardwareBuffer() != null) {
                result.getHardwareBuffer().close();
            }
            return;
        }
        Bitmap bitmap = PrisaTo.decodeScreenshot(result);
        if (bitmap == null) {
            PrisaTo.logQuietly("规则录制 OCR 尝试 trace=%d sequence=%d state=failed reason=decode_failed",
                    traceId, handle.getSequence());
            handle.drop();
            finish.run();
            return;
        }
        TextRecognizer.recognizeBitmap(context, bitmap, new TextRecognizer.RecognitionCallback() {
            @Override
            public void onSuccess(Map<String, Object> ocr) {
                try {
                    owner.recordOcrResult(context, packageName, pageClass, eventType, trigger, traceId,
                            eventElapsedMillis, delayMillis, handle, ocr);
                } finally {
                    PrisaTo.recycleBitmap(bitmap);
                    finish.run();
                }
            }

            @Override
            public void onFailure(Exception error) {
                PrisaTo.logQuietly("规则录制 OCR 尝试 trace=%d sequence=%d state=failed reason=ocr_error type=%s",
                        traceId, handle.getSequence(), error.getClass().getSimpleName());
                handle.drop();
                PrisaTo.recycleBitmap(bitmap);
                finish.run();
            }
        });
    }

    @Override
    public void onFailure(int errorCode) {
        PrisaTo.logQuietly("规则录制 OCR 尝试 trace=%d sequence=%d state=failed reason=screenshot_error code=%d",
                traceId, handle.getSequence(), errorCode);
        handle.drop();
        finish.run();
    }
}
