package com.google.android.accessibility.selecttospeak;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.content.pm.PackageInfoCompat;

import com.garmevan.mutongji.services.ActivationManager;
import com.garmevan.mutongji.services.AutoBookkeepingAccessibilityService;
import com.garmevan.mutongji.services.BubbleController;
import com.garmevan.mutongji.services.OverlayWindow;
import com.garmevan.mutongji.services.ScreenshotCapture;
import com.garmevan.mutongji.services.SessionRegistry;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import accessibility.rule.sync.EltaRioManager;
import app.bookkeeping.popup.RecognitionPauseState;
import app.prisato.PrisaTo;
import app.ui2.ConfirmDialog;
import app.util.CaptureExecutors;
import app.util.FileLogger;
import app.util.OnceRunnable;
import app.util.TaskRunner;
import app.util.TextRecognizer;
import eltario.BillRecognitionTask;
import events.RecordingStateChangedEvent;
import rules.NodeSearch;
import rules.OcrResultParser;
import rules.RuleEngine;
import rules.ScreenSnapshot;
import rules.SnoozeHelper;
import rules.SnoozeStore;

/**
 * The accessibility service the app registers (the package name is the app's own choice). Pages that
 * AutoBookkeepingAccessibilityService lets through become snapshots (NodeSearch) that the rule engine evaluates;
 * by the result a bill popup opens (BillRecognitionTask), a wait is timed, a screenshot is read by OCR, or the
 * user confirms an OCR bill (record / snooze the rule / give up). Every event also goes to PrisaTo (rule recording).
 */
public class SelectToSpeakService extends AutoBookkeepingAccessibilityService {
    public static volatile boolean running;

    /** The confirmation sheet on screen, if any. */
    public volatile ConfirmDialog confirmDialog;

    /** The package in front, from the last window-state change. */
    public volatile String foregroundPackage;

    /** ActivationManager's host while the service is connected: the bubble's captures run through it. */
    public final CaptureHost captureHost = new CaptureHost();

    public static boolean isRunning() {
        return running;
    }

    public static RuleEngine helper() {
        return EltaRioManager.getInstance().getHelper();
    }

    @Override
    public void onServiceConnected() {
        running = true;
        super.onServiceConnected();
        BubbleController.getInstance().onAccessibilityConnected(this);
        OverlayWindow.onHostReconnected(this);
        ActivationManager.setHost(captureHost);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopped();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        stopped();
        super.onDestroy();
    }

    public final void stopped() {
        if (!running) return;
        running = false;
        PrisaTo.getInstance().onServiceDisconnected();
        ActivationManager.clearHost(captureHost);
        BubbleController.getInstance().onAccessibilityDisconnected(this);
        OverlayWindow.onHostDisconnected(this);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getPackageName() != null) {
            foregroundPackage = event.getPackageName().toString();
            BubbleController.getInstance().onForegroundPackageChanged(foregroundPackage);
        }
        super.onAccessibilityEvent(event);
        PrisaTo.getInstance().onAccessibilityEvent(this, event, currentClassName);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordingStateChanged(RecordingStateChangedEvent event) {
        if (connected) updateServiceInfo();
    }

    /**
     * A manual capture (a bubble tap through ActivationManager.start): under a manual session, an accessibility
     * screenshot is read by OCR and handed to the app by token (ScreenshotCapture); without lines the image goes
     * alone, for the app to read.
     */
    public final class CaptureHost implements ActivationManager.ActivationHost {
        /** The manual session of the capture under way. */
        public volatile SessionRegistry.Session session;

        @Override
        public boolean start(ActivationManager.TriggerMode mode) {
            SessionRegistry.Session manual = ActivationManager.schedule(SessionRegistry.MODE_MANUAL, 30_000L,
                    () -> FileLogger.getInstance().logAsync("Manual capture timed out mode=%s", mode));
            if (manual == null) return false;
            session = manual;
            // Records the app in front as the session's target (label and version).
            ActivationManager.isCurrent(manual);
            try {
                takeScreenshot(Display.DEFAULT_DISPLAY, TaskRunner.cachedPool, new TakeScreenshotCallback() {
                    @Override
                    public void onSuccess(ScreenshotResult screenshot) {
                        Bitmap bitmap = ScreenshotCapture.toBitmap(screenshot);
                        if (bitmap == null) {
                            ActivationManager.cancel(manual);
                            return;
                        }
                        ScreenshotCapture.recognize(SelectToSpeakService.this, bitmap, new ScreenshotCapture.OcrCallback() {
                            @Override
                            public void onSuccess(Map<String, Object> payload) {
                                List<?> items = (List<?>) payload.get("items");
                                handOff(manual, items == null || items.isEmpty()
                                        ? ScreenshotCapture.prepareManual(SelectToSpeakService.this, bitmap)
                                        : ScreenshotCapture.prepareHandoff(SelectToSpeakService.this, bitmap, payload));
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                handOff(manual, ScreenshotCapture.prepareManual(SelectToSpeakService.this, bitmap));
                            }
                        });
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        FileLogger.getInstance().logAsync("Manual capture screenshot failed code=%d", errorCode);
                        ActivationManager.cancel(manual);
                    }
                });
            } catch (RuntimeException e) {
                FileLogger.getInstance().logThrowable("Manual capture screenshot", e);
                ActivationManager.cancel(manual);
                return false;
            }
            return true;
        }

        /** On the main thread: the app gets the capture if the session still holds and the same app is in front. */
        public void handOff(SessionRegistry.Session manual, ScreenshotCapture.PendingOcr pending) {
            ActivationManager.mainHandler.post(() -> {
                if (pending != null && ActivationManager.isCurrent(manual)) {
                    ActivationManager.runOrDefer(manual, () -> ScreenshotCapture.launchHandoff(SelectToSpeakService.this, pending));
                } else if (pending != null) {
                    pending.discard();
                }
                ActivationManager.cancel(manual);
            });
        }

        @Override
        public ActivationManager.ActivationToken currentToken() {
            String packageName = foregroundPackage;
            if (packageName == null) return null;
            int version = -1;
            try {
                version = (int) PackageInfoCompat.getLongVersionCode(getPackageManager().getPackageInfo(packageName, 0));
            } catch (PackageManager.NameNotFoundException e) {
                // unknown version: matches any
            }
            return new ActivationManager.ActivationToken(packageName, version);
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public void halt() {
            ActivationManager.cancel(session);
        }

        @Override
        public void setActive(boolean paused) {
            BubbleController.getInstance().setPaused(paused);
        }
    }

    @Override
    public boolean isTarget(String packageName, String className, AccessibilityEvent event) {
        if (RecognitionPauseState.getInstance().isPaused()) return false;
        RuleEngine helper = helper();
        return helper.isKnownTarget(packageName, className) || helper.hasFlag(packageName, event.getEventType())
                || helper.isWatching(packageName, className);
    }

    @Override
    public void dispatchPage(String packageName, String className, AccessibilityEvent event, AccessibilityNodeInfo node) {
        final int eventType = event.getEventType();
        final String eventClass = event.getClassName() == null ? "" : event.getClassName().toString();
        final String sourceClass = node.getClassName() == null ? "" : node.getClassName().toString();
        final boolean hasSource = event.getSource() != null;
        final int windowId = event.getWindowId();
        final long eventAt = SystemClock.elapsedRealtime();
        // The sequence comes from the counter the rule reloads and flow commands use too (RuleEngine.acceptSequence).
        TaskRunner.sendNotification(sequence -> new PageTask(node, packageName, className, windowId, sequence, eventAt,
                eventType, eventClass, hasSource, sourceClass));
    }

    /** Reads the page on a capture thread, evaluates it on the rule thread. */
    public final class PageTask implements CaptureExecutors.CapturableTask {
        final AccessibilityNodeInfo node;
        final String packageName, className, eventClass, sourceClass;
        final int windowId, eventType;
        final long sequence, eventAt;
        final boolean hasSource;

        PageTask(AccessibilityNodeInfo node, String packageName, String className, int windowId, long sequence, long eventAt,
                int eventType, String eventClass, boolean hasSource, String sourceClass) {
            this.node = node;
            this.packageName = packageName;
            this.className = className;
            this.windowId = windowId;
            this.sequence = sequence;
            this.eventAt = eventAt;
            this.eventType = eventType;
            this.eventClass = eventClass;
            this.hasSource = hasSource;
            this.sourceClass = sourceClass;
        }

        public ScreenSnapshot capture() {
            AccessibilityNodeInfo root = getRootInActiveWindow();
            NodeSearch.SearchResult page = NodeSearch.searchNode(root != null ? root : node);
            return new ScreenSnapshot(packageName, className, windowId, sequence, eventAt, ScreenSnapshot.Source.ACCESSIBILITY,
                    eventType, eventClass, hasSource, sourceClass, "", page.getNodes(), page.getTexts());
        }

        @Override
        public Runnable createCaptureTask() {
            ScreenSnapshot snapshot = capture();
            return () -> handle(helper().evaluate(snapshot, this::capture));
        }

        /** Capture and evaluation in one go, for an executor that does not capture apart. */
        @Override
        public void run() {
            createCaptureTask().run();
        }

        @Override
        public Runnable createFallbackTask() {
            return () -> FileLogger.getInstance().logDebug("页面读取失败 package=%s", packageName);
        }

        @Override
        public void cleanup() {
        }

        /** Content changes of one app may replace each other in the queue; clicks and window changes may not. */
        @Override
        public String getKey() {
            return packageName;
        }

        @Override
        public boolean isEligible() {
            return eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
        }

        @Override
        public void onCancelled() {
        }
    }

    /** Runs a rule-engine command on the rule thread under a new sequence. */
    public static void command(TaskRunner.TimedTaskFactory command) {
        TaskRunner.sendNotification(command);
    }

    public void handle(RuleEngine.Evaluation evaluation) {
        RuleEngine.Result r = evaluation.result;
        ScreenSnapshot snapshot = evaluation.snapshot;
        switch (r.getKind()) {
            case COMPLETE_FIELDS:
            case COMPLETE_OCR:
                // A field rule's result names no package (RuleEngine.Result.completeFields): the page's is used.
                TaskRunner.executeFixed(new BillRecognitionTask(r.getFields(), r.getFieldValues(), Collections.emptyList(),
                        snapshot.getPackageName(), r.getActivityName(), snapshot.getDuration()));
                break;
            case FLOW_PROGRESS:
                if (r.hasWaitType() && "timeout".equals(r.getWaitType())) {
                    long delay = Math.max(0L, r.getDueAt() - SystemClock.elapsedRealtime());
                    TaskRunner.scheduleDelayed(() -> command(sequence -> new OnceRunnable(() -> handle(new RuleEngine.Evaluation(snapshot,
                            helper().resumeWait(r.getPackageName(), r.getWaitGeneration(), sequence, SystemClock.elapsedRealtime()))))), delay);
                }
                break;
            case REQUEST_OCR:
                requestOcr(r, snapshot, 0);
                break;
            case REQUEST_CONFIRMATION:
                TaskRunner.postToMain(() -> confirm(r, snapshot));
                break;
            default:
                FileLogger.getInstance().logDebug("规则结果 kind=%s message=%s", r.getKind(), r.getMessage());
        }
    }

    /** An OCR step: a screenshot after the rule's delay, read by OCR, fed back to the waiting flow. */
    public void requestOcr(RuleEngine.Result request, ScreenSnapshot page, int attempt) {
        if (new SnoozeStore(this).isSnoozed(request.getPackageName(), System.currentTimeMillis())) {
            command(sequence -> new OnceRunnable(() -> helper().cancelFlow(request.getPackageName(), request.getFlowGeneration(), sequence)));
            return;
        }
        List<Long> delays = request.getRetryDelays();
        long delay = delays.isEmpty() ? 0L : delays.get(Math.min(attempt, delays.size() - 1));
        TaskRunner.scheduleDelayed(() -> readScreen(new TextRecognizer.RecognitionCallback() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                onOcrResult(request, page, attempt, result);
            }

            @Override
            public void onFailure(Exception error) {
                retryOcr(request, page, attempt);
            }
        }), delay);
    }

    /** The screen's text: an accessibility screenshot read by OCR ({"w","h","items":[{"t","b"}]}). */
    public void readScreen(TextRecognizer.RecognitionCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            callback.onFailure(new UnsupportedOperationException("accessibility screenshots need Android 11"));
            return;
        }
        takeScreenshot(Display.DEFAULT_DISPLAY, TaskRunner.cachedPool, new TakeScreenshotCallback() {
            @Override
            public void onSuccess(ScreenshotResult screenshot) {
                Bitmap bitmap = ScreenshotCapture.toBitmap(screenshot);
                if (bitmap == null) {
                    callback.onFailure(new IllegalStateException("no screenshot bitmap"));
                    return;
                }
                TextRecognizer.recognizeBitmap(SelectToSpeakService.this, bitmap, callback);
            }

            @Override
            public void onFailure(int errorCode) {
                callback.onFailure(new IllegalStateException("screenshot failed: " + errorCode));
            }
        });
    }

    public void retryOcr(RuleEngine.Result request, ScreenSnapshot page, int attempt) {
        if (attempt + 1 < request.getOcrRetries()) {
            requestOcr(request, page, attempt + 1);
        } else {
            FileLogger.getInstance().logDebug("OCR 未完成 rule=%s", request.getActivityName());
        }
    }

    /** OCR lines ({"w","h","items":[{"t","b"}]}) of the screen a flow waits for. */
    public void onOcrResult(RuleEngine.Result request, ScreenSnapshot page, int attempt, Map<String, Object> ocr) {
        command(sequence -> new OnceRunnable(() -> {
            ScreenSnapshot snapshot = OcrResultParser.buildOcrResult(request.getRequestKey(), currentClassName, page.getWindowId(),
                    sequence, SystemClock.elapsedRealtime(), ocr);
            RuleEngine.Result result = helper().evaluateFlow(snapshot, request.getPackageName(), request.getFlowGeneration());
            if (!result.isSuccess() && attempt + 1 < request.getOcrRetries()) {
                requestOcr(request, page, attempt + 1);
                return;
            }
            handle(new RuleEngine.Evaluation(snapshot, result));
        }));
    }

    /** Asks whether to record the bill an OCR flow found: record, snooze this rule for its minutes, or (dismissed) give up. */
    public void confirm(RuleEngine.Result r, ScreenSnapshot snapshot) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        AtomicBoolean decided = new AtomicBoolean();
        dialog.setOnConfirmCallback(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onOk() {
                if (decided.compareAndSet(false, true)) decide(r, snapshot, SnoozeHelper.FlowAction.RECOGNIZE);
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                if (decided.compareAndSet(false, true)) decide(r, snapshot, SnoozeHelper.FlowAction.SNOOZE);
                dialog.dismiss();
            }

            @Override
            public void onDismiss() {
                if (decided.compareAndSet(false, true)) decide(r, snapshot, SnoozeHelper.FlowAction.GIVE_UP);
                if (confirmDialog == dialog) confirmDialog = null;
            }
        });
        confirmDialog = dialog;
        String amount = r.getFields().get("amount");
        dialog.setContent("「" + r.getActivityName() + "」识别到账单 " + (amount == null ? "" : amount) + "，是否记账？",
                "记账", "暂停" + r.getConfirmTimeout() + "分钟");
    }

    public void decide(RuleEngine.Result r, ScreenSnapshot snapshot, SnoozeHelper.FlowAction action) {
        String ruleId = r.getPackageName();
        long snoozeMs = SnoozeHelper.snoozeDelay(action, r.getConfirmTimeout() * 60_000L);
        command(sequence -> new OnceRunnable(() -> {
            if (action == SnoozeHelper.FlowAction.RECOGNIZE) {
                if (helper().confirmPending(ruleId, r.getFlowGeneration(), sequence)) {
                    TaskRunner.executeFixed(new BillRecognitionTask(r.getFields(), r.getFieldValues(), Collections.emptyList(),
                            r.getRequestKey(), r.getActivityName(), snapshot.getDuration()));
                }
                return;
            }
            if (snoozeMs > 0) {
                new SnoozeStore(this).saveSnooze(ruleId, r.getActivityName(), r.getRequestKey(), System.currentTimeMillis() + snoozeMs);
            }
            helper().cancelFlow(ruleId, r.getFlowGeneration(), sequence);
        }));
    }
}
