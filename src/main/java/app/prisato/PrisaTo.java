/*
 * Records redacted accessibility snapshots of chosen packages during one session at a time, then
 * exports them as a single gzip JSON report. onAccessibilityEvent runs on the caller's thread
 * under this object's monitor: it drops events from packages not being recorded, takes a small
 * unredacted traversal as evidence, keeps the window root and event source nodes, and queues a
 * PendingCapture in captureQueue. The single collector thread runs drainQueue and buildSnapshot,
 * which do the full redacted traversal and build the snapshot JSON. The single writer thread runs
 * persistCapture, which writes one JSON file per snapshot into the no-backup directory. Clicks and
 * some content changes also schedule delayed screenshot OCR attempts on the main handler. Session
 * fields are guarded by the monitor, counters are atomics, and stop, delete and export wait for
 * the OCR count and both executors to go idle before touching files.
 */
package app.prisato;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import events.RecordingStateChangedEvent;
import app.util.FileLogger;
import com.garmevan.mutongji.services.ActivationManager;
import com.garmevan.mutongji.services.SessionRegistry;

/**
 * Privacy-preserving accessibility rule recording controller.
 */
public final class PrisaTo {
    /**
     * Written as schema_version into every node snapshot, every OCR snapshot and the export
     * payload.
     */
    public static final int    SCHEMA_VERSION            = 1;
    
    /**
     * Works as a minimum rather than a default: startSession raises any positive duration below it
     * to this value, and a zero or negative duration means the session has no expiry.
     */
    public static final long   DEFAULT_DURATION_MILLIS   = 30_000L;
    /**
     * Bounds recentEvents, which holds only click records; when it is full, onAccessibilityEvent
     * removes the oldest record before adding a new one.
     */
    public static final int    MAX_EVENT_HISTORY         = 2_000;
    /**
     * A click is attached to a snapshot as its transition_event when the two elapsed-realtime
     * stamps differ by at most this much in either direction.
     */
    public static final long   TRANSITION_WINDOW_MILLIS  = 1_500L;
    /**
     * Upper bound for awaitOcrIdle; when pendingOcr is still above zero after this long, stop and
     * export fail with an IllegalStateException.
     */
    public static final long   OCR_WAIT_MILLIS           = 30_000L;
    /**
     * Minimum gap between two OCR scheduling decisions. It is measured from lastOcrScheduledAt, so
     * a decision whose attempts are later refused still starts a new gap.
     */
    public static final long   OCR_DECISION_INTERVAL     = 2_000L;
    /**
     * Each entry is one screenshot attempt with its own snapshot handle, posted this many
     * milliseconds after the decision; two entries give two attempts per decision.
     */
    public static final long[] OCR_RETRY_DELAYS          = {450L, 1_100L};
    /**
     * Time budget for a full traversal. The window root and the event source traversals in
     * buildSnapshot share one start time, so they share this budget.
     */
    public static final long   FAST_TRAVERSAL_MILLIS     = 350L;
    public static final int    MAX_NODES                 = 2_000;
    public static final int    MAX_DEPTH                 = 100;
    /**
     * Only applies to text that is not redacted. The full traversal redacts, so in practice this
     * cut applies to the immediate evidence traversal.
     */
    public static final int    MAX_TEXT_LENGTH           = 400;
    /**
     * The immediate evidence traversal runs on the event thread while the monitor is held. Its
     * limits of 16 nodes, depth 2 and 5 ms keep each event's synchronous work small.
     */
    public static final int    MAX_IMMEDIATE_NODES       = 16;
    public static final int    IMMEDIATE_DEPTH           = 2;
    public static final long   IMMEDIATE_TIME_LIMIT      = 5L;
    /**
     * Exports go under the cache directory with this name. Snapshots go under SNAPSHOT_DIR_PATH
     * inside the no-backup files directory.
     */
    public static final String ROOT_DIR_NAME             = "accessibility_rule_lab";
    public static final String SNAPSHOT_DIR_PATH         = ROOT_DIR_NAME + "/snapshots";
    /**
     * Created eagerly when the class loads. getInstance always returns this object, and all
     * recording state lives in it.
     */
    public static final PrisaTo INSTANCE            = new PrisaTo();
    public static final int    ZERO_INT                  = 0;
    public static final long   ZERO_MILLIS               = 0L;
    
    public static PrisaTo getInstance() {
        return INSTANCE;
    }
    
    /**
     * Runs the session expiry timer and the delayed OCR attempts, so those steps always run on the
     * main thread.
     */
    public final Handler                mainHandler          = new Handler(Looper.getMainLooper());
    /**
     * A single daemon thread, so captures are traversed one at a time in queue order. It is also
     * the executor passed to takeScreenshot, so screenshot callbacks queue behind pending drain
     * work.
     */
    public final ExecutorService        collectorExecutor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "accessibility-rule-collector");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A single daemon thread, so snapshot files are written, and each is compared with the one
     * before it, in submission order.
     */
    public final ExecutorService        writerExecutor    = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "accessibility-rule-writer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Counts captures accepted into the collector queue that have not finished yet. It goes up in
     * enqueueCapture, down when a capture is replaced or rejected, and down at the end of
     * runCapture.
     */
    public final AtomicInteger          pendingCollections   = new AtomicInteger(0);
    /**
     * Holds 0 or 1. It is 1 while some capture holds the claim that lets it keep its window root
     * and source nodes for the full traversal.
     */
    public final AtomicInteger          immediateCaptureCount = new AtomicInteger(0);
    /**
     * Counts OCR attempts that are scheduled but not finished. awaitOcrIdle waits on ocrLock until
     * onOcrDone brings the count to zero.
     */
    public final AtomicInteger          pendingOcr           = new AtomicInteger(0);
    public final Object                 ocrLock              = new Object();
    public final KeyedQueue<PendingCapture> captureQueue    = new KeyedQueue<>();
    /**
     * Read and changed only while holding this object's monitor: appended in onAccessibilityEvent,
     * cleared in startSession, read in exportSession.
     */
    public final ArrayDeque<EventRecord> recentEvents     = new ArrayDeque<>();
    /**
     * True while a drainQueue task has been submitted and has not yet found the queue empty. It is
     * read and written only under the monitor, so at most one drain task is queued at a time.
     */
    public       boolean                draining            = false;
    /**
     * serializeNulls keeps fields such as a null legacy_text_index in the output, and
     * disableHtmlEscaping writes characters such as < and > as they are, for example in
     * <PASSWORD>.
     */
    public final Gson                   gson                 = new GsonBuilder()
            .serializeNulls()
            .disableHtmlEscaping()
            .create();
    
    /**
     * Volatile so isRecording and buildStatus can read the current session without taking the
     * monitor. A new session replaces it only in startSession.
     */
    public volatile CaptureSession    session;
    /**
     * Replaced as a whole set at each start and never changed in place. Its iteration order
     * decides which package getFirstTargetPackage and the status targetPackage field report.
     */
    public          Set<String>       targetPackages   = Collections.emptySet();
    public          String            currentPackage   = "";
    public          String            currentActivity  = "";
    /**
     * Wall-clock expiry time, only reported in the status map. The deadline checks use
     * deadlineElapsedMillis, so changes to the system clock cannot move the deadline; 0 in both
     * fields means no expiry.
     */
    public          long              expiresAtMillis  = ZERO_MILLIS;
    public          long              deadlineElapsedMillis = ZERO_MILLIS;
    public          long              sessionCounter   = 0L;
    public          long              eventSequence    = 0L;
    /**
     * Long.MIN_VALUE means no OCR has been scheduled in this session, so the first decision is
     * never held back by OCR_DECISION_INTERVAL.
     */
    public          long              lastOcrScheduledAt = Long.MIN_VALUE;
    /**
     * Volatile because putTransitionEvent reads it on the collector thread and from
     * recordOcrResult, while the event thread replaces it.
     */
    public volatile EventRecord       lastClickEvent;
    public          Runnable          expiryRunnable;
    
    /**
     * Each synchronized query first ends the session if its deadline has passed. A late or lost
     * expiry runnable therefore cannot keep recording going past the deadline.
     */
    public synchronized boolean shouldCaptureFor(String packageName) {
        expireIfDeadline();
        return isRecording() && targetPackages.contains(packageName);
    }
    
    public synchronized boolean isRecordingActive() {
        expireIfDeadline();
        return isRecording();
    }
    
    /**
     * Returns a copy in insertion order, so later session changes do not show through to the
     * caller. Returns an empty set when not recording.
     */
    public synchronized Set<String> getTargetPackages() {
        expireIfDeadline();
        return isRecording()
                ? Collections.unmodifiableSet(new LinkedHashSet<String>(targetPackages))
                : Collections.emptySet();
    }
    
    /**
     * Returns the first package in the set's iteration order, or "" when not recording or the set
     * is empty.
     */
    public synchronized String getFirstTargetPackage() {
        expireIfDeadline();
        return isRecording() && !targetPackages.isEmpty()
                ? targetPackages.iterator()
                .next()
                : "";
    }
    
    public synchronized boolean isTargetPackage(String packageName) {
        expireIfDeadline();
        return isRecording() && targetPackages.contains(packageName);
    }
    
    public synchronized Map<String, Object> startSessionForPackage(Context context,
                                                                   String packageName,
                                                                   int maxSnapshots,
                                                                   long durationMillis) {
        return startSession(context, Collections.singletonList(packageName), maxSnapshots, durationMillis);
    }
    
    /**
     * Order matters. The package list is normalised and the snapshot directory created before the
     * old session is closed, so either step failing leaves the current session running. The
     * session counter then grows and every per-session field is reset before the expiry timer is
     * armed.
     */
    public synchronized Map<String, Object> startSession(Context context,
                                                         List<?> packageNames,
                                                         int maxSnapshots,
                                                         long durationMillis) {
        Set<String> normalized = TargetPackages.normalizeTargetPackages(packageNames);
        ensureSnapshotDir(context);
        stopSession("replaced_by_new_session");
        sessionCounter += 1L;
        // A negative limit is stored as 0. CaptureSession decides what a limit of 0 means.
        if (maxSnapshots <= ZERO_INT) {
            maxSnapshots = ZERO_INT;
        }
        session = new CaptureSession(UUID.randomUUID()
                .toString(), sessionCounter, maxSnapshots);
        targetPackages = normalized;
        currentPackage = "";
        currentActivity = "";
        lastOcrScheduledAt = Long.MIN_VALUE;
        eventSequence = ZERO_MILLIS;
        lastClickEvent = null;
        recentEvents.clear();
        // Worked cases: 5_000 becomes 30_000, 60_000 stays 60_000, and 0 or -1 turn the timer off.
        long duration = durationMillis <= ZERO_MILLIS
                ? ZERO_MILLIS
                : Math.max(DEFAULT_DURATION_MILLIS, durationMillis);
        if (duration > ZERO_MILLIS) {
            expiresAtMillis = System.currentTimeMillis() + duration;
            deadlineElapsedMillis = SystemClock.elapsedRealtime() + duration;
            // The runnable captures this session object. If a later session replaces it,
            // onSessionExpired sees the mismatch and does nothing.
            CaptureSession current = session;
            expiryRunnable = () -> onSessionExpired(current);
            mainHandler.postDelayed(expiryRunnable, duration);
        } else {
            expiresAtMillis = ZERO_MILLIS;
            deadlineElapsedMillis = ZERO_MILLIS;
            expiryRunnable = null;
        }
        org.greenrobot.eventbus.EventBus.getDefault().post(new RecordingStateChangedEvent());
        FileLogger.getInstance()
                .logDebug("规则录制开始 session=%s targetCount=%d maxSnapshots=%d duration=%dms",
                        shortId(session.getSessionId()), targetPackages.size(), maxSnapshots, duration);
        return buildStatus(context);
    }
    
    /**
     * The session is closed under the monitor, but the wait happens outside it. drainQueue and
     * failCapture need the monitor, so waiting while holding it would stall the collector barrier
     * behind them.
     */
    public Map<String, Object> stopRecording(Context context) {
        synchronized (this) {
            stopSession("manual");
        }
        try {
            awaitIdle();
        } catch (InterruptedException error) {
            Thread.currentThread()
                    .interrupt();
            FileLogger.getInstance()
                    .logDebug("规则录制停止等待被中断 pending=%d", getPendingCount());
            throw new IllegalStateException("Interrupted while finalizing recording", error);
        }
        Map<String, Object> status;
        synchronized (this) {
            // The log labels map onto the session getters in order: accepted is issued, saved is
            // released, duplicates is cancelled, coalesced is completed, incomplete is failed and
            // failed is dropped. buildStatus and exportSession use the same mapping.
            CaptureSession current = session;
            if (current != null) {
                FileLogger.getInstance()
                        .logDebug(
                                "规则录制停止 session=%s accepted=%d saved=%d duplicates=%d coalesced=%d incomplete=%d failed=%d reason=%s",
                                shortId(current.getSessionId()),
                                current.getIssuedCount(),
                                current.getReleasedCount(),
                                current.getCancelledCount(),
                                current.getCompletedCount(),
                                current.getFailedCount(),
                                current.getDroppedCount(),
                                current.getCloseReason()
                        );
            }
            status = buildStatus(context);
        }
        return status;
    }
    
    public synchronized void onServiceDisconnected() {
        stopSession("service_disconnected");
    }
    
    /**
     * Only allowed after recording stops. It waits for pending OCR, collector and writer work,
     * reads every .json snapshot file, keeps the session chosen by SnapshotNodes, orders and
     * de-duplicates those snapshots, and adds the click events kept for that session. Returns the
     * gzip path, or null when there is nothing to export.
     */
    public String exportSession(Context context) throws Exception {
        String sessionId;
        CaptureSession current;
        synchronized (this) {
            if (isRecording()) {
                throw new IllegalStateException("Stop recording before export");
            }
            current = session;
            // "" when no session has started since the process began. Resolving that case against
            // the stored files is left to SnapshotNodes.resolveSessionId.
            sessionId = current == null ? "" : current.getSessionId();
        }
        awaitIdle();
        ensureSnapshotDir(context);
        File[] files = listSnapshotFiles(context);
        if (files.length == 0) {
            return null;
        }
        List<File> sortedFiles = new ArrayList<>();
        Collections.addAll(sortedFiles, files);
        // Names begin with the capture millis and a zero-padded sequence, so sorting by name gives
        // a rough time order. sortBySequence orders the chosen snapshots again later.
        sortedFiles.sort(Comparator.comparing(File::getName));
        List<JsonObject> storedSnapshots = new java.util.ArrayList<>();
        for (File file : sortedFiles) {
            // A file that is not valid JSON makes the parser throw. The exception leaves
            // exportSession, so one damaged file ends the whole export.
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file),
                    StandardCharsets.UTF_8)) {
                JsonElement element = JsonParser.parseReader(reader);
                // Files holding something other than an object, or an unknown kind, are skipped
                // silently. A missing kind reads as "" and is skipped too.
                if (element.isJsonObject() && isSnapshotKind(readText(element.getAsJsonObject(), "kind"))) {
                    storedSnapshots.add(element.getAsJsonObject());
                }
            }
        }
        String resolvedSessionId = SnapshotNodes.resolveSessionId(storedSnapshots, sessionId);
        List<JsonObject> selectedSnapshots = SnapshotNodes.filterBySession(storedSnapshots, resolvedSessionId);
        SnapshotNodes.sortBySequence(selectedSnapshots);
        List<JsonObject> snapshots = SnapshotNodes.dedupeNodeKeys(selectedSnapshots);
        // Counts what dedupeNodeKeys removed: 12 selected snapshots with 10 left after
        // de-duplication gives 2.
        int exportDuplicateCount = selectedSnapshots.size() - snapshots.size();
        JsonArray snapshotArray = new JsonArray();
        for (JsonObject snapshot : snapshots) {
            snapshotArray.add(snapshot);
        }
        // Also returns null when files exist but none belong to the resolved session.
        if (snapshotArray.size() == ZERO_INT) {
            return null;
        }
        JsonArray eventArray = new JsonArray();
        // Taken under the monitor because the event thread appends to and trims recentEvents.
        synchronized (this) {
            for (EventRecord record : recentEvents) {
                if (resolvedSessionId.equals(record.sessionId)) {
                    eventArray.add(record.toEventJson());
                }
            }
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("kind", "accessibility_recording_session");
        payload.addProperty("schema_version", SCHEMA_VERSION);
        payload.addProperty("generated_at", Instant.now()
                .toString());
        JsonObject sessionJson = new JsonObject();
        sessionJson.addProperty("session_id", resolvedSessionId);
        sessionJson.addProperty("exported_at", Instant.now()
                .toString());
        sessionJson.addProperty("snapshot_count", snapshotArray.size());
        sessionJson.addProperty("event_count", eventArray.size());
        sessionJson.addProperty("export_duplicate_count", exportDuplicateCount);
        // 导出只包含同一会话的快照，不合并其他本地会话。
        sessionJson.addProperty("aggregated_local_sessions", Boolean.FALSE);
        // The live counters are added only when the exported session is the one held in memory.
        // After a restart, or when the files resolve to another session, these fields are absent.
        if (current != null && resolvedSessionId.equals(current.getSessionId())) {
            sessionJson.addProperty("accepted_count", current.getIssuedCount());
            sessionJson.addProperty("duplicate_count", current.getCancelledCount());
            sessionJson.addProperty("coalesced_count", current.getCompletedCount());
            sessionJson.addProperty("failed_count", current.getDroppedCount());
        }
        payload.add("session", sessionJson);
        payload.add("events", eventArray);
        payload.add("snapshots", snapshotArray);
        File dir = new File(context.getCacheDir(), ROOT_DIR_NAME);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Unable to create export directory");
        }
        // The millisecond timestamp keeps one export from overwriting another. deleteSnapshots
        // finds exports by this accessibility_recording_ prefix.
        File output = new File(dir, "accessibility_recording_" + System.currentTimeMillis() + ".json.gz");
        writeGzipJson(output, payload);
        FileLogger.getInstance()
                .logDebug("规则录制导出 session=%s snapshots=%d exportDuplicates=%d", shortId(resolvedSessionId),
                        snapshotArray.size(), exportDuplicateCount);
        return output.getAbsolutePath();
    }
    
    public synchronized Map<String, Object> snapshotStatus(Context context) {
        expireIfDeadline();
        return buildStatus(context);
    }
    
    /**
     * Runs on the service's event thread while holding the monitor. Window and content events
     * yield a capture with kept nodes, clicks yield a click record and an OCR request, and other
     * event types yield nothing.
     */
    public synchronized void onAccessibilityEvent(AccessibilityService service,
                                                  AccessibilityEvent event,
                                                  String pageClass) {
        if (service == null || event == null) {
            return;
        }
        CaptureSession activeSession = session;
        if (activeSession == null || !activeSession.isOpen()) {
            return;
        }
        // A missing package name becomes "" and goes through the same target check as any other
        // name.
        String packageName = event.getPackageName() == null
                ? ""
                : event.getPackageName()
                        .toString();
        if (!isTargetPackage(packageName)) {
            return;
        }
        int eventType = event.getEventType();
        long elapsedMillis = SystemClock.elapsedRealtime();
        // Counts every event from a target package in this session, including events that never
        // become snapshots, and is reset in startSession. It serves as the trace id in logs and
        // event records.
        long eventSequenceNumber = ++eventSequence;
        boolean snapshotEvent = isSnapshotEventType(eventType);
        boolean clickEvent = eventType == AccessibilityEvent.TYPE_VIEW_CLICKED;
        // Snapshot events take the window root and source plus immediate evidence. Clicks only
        // read the source's class and view id, and that source is released at once. Other events
        // get no capture.
        CaptureState capture = snapshotEvent
                ? captureWithFallback(service, event, packageName)
                : (clickEvent ? captureEventMetadata(event, packageName) : null);
        String className = safeString(event.getClassName());
        String safePageClass = safeString(pageClass);
        // The click becomes lastClickEvent, so snapshots within TRANSITION_WINDOW_MILLIS can
        // reference it, and it is added to the bounded history used by export.
        if (clickEvent) {
            lastClickEvent = EventRecord.create(activeSession.getSessionId(), eventSequenceNumber, elapsedMillis,
                    packageName, className, capture);
            if (recentEvents.size() >= MAX_EVENT_HISTORY) {
                recentEvents.removeFirst();
            }
            recentEvents.addLast(lastClickEvent);
            scheduleOcr(service, activeSession, packageName, safePageClass, eventType, "view_clicked",
                    eventSequenceNumber, elapsedMillis);
        }
        // For a click the capture holds no nodes, so recycling does nothing. Returning here keeps
        // clicks and other non-snapshot events out of the collector queue.
        if (!snapshotEvent) {
            if (capture != null) {
                capture.recycleNodes();
            }
            return;
        }
        // The released snapshot count and the immediate evidence's text count go to EventRules.
        // When it reports a match, an OCR attempt is requested with trigger
        // content_changed_no_text.
        if (EventRules.isContentChange(eventType, activeSession.getReleasedCount(), textCountOf(capture))) {
            scheduleOcr(service, activeSession, packageName, safePageClass, eventType, "content_changed_no_text",
                    eventSequenceNumber, elapsedMillis);
        }
        // The raw pageClass is passed in the activity name slot and the null-safe copy in the page
        // class slot. create turns a null into "", so both end up the same.
        EventMetadata info = EventMetadata.create(event, packageName, pageClass, safePageClass,
                System.currentTimeMillis(), elapsedMillis, eventSequenceNumber);
        DisplayInfo display = displayInfo(service, event.getWindowId());
        Context context = service.getApplicationContext();
        // Checks again after the capture work. The deadline may have passed during traversal, and
        // the session or target set may no longer match the values read at the top.
        synchronized (this) {
            boolean expired = isDeadlinePassed();
            if (session == null || session != activeSession
                    || !activeSession.isOpen()
                    || !targetPackages.contains(packageName)
                    || expired) {
                capture.recycleNodes();
                if (expired) {
                    // A deadline noticed here stops the session at once with reason timeout,
                    // rather than waiting for the expiry runnable.
                    stopSession("timeout");
                }
                return;
            }
            currentPackage = packageName;
            currentActivity = safePageClass;
            boolean wasOpen = activeSession.isOpen();
            // A null handle means the session refused another snapshot. The nodes were kept for
            // nothing, so they are recycled before returning.
            CaptureSession.SnapshotHandle handle = activeSession.issueSnapshot();
            if (handle == null) {
                capture.recycleNodes();
                logQuietly("规则录制采集拒绝 trace=%d reason=session_not_accepting", eventSequenceNumber);
                return;
            }
            // The queue size plus one, taken before enqueueing. enqueueCapture replaces it with
            // the count after any coalescing.
            int queuedBefore = pendingCollections.get();
            // The arguments are matched by position. The CaptureState field named stopReason
            // carries the evidence scope, which becomes immediateScope. The field named complete
            // carries whether a window root was found, which becomes windowRootPresent.
            PendingCapture capturedTask = new PendingCapture(
                    context,
                    capture.rootNode,
                    capture.sourceNode,
                    capture.scope,
                    capture.immediate,
                    capture.stopReason,
                    capture.sourcePresent,
                    capture.complete,
                    info,
                    display,
                    handle,
                    queuedBefore + 1
            );
            // The nodes now belong to the PendingCapture. Clearing them here stops a later
            // recycleNodes on this CaptureState from recycling them a second time.
            capture.clearNodes();
            // Window state events go in as urgent and are never merged. When submission fails,
            // enqueueCapture has already dropped the handles and stopped the session, so nothing
            // is left to do here.
            if (!enqueueCapture(capturedTask, isWindowStateEvent(eventType))) {
                return;
            }
            // Issuing the handle can leave the session closed without stopSession being called. In
            // that case the expiry timer is cleared here and listeners are told.
            if (wasOpen && !activeSession.isOpen()) {
                cancelExpiry();
            }
        }
    }
    
    /**
     * Stops recording and waits for outstanding work. It then deletes the snapshot .json files and
     * the accessibility_recording_ exports, and returns how many files were deleted.
     */
    public int deleteSnapshots(Context context) {
        synchronized (this) {
            stopSession("manual");
        }
        try {
            awaitIdle();
        } catch (Exception error) {
            // When the wait fails, through interruption or the OCR timeout, nothing is deleted and
            // 0 is returned.
            return ZERO_INT;
        }
        File[] files = listSnapshotFiles(context);
        int deleted = ZERO_INT;
        for (File file : files) {
            if (file.delete()) {
                deleted++;
            }
        }
        // 同时删除导出目录中的录制报告。
        File exportDir = new File(context.getCacheDir(), ROOT_DIR_NAME);
        File[] exports = exportDir.listFiles(file -> file.isFile()
                && file.getName()
                .startsWith("accessibility_recording_"));
        if (exports != null) {
            for (File file : exports) {
                if (file.delete()) {
                    deleted++;
                }
            }
        }
        return deleted;
    }
    
    /**
     * Called from onAccessibilityEvent while the monitor is held. Before Android R, while an
     * earlier attempt is still pending, or within OCR_DECISION_INTERVAL of the last decision,
     * nothing is scheduled. Otherwise one handle is issued and one delayed attemptOcr posted for
     * each entry of OCR_RETRY_DELAYS.
     */
    public final void scheduleOcr(AccessibilityService service,
                                  CaptureSession activeSession,
                                  String packageName,
                                  String pageClass,
                                  int eventType,
                                  String trigger,
                                  long traceId,
                                  long elapsedMillis) {
        // takeScreenshot on AccessibilityService first appears in Android R, so older devices only
        // log the decision.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            logQuietly("规则录制 OCR 决策 trace=%d trigger=%s result=unsupported_sdk sdk=%d",
                    traceId, trigger, Build.VERSION.SDK_INT);
            return;
        }
        if (activeSession == null) {
            logQuietly("规则录制 OCR 决策 trace=%d trigger=%s result=no_session", traceId, trigger);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Returns quietly, with no log, so a burst of events during an attempt does not flood the
        // sensitive log.
        if (pendingOcr.get() > 0) {
            return;
        }
        // The MIN_VALUE marker maps to Long.MAX_VALUE, so now minus MIN_VALUE never overflows.
        // Example: last decision at 10_000, now 11_500, gives 1_500, which is below 2_000, so
        // nothing is scheduled.
        long sinceLast = lastOcrScheduledAt == Long.MIN_VALUE ? Long.MAX_VALUE : Math.max(0L, now - lastOcrScheduledAt);
        if (sinceLast < OCR_DECISION_INTERVAL) {
            return;
        }
        // Stamped before the handles are issued, so a decision whose attempts are all refused
        // still holds back the next one for the full interval.
        lastOcrScheduledAt = now;
        logQuietly("规则录制 OCR 决策 trace=%d trigger=%s result=scheduled package=%s activity=%s attempts=%d",
                traceId, trigger, packageName, pageClass, OCR_RETRY_DELAYS.length);
        for (long delayMillis : OCR_RETRY_DELAYS) {
            boolean wasOpen = activeSession.isOpen();
            CaptureSession.SnapshotHandle handle = activeSession.issueSnapshot();
            if (handle == null) {
                logQuietly("规则录制 OCR 调度停止 trace=%d trigger=%s reason=session_not_accepting",
                        traceId, trigger);
                return;
            }
            // Incremented before posting, so awaitOcrIdle already sees this attempt. If the post
            // is refused, the handle is dropped and onOcrDone undoes the increment.
            pendingOcr.incrementAndGet();
            Context context = service.getApplicationContext();
            if (!mainHandler.postDelayed(() -> attemptOcr(service, context, packageName, pageClass,
                    eventType, trigger, traceId, elapsedMillis, delayMillis, handle), delayMillis)) {
                handle.drop();
                onOcrDone();
            }
            // When issuing this handle closed the session, the expiry timer is cleared and no
            // later attempts are issued.
            if (wasOpen && !activeSession.isOpen()) {
                cancelExpiry();
                return;
            }
        }
    }
    
    /**
     * Runs on the main thread after the attempt's delay. When the package is no longer in front,
     * the handle is completed. When the event is more than 5 s old, it is dropped. Otherwise a
     * lease is taken from ActivationManager and a screenshot is taken 160 ms later.
     */
    public final void attemptOcr(AccessibilityService service,
                                 Context context,
                                 String packageName,
                                 String pageClass,
                                 int eventType,
                                 String trigger,
                                 long traceId,
                                 long eventElapsedMillis,
                                 long delayMillis,
                                 CaptureSession.SnapshotHandle handle) {
        if (!isActivePackage(service, packageName)) {
            logQuietly("规则录制 OCR 尝试 trace=%d sequence=%d state=cancelled reason=inactive_package delayMs=%d",
                    traceId, handle.getSequence(), delayMillis);
            handle.complete();
            onOcrDone();
            return;
        }
        // The same 5 s check also bounds the 250 ms retry loop below. Retries keep passing the
        // same eventElapsedMillis, so after about 5 s they end here with a drop.
        if (SystemClock.elapsedRealtime() - eventElapsedMillis > 5_000L) {
            handle.drop();
            onOcrDone();
            return;
        }
        // The one-slot array lets the finish lambda refer to the lease that is assigned after the
        // lambda is built. The AtomicBoolean lets the lease callback, the screenshot callback and
        // error paths race safely, since only the first finish counts.
        AtomicBoolean finished = new AtomicBoolean();
        SessionRegistry.Session[] lease = new SessionRegistry.Session[1];
        Runnable finish = () -> finishOcrAttempt(finished, lease);
        // If ActivationManager invokes this callback, the handle is dropped and the attempt is
        // finished. A later screenshot callback then finds finished set.
        lease[0] = ActivationManager.schedule("recording", 30_000L, () -> {
            handle.drop();
            finish.run();
        });
        if (lease[0] == null) {
            // 截图通道被占用时稍后重试。
            if (!mainHandler.postDelayed(() -> attemptOcr(service, context, packageName, pageClass, eventType,
                    trigger, traceId, eventElapsedMillis, delayMillis, handle), 250L)) {
                handle.drop();
                onOcrDone();
            }
            return;
        }
        mainHandler.postDelayed(() -> captureScreenshot(finished, service, packageName, handle, finish, traceId,
                context, pageClass, eventType, trigger, eventElapsedMillis, delayMillis), 160L);
    }
    
    /**
     * The compare-and-set lets only the first caller cancel the lease and decrement pendingOcr.
     * Repeated calls from other paths do nothing.
     */
    private void finishOcrAttempt(AtomicBoolean finished, SessionRegistry.Session[] lease) {
        if (finished.compareAndSet(false, true)) {
            ActivationManager.cancel(lease[0]);
            onOcrDone();
        }
    }
    
    /**
     * Runs on the main thread after the 160 ms delay. The attempt may already have been finished
     * by the lease callback, and the front package may have changed, so both are checked before
     * the screenshot is requested.
     */
    private void captureScreenshot(AtomicBoolean finished,
                                   AccessibilityService service,
                                   String packageName,
                                   CaptureSession.SnapshotHandle handle,
                                   Runnable finish,
                                   long traceId,
                                   Context context,
                                   String pageClass,
                                   int eventType,
                                   String trigger,
                                   long eventElapsedMillis,
                                   long delayMillis) {
        if (finished.get()) {
            return;
        }
        if (!isActivePackage(service, packageName)) {
            handle.complete();
            finish.run();
            return;
        }
        try {
            // The result is delivered to OcrScreenshotCallback on collectorExecutor, so OCR
            // results queue behind any capture work already on that thread.
            service.takeScreenshot(Display.DEFAULT_DISPLAY, collectorExecutor,
                    new OcrScreenshotCallback(this, finished, traceId, handle, finish, context, packageName,
                            pageClass, eventType, trigger, eventElapsedMillis, delayMillis));
        } catch (Throwable error) {
            // Any exception from the screenshot call, including a platform refusal, drops the
            // handle and finishes the attempt, so pendingOcr still comes back down.
            logQuietly("规则录制 OCR 尝试 trace=%d sequence=%d state=failed reason=screenshot_exception type=%s",
                    traceId, handle.getSequence(), error.getClass().getSimpleName());
            handle.drop();
            finish.run();
        }
    }
    
    /**
     * Turns an OCR result map into an OCR snapshot and hands it to the writer. An empty parse
     * completes the handle without writing a file. This method does not call onOcrDone.
     */
    public final void recordOcrResult(Context context,
                                      String packageName,
                                      String pageClass,
                                      int eventType,
                                      String trigger,
                                      long traceId,
                                      long eventElapsedMillis,
                                      long delayMillis,
                                      CaptureSession.SnapshotHandle handle,
                                      Map<String, Object> result) {
        SnapshotParser.ParsedScreen ocr = SnapshotParser.parse(result);
        if (ocr.isEmpty()) {
            logQuietly("规则录制 OCR 结果 trace=%d sequence=%d state=empty delayMs=%d",
                    traceId, handle.getSequence(), delayMillis);
            handle.complete();
            return;
        }
        long capturedAtMillis = System.currentTimeMillis();
        String safePageClass = safeString(pageClass);
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("kind", "accessibility_ocr_snapshot");
        snapshot.addProperty("schema_version", SCHEMA_VERSION);
        // The source marker "o" is the same one used as the first part of the OCR fingerprint
        // input below.
        snapshot.addProperty("source", "o");
        snapshot.addProperty("snapshot_id", UUID.randomUUID()
                .toString());
        snapshot.addProperty("session_id", handle.getSessionId());
        snapshot.addProperty("session_sequence", handle.getSequence());
        snapshot.addProperty("captured_at", Instant.ofEpochMilli(capturedAtMillis)
                .toString());
        snapshot.addProperty("package_name", packageName);
        snapshot.addProperty("page_class", safePageClass);
        // The one null-safe page class fills both page_class and activity_name, just as the node
        // path does when pageClass is null.
        snapshot.addProperty("activity_name", safePageClass);
        snapshot.addProperty("source_scope", "screenshot_ocr");
        snapshot.add("app", appMetadata(context, packageName));
        snapshot.add("device", deviceInfo());
        JsonObject screen = new JsonObject();
        // Boxes from OCR use the ocr_permille space rather than screen pixels. The size fields
        // come from the parsed result, not from displayInfo.
        screen.addProperty("coordinate_space", "ocr_permille");
        screen.addProperty("width_pixels", ocr.width);
        screen.addProperty("height_pixels", ocr.height);
        snapshot.add("screen", screen);
        JsonObject event = new JsonObject();
        event.addProperty("type", eventType);
        event.addProperty("ocr_trigger", trigger);
        event.addProperty("capture_delay_millis", delayMillis);
        putTransitionEvent(event, packageName, eventElapsedMillis);
        snapshot.add("event", event);
        JsonObject captureJson = new JsonObject();
        captureJson.addProperty("line_count", ocr.bounds.size());
        // OCR snapshots are always marked complete, and persistCapture passes that flag to
        // releaseWithReason. The redaction block matches node snapshots: best effort only, with
        // manual review required.
        captureJson.addProperty("stop_reason", "complete");
        captureJson.addProperty("complete", Boolean.TRUE);
        captureJson.addProperty("redacted", Boolean.TRUE);
        JsonObject redaction = new JsonObject();
        redaction.addProperty("profile", "best_effort_v1");
        redaction.addProperty("complete", Boolean.FALSE);
        redaction.addProperty("manual_review_required", Boolean.TRUE);
        captureJson.add("redaction", redaction);
        snapshot.add("capture", captureJson);
        snapshot.add("ocr_items", ocr.bounds.deepCopy());
        JsonArray legacyArray = new JsonArray();
        for (String legacy : ocr.texts) {
            legacyArray.add(legacy);
        }
        snapshot.add("legacy_nodes", legacyArray);
        // Hashes the marker, package, page class and serialised OCR boxes. Two OCR results on the
        // same page with identical boxes give the same fingerprint, and persistCapture can count
        // the second as a duplicate of the first.
        String fingerprint = sha256Hex("o|" + packageName + "|" + safePageClass + "|" + gson.toJson(ocr.bounds));
        snapshot.addProperty("fingerprint", fingerprint);
        SnapshotJob job = new SnapshotJob(context, snapshot, fingerprint, capturedAtMillis, handle, true, true);
        try {
            // If the writer refuses the job, the handle is dropped so the session's counters still
            // account for it.
            writerExecutor.execute(() -> persistCapture(job));
        } catch (Throwable error) {
            handle.drop();
        }
    }
    
    /**
     * A zero deadline means the session has no expiry, so it is never reported as passed.
     */
    public final boolean isDeadlinePassed() {
        return isRecording()
                && deadlineElapsedMillis > ZERO_MILLIS
                && SystemClock.elapsedRealtime() >= deadlineElapsedMillis;
    }
    
    /**
     * Not synchronized itself. Every caller in this class already holds the monitor, which
     * stopSession needs.
     */
    public final boolean expireIfDeadline() {
        if (!isDeadlinePassed()) {
            return false;
        }
        stopSession("timeout");
        return true;
    }
    
    /**
     * Posted on the main handler for one session object. It does nothing if that session was
     * replaced or already closed.
     */
    private void onSessionExpired(CaptureSession target) {
        synchronized (this) {
            if (session != target || !target.isOpen()) {
                return;
            }
            // If the runnable ran before the elapsed-realtime deadline, the same runnable is
            // posted again for the remaining time. Example: deadline 100_000 and now 99_200 gives
            // a new delay of 800 ms.
            long remaining = deadlineElapsedMillis - SystemClock.elapsedRealtime();
            if (remaining > ZERO_MILLIS) {
                mainHandler.postDelayed(expiryRunnable, remaining);
                return;
            }
            stopSession("timeout");
        }
    }
    
    /**
     * Not synchronized. Each caller in this class holds the monitor. When tryClose returns false,
     * meaning the session is already closed, nothing is cleared and no event is posted, so
     * repeated stops are harmless.
     */
    public final void stopSession(String reason) {
        CaptureSession current = session;
        if (current == null || !current.tryClose(reason)) {
            return;
        }
        cancelExpiry();
    }
    
    /**
     * Clears the last entry marker in captureQueue, removes the pending expiry runnable and tells
     * listeners that the recording state changed. It runs after stopSession and also after a
     * handle issue closes the session.
     */
    public final void cancelExpiry() {
        captureQueue.clearLast();
        if (expiryRunnable != null) {
            mainHandler.removeCallbacks(expiryRunnable);
            expiryRunnable = null;
        }
        org.greenrobot.eventbus.EventBus.getDefault().post(new RecordingStateChangedEvent());
    }
    
    /**
     * Reads the volatile field into a local once, so the null check and the isOpen call see the
     * same session.
     */
    public final boolean isRecording() {
        CaptureSession current = session;
        return current != null && current.isOpen();
    }
    
    public final synchronized int getPendingCount() {
        CaptureSession current = session;
        return current == null ? ZERO_INT : current.getPendingCount();
    }
    
    /**
     * A count that drops below zero is reset to 0. Waiters on ocrLock are woken only when the
     * count reaches zero, which is the only condition awaitOcrIdle waits for.
     */
    public final void onOcrDone() {
        if (pendingOcr.decrementAndGet() <= ZERO_INT) {
            pendingOcr.set(ZERO_INT);
            synchronized (ocrLock) {
                ocrLock.notifyAll();
            }
        }
    }
    
    /**
     * The pending count is raised before the old capture is released. A merged capture therefore
     * leaves the count unchanged: with one capture waiting under key K, a second capture for K
     * moves the count up by 1 and back down by 1, and the first capture's handle is completed
     * rather than dropped.
     */
    public final boolean enqueueCapture(PendingCapture capture, boolean urgent) {
        // 窗口状态事件直接排队，其余事件按键合并，被替换的任务随即释放。
        PendingCapture replaced;
        if (urgent) {
            captureQueue.append(capture);
            replaced = null;
        } else {
            replaced = captureQueue.put(dedupeKey(capture), capture);
        }
        pendingCollections.incrementAndGet();
        if (replaced != null) {
            releaseCapture(replaced);
            replaced.attempt.complete();
            pendingCollections.decrementAndGet();
        }
        // Records the count after any merging, and tryAcquireImmediate below reads the same
        // counter to decide whether this capture may keep its nodes.
        capture.setPendingCount(pendingCollections.get());
        tryAcquireImmediate(capture);
        // While a drain task is active it will reach this capture, so only the first enqueue after
        // the queue empties submits a new task.
        if (draining) {
            return true;
        }
        draining = true;
        try {
            collectorExecutor.execute(this::drainQueue);
        } catch (Throwable error) {
            draining = false;
            for (PendingCapture task : captureQueue.drain()) {
                releaseCapture(task);
                task.attempt.drop();
                pendingCollections.decrementAndGet();
            }
            stopSession("queue_rejected");
            FileLogger.getInstance()
                    .logDebug("规则录制任务提交失败 type=%s", error.getClass()
                            .getSimpleName());
            return false;
        }
        return true;
    }
    
    /**
     * A capture may keep its window root and source nodes only when it is the sole pending capture
     * and no other capture holds the claim. Otherwise its nodes are released at once and
     * buildSnapshot works from the immediate evidence. Example: with 2 pending, the new capture's
     * nodes are recycled here.
     */
    public final void tryAcquireImmediate(PendingCapture capture) {
        if (!capture.hasNodes()) {
            return;
        }
        if (pendingCollections.get() == 1
                && immediateCaptureCount.get() < 1
                && immediateCaptureCount.compareAndSet(0, 1)) {
            if (capture.tryClaim()) {
                return;
            }
            // The claim failed after the counter was taken, so the counter is given back to keep
            // it at 0 or 1.
            immediateCaptureCount.decrementAndGet();
        }
        capture.releaseNodes();
    }
    
    /**
     * Null-safe: a click or failed capture has no immediate evidence and counts as 0 texts.
     */
    public static int textCountOf(CaptureState capture) {
        return capture == null || capture.immediate == null
                ? ZERO_INT
                : capture.immediate.textCount;
    }
    
    /**
     * These three event types become node snapshots. Only window state and windows changed events
     * also skip merging.
     */
    public static boolean isSnapshotEventType(int eventType) {
        return eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                || eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED;
    }
    
    /**
     * Captures from these events are queued without merging, and their snapshots are built with
     * windowStateEvent set, which feeds both dedupe_eligible and the fingerprint choice.
     */
    public static boolean isWindowStateEvent(int eventType) {
        return eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED;
    }
    
    /**
     * Kinds that exportSession reads back. Other JSON files in the snapshot directory are ignored.
     */
    public static boolean isSnapshotKind(String kind) {
        return "accessibility_node_snapshot".equals(kind)
                || "accessibility_snapshot".equals(kind)
                || "accessibility_ocr_snapshot".equals(kind);
    }
    
    /**
     * Each capture is polled under the monitor and then run without it, so the event thread is not
     * blocked during traversal. Clearing draining in the same locked block as the empty poll means
     * any later enqueue will submit a new drain task.
     */
    public final void drainQueue() {
        while (true) {
            PendingCapture capture;
            synchronized (this) {
                capture = captureQueue.poll();
                if (capture == null) {
                    draining = false;
                    return;
                }
            }
            runCapture(capture);
        }
    }
    
    /**
     * Builds the snapshot and hands it to the writer. The finally block always releases the nodes
     * and claim and lowers pendingCollections, whether building or submitting failed.
     */
    public final void runCapture(PendingCapture capture) {
        try {
            SnapshotJob snapshot;
            try {
                snapshot = buildSnapshot(capture);
            } catch (Throwable error) {
                capture.releaseNodes();
                FileLogger.getInstance()
                        .logDebug("规则录制采集失败 sequence=%d type=%s", capture.attempt.getSequence(),
                                error.getClass()
                                        .getSimpleName());
                // A failed build drops the handle and stops the session, but only when that
                // session is still the current one.
                failCapture(capture.attempt, "capture_failed");
                return;
            }
            try {
                writerExecutor.execute(() -> persistCapture(snapshot));
            } catch (Throwable error) {
                FileLogger.getInstance()
                        .logDebug("规则录制写盘任务提交失败 sequence=%d type=%s", capture.attempt.getSequence(),
                                error.getClass()
                                        .getSimpleName());
                failCapture(capture.attempt, "queue_rejected");
            }
        } finally {
            releaseCapture(capture);
            pendingCollections.decrementAndGet();
        }
    }
    
    /**
     * Captures with the same package, window id, page class and immediate evidence summary share a
     * key, so a newer content change replaces an older queued one. Missing evidence becomes "",
     * not_attempted and two zero counts.
     */
    public static String dedupeKey(PendingCapture capture) {
        EventMetadata info = capture.eventInfo;
        TraversalResult tree = capture.evidence;
        return KeyedQueue.summarize(
                info.packageName + "|" + info.windowId + "|" + info.pageClass,
                tree == null ? "" : tree.text,
                tree == null ? "not_attempted" : tree.stopReason,
                tree == null ? ZERO_INT : tree.nodes.size(),
                tree == null ? ZERO_INT : tree.textCount
        );
    }
    
    /**
     * unclaim returns true only for the capture that held the claim, and only once, so
     * immediateCaptureCount is lowered exactly once per claim.
     */
    public final void releaseCapture(PendingCapture capture) {
        capture.releaseNodes();
        if (capture.unclaim()) {
            immediateCaptureCount.decrementAndGet();
        }
    }
    
    /**
     * The handle is always dropped. The session is stopped only when the current session has the
     * same creation stamp as the handle's session, so a late failure from an older session cannot
     * stop a newer one.
     */
    public final void failCapture(CaptureSession.SnapshotHandle handle, String reason) {
        handle.drop();
        synchronized (this) {
            CaptureSession current = session;
            if (current != null && current.getCreatedAt() == handle.getSessionCreatedAt()) {
                stopSession(reason);
            }
        }
    }
    
    /**
     * Runs on the collector thread. It redacts the immediate evidence, traverses the kept nodes in
     * full with redaction, chooses the best tree, builds the JSON and returns a job keyed by a
     * verification fingerprint. When the capture did not keep its nodes, the root is null and the
     * full traversal ends with root_null.
     */
    public final SnapshotJob buildSnapshot(PendingCapture capture) {
        EventMetadata info = capture.eventInfo;
        // The immediate evidence was traversed without redaction on the event thread. It is
        // redacted in place here, before any of it is used or written.
        TraversalResult immediate = redactNodes(capture.evidence);
        AccessibilityNodeInfo windowRoot = capture.takeRootNode();
        AccessibilityNodeInfo sourceRoot = capture.takeSourceNode();
        long traversalStarted = SystemClock.elapsedRealtime();
        // Time from the event to the start of traversal, clamped at 0 and written as
        // queue_delay_millis.
        long collectionDelay = Math.max(ZERO_MILLIS,
                traversalStarted - info.elapsedRealtimeAtEvent);
        TraversalResult full = captureSafely(windowRoot, traversalStarted);
        // Without a window root, the root slot holds the event source. The full result is then
        // reported under event_source, and only if a source was present.
        TraversalResult rootTree = capture.windowRootPresent ? full : null;
        TraversalResult eventSourceTree = capture.windowRootPresent || !capture.sourcePresent
                ? null
                : full;
        TraversalResult selected = full;
        String scope = capture.scope;
        // A separate source node exists only when a window root was also found and the capture
        // kept its nodes. That source is traversed within the same time budget and used instead
        // when CandidateRules prefers it.
        if (sourceRoot != null) {
            eventSourceTree = captureSafely(sourceRoot, traversalStarted);
            if (matchesEvidence(selected, eventSourceTree)) {
                selected = eventSourceTree;
                scope = "event_source";
            }
        } else {
            releaseNode(sourceRoot);
        }
        // When CandidateRules prefers the immediate evidence over the tree chosen so far, the
        // evidence is used with stop reason immediate_evidence_fallback and the immediate scope.
        if (immediate != null && isDuplicateEvidence(selected, immediate)) {
            selected = new TraversalResult(
                    immediate.nodes,
                    immediate.legacyTexts,
                    immediate.text,
                    "immediate_evidence_fallback"
            );
            scope = capture.immediateScope;
        }
        String packageName = info.packageName;
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("kind", "accessibility_node_snapshot");
        snapshot.addProperty("schema_version", SCHEMA_VERSION);
        snapshot.addProperty("snapshot_id", UUID.randomUUID()
                .toString());
        snapshot.addProperty("session_id", capture.attempt.getSessionId());
        snapshot.addProperty("session_sequence", capture.attempt.getSequence());
        snapshot.addProperty("captured_at", Instant.ofEpochMilli(info.capturedAtMillis)
                .toString());
        snapshot.addProperty("package_name", packageName);
        snapshot.addProperty("page_class", info.pageClass);
        snapshot.addProperty("activity_name", info.activityName);
        snapshot.addProperty("source_scope", scope);
        snapshot.add("app", appMetadata(capture.context, packageName));
        snapshot.add("device", deviceInfo());
        JsonObject screen = new JsonObject();
        screen.addProperty("window_id", info.windowId);
        screen.addProperty("page_class", info.pageClass);
        screen.addProperty("event_class", info.eventClass);
        screen.addProperty("coordinate_space", "screen_pixels");
        if (capture.displayInfo != null) {
            if (capture.displayInfo.widthPixels > ZERO_INT) {
                screen.addProperty("width_pixels", capture.displayInfo.widthPixels);
            }
            if (capture.displayInfo.heightPixels > ZERO_INT) {
                screen.addProperty("height_pixels", capture.displayInfo.heightPixels);
            }
            if (capture.displayInfo.density > 0F) {
                screen.addProperty("density", capture.displayInfo.density);
            }
            if (capture.displayInfo.densityDpi > ZERO_INT) {
                screen.addProperty("density_dpi", capture.displayInfo.densityDpi);
            }
            // Rotation is -1 when it could not be read, and in that case the field is left out.
            if (capture.displayInfo.rotation >= ZERO_INT) {
                screen.addProperty("rotation", capture.displayInfo.rotation);
            }
            if (capture.displayInfo.windowBounds != null) {
                JsonObject bounds = new JsonObject();
                bounds.addProperty("left", capture.displayInfo.windowBounds.left);
                bounds.addProperty("top", capture.displayInfo.windowBounds.top);
                bounds.addProperty("right", capture.displayInfo.windowBounds.right);
                bounds.addProperty("bottom", capture.displayInfo.windowBounds.bottom);
                screen.add("window_bounds", bounds);
            }
        }
        snapshot.add("screen", screen);
        JsonObject event = new JsonObject();
        event.addProperty("type", info.eventType);
        event.addProperty("time", info.eventTime);
        event.addProperty("content_change_types", info.contentChangeTypes);
        putTransitionEvent(event, info.packageName, info.elapsedRealtimeAtEvent);
        snapshot.add("event", event);
        // A snapshot counts as complete only when the chosen tree finished without hitting a limit
        // and came from the window root. A complete source tree or the evidence fallback are never
        // complete.
        boolean complete = "complete".equals(selected.stopReason)
                && "window_root".equals(scope);
        boolean windowStateEvent = isWindowStateEvent(info.eventType);
        boolean dedupeEligible = CandidateRules.negate(windowStateEvent);
        JsonObject captureJson = new JsonObject();
        captureJson.addProperty("node_count", selected.nodes.size());
        captureJson.addProperty("text_count", selected.textCount);
        captureJson.addProperty("duration_millis", Math.max(ZERO_MILLIS,
                SystemClock.elapsedRealtime() - traversalStarted));
        captureJson.addProperty("queue_delay_millis", collectionDelay);
        captureJson.addProperty("stop_reason", selected.stopReason);
        captureJson.addProperty("complete", complete);
        captureJson.addProperty("dedupe_eligible", dedupeEligible);
        captureJson.addProperty("redacted", Boolean.TRUE);
        JsonObject diagnostics = new JsonObject();
        diagnostics.addProperty("event_source_present", capture.sourcePresent);
        diagnostics.addProperty("window_root_present", capture.windowRootPresent);
        putCaptureSummary(diagnostics, "event_source", eventSourceTree);
        putCaptureSummary(diagnostics, "window_root", rootTree);
        diagnostics.addProperty("immediate_scope", capture.immediateScope);
        diagnostics.addProperty("immediate_node_count", immediate == null
                ? ZERO_INT : immediate.nodes.size());
        diagnostics.addProperty("immediate_text_count", immediate == null
                ? ZERO_INT : immediate.textCount);
        diagnostics.addProperty("immediate_stop_reason", immediate == null
                ? "not_attempted" : immediate.stopReason);
        diagnostics.addProperty("collector_pending_at_accept",
                capture.collectorPending);
        diagnostics.addProperty("full_tree_roots_retained_at_accept",
                capture.isFullTreeRetained());
        captureJson.add("diagnostics", diagnostics);
        JsonObject redaction = new JsonObject();
        redaction.addProperty("profile", "best_effort_v1");
        redaction.addProperty("complete", Boolean.FALSE);
        redaction.addProperty("manual_review_required", Boolean.TRUE);
        captureJson.add("redaction", redaction);
        snapshot.add("capture", captureJson);
        JsonArray nodeArray = new JsonArray();
        for (JsonObject node : selected.nodes) {
            nodeArray.add(node);
        }
        snapshot.add("nodes", nodeArray);
        JsonArray legacyArray = new JsonArray();
        for (String legacy : selected.legacyTexts) {
            legacyArray.add(legacy);
        }
        snapshot.add("legacy_nodes", legacyArray);
        // The structure fingerprint stored in the JSON covers nodes, legacy texts, package, page
        // class and window id. It is separate from the verification fingerprint used as the dedupe
        // key.
        String structureFingerprint = sha256Hex(gson.toJson(nodeArray) + "|" +
                gson.toJson(legacyArray) + "|" + packageName + "|" + info.pageClass + "|" + info.windowId);
        snapshot.addProperty("fingerprint", structureFingerprint);
        // CandidateRules picks between the Fingerprinter low-information form, which uses only
        // package, window and page, and the exact form, which also uses the tree text.
        String verificationFingerprint = CandidateRules.isImmediateFallback(
                windowStateEvent, selected.stopReason, selected.textCount)
                ? Fingerprinter.fingerprintLowInfo(packageName, info.windowId, info.pageClass)
                : Fingerprinter.fingerprintExact(selected.text, packageName, info.windowId, info.pageClass);
        logCaptureDiagnostics(
                capture, scope, selected, rootTree, eventSourceTree,
                collectionDelay, complete);
        return new SnapshotJob(capture.context, snapshot, verificationFingerprint,
                info.capturedAtMillis, capture.attempt, complete, dedupeEligible);
    }
    
    /**
     * Logs nothing for an ordinary capture, meaning one with a known page class, at least one node
     * and one text, a complete stop and under 500 ms of queue delay. Anything else writes the full
     * diagnostic line.
     */
    public static void logCaptureDiagnostics(PendingCapture request,
                                             String scope,
                                             TraversalResult selected,
                                             TraversalResult rootTree,
                                             TraversalResult eventSourceTree,
                                             long queueDelay,
                                             boolean complete) {
        boolean ordinarySuccess = !request.eventInfo.pageClass.isEmpty()
                && !selected.nodes.isEmpty()
                && selected.textCount != ZERO_INT
                && "complete".equals(selected.stopReason)
                && queueDelay < 500L;
        if (ordinarySuccess) {
            return;
        }
        FileLogger.getInstance()
                .logDebug(
                        "规则录制快照诊断 session=%s trace=%d sequence=%d package=%s "
                                + "activity=%s eventClass=%s eventType=%d window=%d sourcePresent=%s "
                                + "rootPresent=%s scope=%s nodes=%d texts=%d stop=%s complete=%s "
                                + "queueDelay=%dms collectorPending=%d rootStop=%s rootNodes=%d "
                                + "rootTexts=%d sourceStop=%s sourceNodes=%d sourceTexts=%d "
                                + "immediateScope=%s immediateStop=%s immediateNodes=%d "
                                + "immediateTexts=%d",
                        shortId(request.attempt.getSessionId()),
                        request.eventInfo.sequence,
                        request.attempt.getSequence(),
                        request.eventInfo.packageName,
                        request.eventInfo.pageClass,
                        request.eventInfo.eventClass,
                        request.eventInfo.eventType,
                        request.eventInfo.windowId,
                        request.sourcePresent,
                        request.windowRootPresent,
                        scope,
                        selected.nodes.size(),
                        selected.textCount,
                        selected.stopReason,
                        complete,
                        queueDelay,
                        request.collectorPending,
                        rootTree == null ? "not_attempted" : rootTree.stopReason,
                        rootTree == null ? ZERO_INT : rootTree.nodes.size(),
                        rootTree == null ? ZERO_INT : rootTree.textCount,
                        eventSourceTree == null ? "not_attempted"
                                : eventSourceTree.stopReason,
                        eventSourceTree == null ? ZERO_INT : eventSourceTree.nodes.size(),
                        eventSourceTree == null ? ZERO_INT : eventSourceTree.textCount,
                        request.immediateScope,
                        request.evidence == null ? "not_attempted" : request.evidence.stopReason,
                        request.evidence == null ? ZERO_INT : request.evidence.nodes.size(),
                        request.evidence == null ? ZERO_INT : request.evidence.textCount
                );
    }
    
    /**
     * Runs on the writer thread, so the comparison with the previous reason and the write happen
     * in submission order. A successful write releases the handle with the fingerprint and
     * completeness, and a failed write stops the session with reason write_failed.
     */
    public final void persistCapture(SnapshotJob job) {
        if (job.dedupeEligible && job.attempt.matchesLastReason(job.dedupeKey)) {
            // 与上一份快照指纹相同，记为重复而不写盘。
            job.attempt.cancel();
            return;
        }
        try {
            File dir = ensureSnapshotDir(job.context);
            // File names have the form capturedMillis_sequence_snapshotId.json, with the sequence
            // padded to ten digits, for example 1234_0000000042_<id>.json.
            File snapshotFile = new File(dir, String.format(Locale.US, "%d_%010d_%s.json",
                    job.capturedAtMillis, job.attempt.getSequence(),
                    job.snapshot.get("snapshot_id")
                            .getAsString()));
            writeJsonAtomic(snapshotFile, job.snapshot);
            job.attempt.releaseWithReason(job.dedupeKey, job.isComplete);
        } catch (Throwable error) {
            FileLogger.getInstance()
                    .logDebug("规则录制写盘失败 sequence=%d type=%s", job.attempt.getSequence(),
                            error.getClass()
                                    .getSimpleName());
            failCapture(job.attempt, "write_failed");
        }
    }
    
    /**
     * Creates the directory if it is missing and throws if that fails. startSession calls it
     * before closing the old session, so a storage failure leaves the old session running.
     */
    public final File ensureSnapshotDir(Context context) {
        File dir = new File(context.getNoBackupFilesDir(), SNAPSHOT_DIR_PATH);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Unable to create snapshot directory");
        }
        return dir;
    }
    
    /**
     * Does not create the directory and returns an empty array when it is missing. Temporary
     * .json.tmp files do not end in .json and are skipped.
     */
    public final File[] listSnapshotFiles(Context context) {
        File dir = new File(context.getNoBackupFilesDir(), SNAPSHOT_DIR_PATH);
        File[] files = dir.listFiles(file -> file.isFile()
                && file.getName()
                .endsWith(".json"));
        return files == null ? new File[0] : files;
    }
    
    public final JsonObject deviceInfo() {
        JsonObject value = new JsonObject();
        value.addProperty("manufacturer", Build.MANUFACTURER);
        value.addProperty("model", Build.MODEL);
        value.addProperty("sdk", Build.VERSION.SDK_INT);
        value.addProperty("android", Build.VERSION.RELEASE);
        return value;
    }
    
    /**
     * Uses the long version code from Android P onward and the int field before that. A package
     * that is not installed gets "" and 0.
     */
    public final JsonObject appMetadata(Context context, String packageName) {
        JsonObject value = new JsonObject();
        value.addProperty("package_name", packageName);
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(packageName, ZERO_INT);
            value.addProperty("version_name", info.versionName == null ? "" : info.versionName);
            value.addProperty("version_code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : (long) info.versionCode);
        } catch (PackageManager.NameNotFoundException error) {
            value.addProperty("version_name", "");
            value.addProperty("version_code", ZERO_INT);
        }
        return value;
    }
    
    /**
     * Writes to a .tmp sibling, forces it to disk, then renames it over the target, so readers
     * never see a half-written file. When the rename fails, the temp file is deleted and an
     * exception is thrown.
     */
    public final void writeJsonAtomic(File file, JsonElement payload) throws Exception {
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temp);
             OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
            gson.toJson(payload, writer);
            writer.flush();
            stream.getFD()
                    .sync();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IllegalStateException("Unable to publish snapshot file");
        }
    }
    
    /**
     * Not synchronized itself. Its callers in this class hold the monitor. It lists the snapshot
     * directory on each call, and recordingComplete is true when no session exists or when the
     * session is finished with zero failed and dropped counts.
     */
    public final Map<String, Object> buildStatus(Context context) {
        CaptureSession s = session;
        boolean active = isRecording();
        Map<String, Object> status = new HashMap<>();
        status.put("active", active);
        status.put("draining", s != null && s.isDraining());
        status.put("complete", s != null && s.isFinished());
        status.put("sessionId", s == null ? "" : s.getSessionId());
        List<String> packages = new ArrayList<>(targetPackages);
        status.put("targetPackage", packages.isEmpty() ? "" : packages.get(ZERO_INT));
        status.put("targetPackages", packages);
        status.put("currentPackage", currentPackage);
        status.put("activityName", currentActivity);
        status.put("capturedCount", s == null ? ZERO_INT : s.getReleasedCount());
        status.put("acceptedCount", s == null ? ZERO_INT : s.getIssuedCount());
        status.put("pendingCount", s == null ? ZERO_INT : s.getPendingCount());
        status.put("duplicateCount", s == null ? ZERO_INT : s.getCancelledCount());
        status.put("coalescedCount", s == null ? ZERO_INT : s.getCompletedCount());
        status.put("collectorPendingCount", pendingCollections.get());
        status.put("collectorQueueSize", captureQueue.size());
        status.put("ocrPendingCount", pendingOcr.get());
        status.put("incompleteCount", s == null ? ZERO_INT : s.getFailedCount());
        status.put("failedCount", s == null ? ZERO_INT : s.getDroppedCount());
        status.put("storedCount", listSnapshotFiles(context).length);
        status.put("maxSnapshots", s == null ? ZERO_INT : s.getMaxSnapshots());
        status.put("expiresAt", expiresAtMillis);
        status.put("terminationReason", s == null ? "" : s.getCloseReason());
        status.put("recordingComplete", s == null || (s.isFinished()
                && s.getDroppedCount() == ZERO_INT
                && s.getFailedCount() == ZERO_INT));
        status.put("redacted", Boolean.TRUE);
        status.put("redactionProfile", "best_effort_v1");
        status.put("manualReviewRequired", Boolean.TRUE);
        return status;
    }
    
    /**
     * Same publish pattern as writeJsonAtomic. gzip.finish writes the trailer before the sync, so
     * the renamed file is a complete gzip stream.
     */
    public final void writeGzipJson(File file, JsonElement payload) throws Exception {
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temp);
             GZIPOutputStream gzip = new GZIPOutputStream(stream);
             OutputStreamWriter writer = new OutputStreamWriter(gzip, StandardCharsets.UTF_8)) {
            gson.toJson(payload, writer);
            writer.flush();
            gzip.finish();
            stream.getFD()
                    .sync();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IllegalStateException("Unable to publish export file");
        }
    }
    
    /**
     * Starts from the resource display metrics, then replaces them with the real display metrics
     * when those are positive. It looks up the event window's screen bounds and always recycles
     * the window list. Any failure leaves the earlier values in place.
     */
    public final DisplayInfo displayInfo(AccessibilityService service, int windowId) {
        int width = 0;
        int height = 0;
        float density = 0F;
        int densityDpi = ZERO_INT;
        int rotation = -1;
        Rect bounds = null;
        try {
            DisplayMetrics metrics = service.getResources()
                    .getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
            density = metrics.density;
            densityDpi = metrics.densityDpi;
        } catch (Throwable ignored) {
            // 显示信息只影响元数据，不能影响规则采集。
        }
        try {
            WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager == null ? null : windowManager.getDefaultDisplay();
            if (display != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getRealMetrics(metrics);
                // Width and height are replaced only together, so a zero in either keeps the pair
                // from the resources.
                if (metrics.widthPixels > ZERO_INT && metrics.heightPixels > ZERO_INT) {
                    width = metrics.widthPixels;
                    height = metrics.heightPixels;
                }
                if (metrics.density > 0F) {
                    density = metrics.density;
                }
                if (metrics.densityDpi > ZERO_INT) {
                    densityDpi = metrics.densityDpi;
                }
                rotation = display.getRotation();
            }
        } catch (Throwable ignored) {
        }
        List<AccessibilityWindowInfo> windows = null;
        try {
            windows = service.getWindows();
            if (windows != null) {
                for (AccessibilityWindowInfo window : windows) {
                    if (window != null && window.getId() == windowId) {
                        bounds = new Rect();
                        window.getBoundsInScreen(bounds);
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
        } finally {
            recycleWindows(windows);
        }
        return new DisplayInfo(width, height, density, densityDpi, rotation, bounds);
    }
    
    /**
     * Summaries are always written, with attempted false, zero counts and not_attempted when a
     * tree was not traversed, so every snapshot has the same diagnostic fields.
     */
    public static void putCaptureSummary(JsonObject diagnostics,
                                         String sourceLabel,
                                         TraversalResult result) {
        JsonObject summary = new JsonObject();
        summary.addProperty("attempted", result != null);
        summary.addProperty("node_count", result == null ? ZERO_INT : result.nodes.size());
        summary.addProperty("text_count", result == null ? ZERO_INT : result.textCount);
        summary.addProperty("stop_reason", result == null ? "not_attempted" : result.stopReason);
        diagnostics.add(sourceLabel, summary);
    }
    
    /**
     * Only the most recent click is considered. Example: click at 10_000 and snapshot at 11_200
     * differ by 1_200, which is within 1_500, so the click is attached; a snapshot at 11_600 gets
     * nothing.
     */
    public final void putTransitionEvent(JsonObject event, String packageName, long elapsedMillis) {
        EventRecord last = lastClickEvent;
        if (last != null && last.packageName.equals(packageName)
                && Math.abs(last.elapsedMillis - elapsedMillis) <= TRANSITION_WINDOW_MILLIS) {
            event.add("transition_event", last.toClickJson());
        }
    }
    
    /**
     * OCR is waited for first, because screenshot results and their writes arrive later. A no-op
     * task is then queued on each single-thread executor; when it runs, all work queued before it
     * is done. The collector is waited on before the writer because collector work submits writes.
     */
    public final void awaitIdle() throws InterruptedException {
        awaitOcrIdle();
        CountDownLatch collectorLatch = new CountDownLatch(1);
        collectorExecutor.execute(collectorLatch::countDown);
        collectorLatch.await();
        CountDownLatch writerLatch = new CountDownLatch(1);
        writerExecutor.execute(writerLatch::countDown);
        writerLatch.await();
    }
    
    /**
     * The loop waits again after early wakeups and recomputes the remaining time, so the total
     * wait stays within OCR_WAIT_MILLIS from entry.
     */
    public final void awaitOcrIdle() throws InterruptedException {
        long deadline = SystemClock.elapsedRealtime() + OCR_WAIT_MILLIS;
        synchronized (ocrLock) {
            while (pendingOcr.get() > 0) {
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0L) {
                    throw new IllegalStateException("Timed out finalizing OCR recording");
                }
                ocrLock.wait(remaining);
            }
        }
    }
    
    /**
     * Keeps only the source's class name and view id. The source node is always released in
     * finally, so the returned state holds no nodes and uses scope event_metadata.
     */
    public static CaptureState captureEventMetadata(AccessibilityEvent event, String packageName) {
        AccessibilityNodeInfo source = eventSourceFor(event, packageName);
        String viewId = "";
        try {
            String className = source == null ? "" : safeString(source.getClassName());
            if (source != null) {
                try {
                    viewId = safeString(source.getViewIdResourceName());
                } catch (Throwable ignored) {
                }
            }
            return new CaptureState(null, null, "event_metadata", null, "none", source != null, className, viewId,
                    false);
        } finally {
            releaseNode(source);
        }
    }
    
    /**
     * Traverses a copy, so the caller still owns and must release the original. traverse recycles
     * the copy and its children, and the result is not redacted.
     */
    public static TraversalResult captureImmediate(AccessibilityNodeInfo node, long startedAt) {
        if (node == null) {
            return TraversalResult.withStopReason("root_null");
        }
        AccessibilityNodeInfo copy = null;
        try {
            copy = AccessibilityNodeInfo.obtain(node);
            return traverse(copy, startedAt, MAX_IMMEDIATE_NODES, IMMEDIATE_DEPTH, IMMEDIATE_TIME_LIMIT, false);
        } catch (Throwable error) {
            releaseNode(copy);
            return TraversalResult.withStopReason("immediate_evidence_error");
        }
    }
    
    /**
     * The root comes from the event's window, or from the active window when that fails, and must
     * belong to the package. The small evidence traversal is taken from the source and, when
     * present, from the root, and CandidateRules picks between the two.
     */
    public static CaptureState captureWithFallback(AccessibilityService service,
                                                   AccessibilityEvent event,
                                                   String packageName) {
        AccessibilityNodeInfo source = eventSourceFor(event, packageName);
        String viewId = "";
        String className = source == null ? "" : safeString(source.getClassName());
        if (source != null) {
            try {
                viewId = safeString(source.getViewIdResourceName());
            } catch (Throwable ignored) {
            }
        }
        AccessibilityNodeInfo root = windowRootFor(service, event.getWindowId(), packageName);
        if (root == null) {
            root = activeRootFor(service, packageName);
        }
        TraversalResult sourceEvidence;
        String evidenceScope;
        if (source != null) {
            sourceEvidence = captureImmediate(source, SystemClock.elapsedRealtime());
            evidenceScope = "event_source_immediate";
        } else {
            sourceEvidence = null;
            evidenceScope = "none";
        }
        TraversalResult evidence;
        if (root != null) {
            evidence = captureImmediate(root, SystemClock.elapsedRealtime());
            // The root evidence wins when there is no source evidence or when CandidateRules
            // prefers it. Otherwise the source evidence and its event_source_immediate scope are
            // kept.
            if (sourceEvidence == null || isDuplicateEvidence(sourceEvidence, evidence)) {
                evidenceScope = "window_root_immediate";
            } else {
                evidence = sourceEvidence;
            }
        } else {
            evidence = sourceEvidence;
        }
        if (root != null) {
            // With a root, both nodes are kept, the scope is window_root and the last argument
            // records that a window root was found.
            return new CaptureState(root, source, "window_root", evidence, evidenceScope, source != null,
                    className, viewId, true);
        }
        // Without a root, the source takes the root slot so buildSnapshot traverses it in full.
        // The scope becomes event_source, or none when the source is also missing.
        return new CaptureState(source, null, source != null ? "event_source" : "none", evidence, evidenceScope,
                source != null, className, viewId, false);
    }
    
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
    
    /**
     * Null is ignored and errors from recycle are swallowed, so cleanup paths can release a node
     * that may already have been released.
     */
    public static void releaseNode(AccessibilityNodeInfo node) {
        if (node == null) {
            return;
        }
        try {
            node.recycle();
        } catch (Throwable ignored) {
        }
    }
    
    /**
     * The redacting path returns whatever Redactor gives. Only the plain path cuts text to 400
     * characters.
     */
    public static String limitText(CharSequence value, boolean redact) {
        if (redact) {
            return Redactor.redact(value);
        }
        // On the plain path null becomes "", and a 450-character label keeps only its first 400
        // characters.
        String text = safeString(value);
        if (text.length() <= MAX_TEXT_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_TEXT_LENGTH);
    }
    
    public static void recycleWindows(List<AccessibilityWindowInfo> windows) {
        if (windows == null) {
            return;
        }
        for (AccessibilityWindowInfo window : windows) {
            if (window == null) {
                continue;
            }
            try {
                window.recycle();
            } catch (Throwable ignored) {
            }
        }
    }
    
    /**
     * Returns a copy obtained before the original is recycled, so the caller owns the copy. A root
     * from another package, or any error, gives null.
     */
    public static AccessibilityNodeInfo activeRootFor(AccessibilityService service, String packageName) {
        AccessibilityNodeInfo root = null;
        AccessibilityNodeInfo copy;
        try {
            root = service.getRootInActiveWindow();
            copy = belongsToPackage(root, packageName) ? AccessibilityNodeInfo.obtain(root) : null;
        } catch (Throwable error) {
            releaseNode(root);
            return null;
        }
        releaseNode(root);
        return copy;
    }
    
    /**
     * Same pattern as activeRootFor, applied to the event source. The caller owns the returned
     * copy and must release it.
     */
    public static AccessibilityNodeInfo eventSourceFor(AccessibilityEvent event, String packageName) {
        AccessibilityNodeInfo source = null;
        AccessibilityNodeInfo copy;
        try {
            source = event.getSource();
            copy = belongsToPackage(source, packageName) ? AccessibilityNodeInfo.obtain(source) : null;
        } catch (Throwable error) {
            releaseNode(source);
            return null;
        }
        releaseNode(source);
        return copy;
    }
    
    public static String safeString(CharSequence value) {
        if (value == null) {
            return "";
        }
        return value.toString();
    }
    
    /**
     * Only the first window with a matching id is checked. Its root is copied if it belongs to the
     * package and then released, and the window list is recycled on every path.
     */
    public static AccessibilityNodeInfo windowRootFor(AccessibilityService service, int windowId, String packageName) {
        List<AccessibilityWindowInfo> windows = null;
        try {
            windows = service.getWindows();
            if (windows == null) {
                return null;
            }
            for (AccessibilityWindowInfo window : windows) {
                if (window == null || window.getId() != windowId) {
                    continue;
                }
                AccessibilityNodeInfo root = null;
                try {
                    root = window.getRoot();
                    return belongsToPackage(root, packageName) ? AccessibilityNodeInfo.obtain(root) : null;
                } catch (Throwable error) {
                    return null;
                } finally {
                    releaseNode(root);
                }
            }
            return null;
        } catch (Throwable error) {
            return null;
        } finally {
            recycleWindows(windows);
        }
    }
    
    /**
     * Changes the result in place and returns the same object. textCount was computed when the
     * result was built and is not recalculated after redaction.
     */
    public static TraversalResult redactNodes(TraversalResult result) {
        if (result == null) {
            return null;
        }
        for (JsonObject node : result.nodes) {
            redactProperty(node, "text");
            redactProperty(node, "content_description");
            redactProperty(node, "hint_text");
            redactProperty(node, "pane_title");
            redactProperty(node, "state_description");
        }
        for (int i = 0; i < result.legacyTexts.size(); i++) {
            List<String> texts = result.legacyTexts;
            texts.set(i, Redactor.redact(texts.get(i)));
        }
        return result;
    }
    
    /**
     * Missing keys and JSON nulls are left as they are. Any other value is read as a string and
     * replaced with its redacted form.
     */
    public static void redactProperty(JsonObject node, String key) {
        JsonElement value = node.get(key);
        if (value != null && !value.isJsonNull()) {
            node.addProperty(key, Redactor.redact(value.getAsString()));
        }
    }
    
    /**
     * Wraps the hardware buffer, using sRGB when no color space is given, and copies it into a
     * software ARGB_8888 bitmap that outlives the buffer. The wrapper is recycled and the buffer
     * closed in finally, and any failure returns null.
     */
    public static Bitmap decodeScreenshot(AccessibilityService.ScreenshotResult result) {
        HardwareBuffer buffer = null;
        Bitmap wrapped = null;
        try {
            buffer = result.getHardwareBuffer();
            ColorSpace colorSpace = result.getColorSpace();
            wrapped = Bitmap.wrapHardwareBuffer(buffer,
                    colorSpace == null ? ColorSpace.get(ColorSpace.Named.SRGB) : colorSpace);
            return wrapped == null ? null : wrapped.copy(Bitmap.Config.ARGB_8888, false);
        } catch (Throwable error) {
            return null;
        } finally {
            recycleBitmap(wrapped);
            if (buffer != null) {
                buffer.close();
            }
        }
    }
    
    /**
     * Counts text fields rather than nodes: a node with both text and a content description counts
     * 2, and whitespace-only values count 0.
     */
    public static int countTextNodes(List<JsonObject> nodes) {
        int count = 0;
        for (JsonObject node : nodes) {
            if (hasText(readText(node, "text"))) {
                count++;
            }
            if (hasText(readText(node, "content_description"))) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Gives 64 lowercase hex characters. The & 0xff keeps negative bytes from being sign-extended,
     * so a byte of -1 becomes ff.
     */
    public static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }
    
    /**
     * Used only to shorten ids in logs. A 36-character UUID keeps its first 8 characters, and null
     * gives "".
     */
    public static String shortId(String id) {
        if (id == null) {
            id = "";
        }
        return id.substring(0, Math.min(8, id.length()));
    }
    
    public static boolean matchesEvidence(TraversalResult current, TraversalResult candidate) {
        return isDuplicateEvidence(current, candidate);
    }
    
    /**
     * A null candidate is never chosen, and a null current result counts as 0 nodes, 0 texts and
     * stop reason "". The answer comes from CandidateRules.isBetterCandidate with the current
     * result's values passed first.
     */
    public static boolean isDuplicateEvidence(TraversalResult current, TraversalResult candidate) {
        if (candidate == null) {
            return false;
        }
        return CandidateRules.isBetterCandidate(
                current == null ? 0 : current.nodes.size(),
                current == null ? 0 : current.textCount,
                current == null ? "" : current.stopReason,
                candidate.nodes.size(),
                candidate.textCount,
                candidate.stopReason);
    }
    
    // 广度优先遍历节点树，受节点数、深度和耗时限制；遍历过的节点都会被回收。
    public static TraversalResult traverse(AccessibilityNodeInfo root,
                                           long startedAt,
                                           int maxNodes,
                                           int maxDepth,
                                           long timeLimitMillis,
                                           boolean redact) {
        // The node limit counts queued children as well as converted nodes, so children past the
        // cap are never fetched. Child errors and the depth limit are recorded only while the
        // reason is still complete, while node_limit always overwrites. Example: with a cap of 16,
        // 10 converted nodes and 6 queued, the next child triggers node_limit.
        List<JsonObject> nodes = new ArrayList<>();
        ArrayList<String> legacyTexts = new ArrayList<>();
        if (root == null) {
            return new TraversalResult(nodes, legacyTexts, "", "root_null");
        }
        Fingerprinter fingerprinter = new Fingerprinter();
        ArrayDeque<NodeEntry> queue = new ArrayDeque<>();
        // The root has parent index -1, depth 0 and sibling index 0.
        queue.add(new NodeEntry(root, -1, 0, 0));
        String stopReason;
        try {
            stopReason = "complete";
            while (!queue.isEmpty()) {
                if (nodes.size() >= maxNodes) {
                    stopReason = "node_limit";
                    break;
                }
                // Checked before each node. With the immediate 5 ms budget, a slow tree can stop
                // after only a few nodes with time_limit.
                if (SystemClock.elapsedRealtime() - startedAt >= timeLimitMillis) {
                    stopReason = "time_limit";
                    break;
                }
                NodeEntry entry = queue.removeFirst();
                AccessibilityNodeInfo node = entry.node;
                try {
                    int index = nodes.size();
                    nodes.add(nodeToJson(node, index, entry, legacyTexts, fingerprinter, redact));
                    if (entry.depth < maxDepth) {
                        int childCount = node.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            if (nodes.size() + queue.size() >= maxNodes) {
                                stopReason = "node_limit";
                                break;
                            }
                            AccessibilityNodeInfo child;
                            boolean failed;
                            try {
                                child = node.getChild(i);
                                failed = false;
                            } catch (Throwable error) {
                                child = null;
                                failed = true;
                            }
                            if (child != null) {
                                queue.addLast(new NodeEntry(child, index, entry.depth + 1, i));
                            } else {
                                failed = true;
                            }
                            // A failing or null child is skipped. Only the first such problem sets
                            // child_error, and a later node_limit replaces it.
                            if (failed && "complete".equals(stopReason)) {
                                stopReason = "child_error";
                            }
                        }
                    } else if (node.getChildCount() > 0 && "complete".equals(stopReason)) {
                        stopReason = "depth_limit";
                    }
                } catch (Throwable error) {
                    // Converting or expanding the node threw, so it is released and traversal
                    // stops. The finally block releases everything still queued.
                    stopReason = "node_error";
                    releaseNode(node);
                    break;
                }
                releaseNode(node);
            }
        } finally {
            while (!queue.isEmpty()) {
                releaseNode(queue.removeFirst().node);
            }
        }
        // The text comes from the Fingerprinter, which received every converted node's JSON and
        // raw text values in order.
        return new TraversalResult(nodes, legacyTexts, fingerprinter.finish(), stopReason);
    }
    
    /**
     * The full traversal: up to 2_000 nodes, depth 100 and 350 ms, with redaction on.
     */
    public final TraversalResult traverseFull(AccessibilityNodeInfo node, long startedAt) {
        return traverse(node, startedAt, MAX_NODES, MAX_DEPTH, FAST_TRAVERSAL_MILLIS, true);
    }
    
    /**
     * A null node gives a root_null result through traverse. An exception gives a stop reason
     * built from the class name, for example traversal_exception_nullpointerexception.
     */
    public final TraversalResult captureSafely(AccessibilityNodeInfo node, long startedAt) {
        try {
            return traverseFull(node, startedAt);
        } catch (Throwable error) {
            releaseNode(node);
            return TraversalResult.withStopReason("traversal_exception_"
                    + error.getClass().getSimpleName().toLowerCase(Locale.US));
        }
    }
    
    /**
     * A missing key or JSON null gives "". A value that is an object or array throws from
     * getAsString.
     */
    public static String readText(JsonObject json, String key) {
        JsonElement value = json.get(key);
        if (value != null && !value.isJsonNull()) {
            return value.getAsString();
        }
        return "";
    }
    
    public static boolean hasText(CharSequence value) {
        return value != null && !value.toString().trim().isEmpty();
    }
    
    /**
     * True only when the active window's root reports exactly this package. A missing root, a
     * missing package or any error gives false.
     */
    public static boolean isActivePackage(AccessibilityService service, String packageName) {
        AccessibilityNodeInfo root = null;
        boolean active;
        try {
            root = service.getRootInActiveWindow();
            CharSequence rootPackage = root == null ? null : root.getPackageName();
            active = rootPackage != null && packageName.contentEquals(rootPackage);
        } catch (Throwable error) {
            releaseNode(root);
            return false;
        }
        releaseNode(root);
        return active;
    }
    
    /**
     * A null node, a null or empty package name, or a node with no package never matches.
     */
    public static boolean belongsToPackage(AccessibilityNodeInfo node, String packageName) {
        if (node != null && packageName != null && !packageName.isEmpty()) {
            CharSequence nodePackage = node.getPackageName();
            return nodePackage != null && packageName.contentEquals(nodePackage);
        }
        return false;
    }
    
    /**
     * Formats with Locale.US only when arguments are given and sends the line to the sensitive
     * log. Any logging failure is swallowed so it cannot break capture.
     */
    public static void logQuietly(String format, Object... args) {
        try {
            FileLogger.getInstance()
                    .logSensitive(args.length != 0 ? String.format(Locale.US, format, args) : format);
        } catch (Throwable ignored) {
        }
    }
    
    /**
     * Password fields become <PASSWORD> and other editable fields become <EDITABLE> when they hold
     * text, otherwise ""; the rest goes through limitText. The first non-empty of text and
     * description, chosen by Redactor.firstNonEmpty, goes into the legacy list. The Fingerprinter
     * receives the JSON string together with the raw text values.
     */
    public static JsonObject nodeToJson(AccessibilityNodeInfo node,
                                 int index,
                                 NodeEntry entry,
                                 List<String> legacyTexts,
                                 Fingerprinter fingerprinter,
                                 boolean redact) {
        JsonObject json = new JsonObject();
        json.addProperty("index", index);
        json.addProperty("parent_index", entry.parentIndex);
        json.addProperty("depth", entry.depth);
        json.addProperty("sibling_index", entry.siblingIndex);
        boolean password = node.isPassword();
        boolean editable = node.isEditable();
        CharSequence text = node.getText();
        CharSequence contentDescription = node.getContentDescription();
        String textValue;
        if (password) {
            textValue = hasText(text) ? "<PASSWORD>" : "";
        } else if (!editable) {
            textValue = limitText(text, redact);
        } else {
            textValue = hasText(text) ? "<EDITABLE>" : "";
        }
        String descriptionValue;
        if (password) {
            descriptionValue = hasText(contentDescription) ? "<PASSWORD>" : "";
        } else if (!editable) {
            descriptionValue = limitText(contentDescription, redact);
        } else {
            descriptionValue = hasText(contentDescription) ? "<EDITABLE>" : "";
        }
        json.addProperty("text", textValue);
        json.addProperty("content_description", descriptionValue);
        CharSequence legacy = Redactor.firstNonEmpty(text, contentDescription);
        String legacyText;
        if (hasText(legacy)) {
            if (password) {
                legacyText = "<PASSWORD>";
            } else if (!editable) {
                legacyText = limitText(legacy, redact);
            } else {
                legacyText = "<EDITABLE>";
            }
        } else {
            legacyText = "";
        }
        // The legacy list holds at most 100 entries. From the 101st text on, the node gets a null
        // index and its text is not stored.
        if (!legacyText.isEmpty() && legacyTexts.size() < 100) {
            json.addProperty("legacy_text_index", legacyTexts.size());
            legacyTexts.add(legacyText);
        } else {
            json.add("legacy_text_index", JsonNull.INSTANCE);
        }
        json.addProperty("view_id", safeString(node.getViewIdResourceName()));
        json.addProperty("class_name", safeString(node.getClassName()));
        json.addProperty("package_name", safeString(node.getPackageName()));
        json.addProperty("child_count", node.getChildCount());
        Rect rect = new Rect();
        node.getBoundsInScreen(rect);
        JsonObject bounds = new JsonObject();
        bounds.addProperty("left", rect.left);
        bounds.addProperty("top", rect.top);
        bounds.addProperty("right", rect.right);
        bounds.addProperty("bottom", rect.bottom);
        json.add("bounds", bounds);
        json.addProperty("visible", node.isVisibleToUser());
        json.addProperty("clickable", node.isClickable());
        json.addProperty("enabled", node.isEnabled());
        json.addProperty("editable", editable);
        json.addProperty("focusable", node.isFocusable());
        json.addProperty("password", password);
        json.addProperty("scrollable", node.isScrollable());
        json.addProperty("checkable", node.isCheckable());
        json.addProperty("checked", node.isChecked());
        json.addProperty("selected", node.isSelected());
        int sdk = Build.VERSION.SDK_INT;
        CharSequence hintText = null;
        // Hint text is read from Android O, pane title from P and state description from R. On
        // older versions these keys are absent, and redactNodes skips them.
        if (sdk >= Build.VERSION_CODES.O) {
            hintText = node.getHintText();
            json.addProperty("hint_text", password ? "" : limitText(hintText, redact));
        }
        CharSequence paneTitle = null;
        if (sdk >= Build.VERSION_CODES.P) {
            paneTitle = node.getPaneTitle();
            json.addProperty("pane_title", password ? "" : limitText(paneTitle, redact));
        }
        CharSequence stateDescription = null;
        if (sdk >= Build.VERSION_CODES.R) {
            stateDescription = node.getStateDescription();
            // State description is blanked for editable fields as well as passwords, whereas hint
            // text and pane title are blanked only for passwords.
            json.addProperty("state_description", !password && !editable ? limitText(stateDescription, redact) : "");
        }
        fingerprinter.addParts(json.toString(), text, contentDescription, hintText, paneTitle, stateDescription);
        return json;
    }
    
    /**
     * The event's fields are copied on the event thread into final fields, so the collector and
     * OCR paths never read the AccessibilityEvent itself.
     */
    public static final class EventMetadata {
        public final String packageName;
        public final int eventType;
        public final long eventTime;
        public final int contentChangeTypes;
        public final int windowId;
        public final String eventClass;
        public final String activityName;
        public final String pageClass;
        public final long capturedAtMillis;
        public final long elapsedRealtimeAtEvent;
        public final long sequence;
        
        public EventMetadata(String packageName,
                             int eventType,
                             long eventTime,
                             int contentChangeTypes,
                             int windowId,
                             String eventClass,
                             String activityName,
                             String pageClass,
                             long capturedAtMillis,
                             long elapsedRealtimeAtEvent,
                             long sequence) {
            this.packageName = packageName;
            this.eventType = eventType;
            this.eventTime = eventTime;
            this.contentChangeTypes = contentChangeTypes;
            this.windowId = windowId;
            this.eventClass = eventClass;
            this.activityName = activityName;
            this.pageClass = pageClass;
            this.capturedAtMillis = capturedAtMillis;
            this.elapsedRealtimeAtEvent = elapsedRealtimeAtEvent;
            this.sequence = sequence;
        }
        
        /**
         * A null package, activity name or page class becomes "". The event's own class name goes
         * through safeString.
         */
        public static EventMetadata create(AccessibilityEvent event,
                                           String packageName,
                                           String activityName,
                                           String pageClass,
                                           long capturedAtMillis,
                                           long elapsedRealtimeAtEvent,
                                           long sequence) {
            return new EventMetadata(
                    packageName == null ? "" : packageName,
                    event.getEventType(),
                    event.getEventTime(),
                    event.getContentChangeTypes(),
                    event.getWindowId(),
                    safeString(event.getClassName()),
                    activityName == null ? "" : activityName,
                    pageClass == null ? "" : pageClass,
                    capturedAtMillis,
                    elapsedRealtimeAtEvent,
                    sequence
            );
        }
    }
    
    /**
     * Holds one queued capture. Its root and source nodes and its claim flags are guarded by the
     * object's own monitor, because the event thread and the collector thread both touch them.
     */
    public static final class PendingCapture {
        public final  Context                context;
        public AccessibilityNodeInfo rootNode;
        public AccessibilityNodeInfo sourceNode;
        public final  String                 scope;
        public final  TraversalResult        evidence;
        public final  String                 immediateScope;
        public final  boolean                sourcePresent;
        public final  boolean                windowRootPresent;
        public final  EventMetadata          eventInfo;
        public final  CaptureSession.SnapshotHandle attempt;
        public        int                     collectorPending;
        public        boolean                 claimed;
        public        boolean                 fullTreeRetained;
        public final  DisplayInfo            displayInfo;
        
        public PendingCapture(Context context,
                              AccessibilityNodeInfo rootNode,
                              AccessibilityNodeInfo sourceNode,
                              String scope,
                              TraversalResult evidence,
                              String immediateScope,
                              boolean sourcePresent,
                              boolean windowRootPresent,
                              EventMetadata eventInfo,
                              DisplayInfo displayInfo,
                              CaptureSession.SnapshotHandle attempt,
                              int collectorPending) {
            this.context = context;
            this.rootNode = rootNode;
            this.sourceNode = sourceNode;
            this.scope = scope;
            this.evidence = evidence;
            this.immediateScope = immediateScope;
            this.sourcePresent = sourcePresent;
            this.windowRootPresent = windowRootPresent;
            this.eventInfo = eventInfo;
            this.displayInfo = displayInfo;
            this.attempt = attempt;
            this.collectorPending = collectorPending;
        }
        
        public synchronized boolean hasNodes() {
            return rootNode != null || sourceNode != null;
        }
        
        /**
         * Fails when the nodes are already gone or already claimed. fullTreeRetained stays true
         * after unclaim, so diagnostics report what was decided when the capture was accepted.
         */
        public synchronized boolean tryClaim() {
            if (!hasNodes() || claimed) {
                return false;
            }
            claimed = true;
            fullTreeRetained = true;
            return true;
        }
        
        /**
         * Hands the node to the caller and clears the field, so a later releaseNodes does not
         * recycle it a second time.
         */
        public synchronized AccessibilityNodeInfo takeSourceNode() {
            AccessibilityNodeInfo current = sourceNode;
            sourceNode = null;
            return current;
        }
        
        public synchronized AccessibilityNodeInfo takeRootNode() {
            AccessibilityNodeInfo current = rootNode;
            rootNode = null;
            return current;
        }
        
        /**
         * Recycles whichever nodes are still held and clears both fields. Calling it again does
         * nothing.
         */
        public synchronized void releaseNodes() {
            releaseNode(rootNode);
            releaseNode(sourceNode);
            rootNode = null;
            sourceNode = null;
        }
        
        /**
         * Returns true only on the first call after a successful claim, which lets releaseCapture
         * lower immediateCaptureCount just once.
         */
        public synchronized boolean unclaim() {
            if (!claimed) {
                return false;
            }
            claimed = false;
            return true;
        }
        
        /**
         * A negative count is stored as 0.
         */
        public synchronized void setPendingCount(int pendingCount) {
            collectorPending = Math.max(ZERO_INT, pendingCount);
        }
        
        public synchronized boolean isFullTreeRetained() {
            return fullTreeRetained;
        }
    }
    
    /**
     * dedupeKey holds the verification fingerprint, which persistCapture compares with the
     * previous one when dedupeEligible is set.
     */
    public static final class SnapshotJob {
        public final Context                         context;
        public final JsonObject                       snapshot;
        public final String                          dedupeKey;
        public final long                            capturedAtMillis;
        public final CaptureSession.SnapshotHandle attempt;
        public final boolean                         isComplete;
        public final boolean                         dedupeEligible;
        
        public SnapshotJob(Context context,
                           JsonObject snapshot,
                           String dedupeKey,
                           long capturedAtMillis,
                           CaptureSession.SnapshotHandle attempt,
                           boolean isComplete,
                           boolean dedupeEligible) {
            this.context = context;
            this.snapshot = snapshot;
            this.dedupeKey = dedupeKey;
            this.capturedAtMillis = capturedAtMillis;
            this.attempt = attempt;
            this.isComplete = isComplete;
            this.dedupeEligible = dedupeEligible;
        }
    }
    
    /**
     * The bounds are copied into a new Rect, so later changes to the caller's Rect do not reach
     * the stored metadata. A rotation of -1 means unknown.
     */
    public static final class DisplayInfo {
        public final int          widthPixels;
        public final int          heightPixels;
        public final float        density;
        public final int          densityDpi;
        public final int          rotation;
        public final Rect         windowBounds;
        
        public DisplayInfo(int widthPixels,
                           int heightPixels,
                           float density,
                           int densityDpi,
                           int rotation,
                           Rect windowBounds) {
            this.widthPixels = widthPixels;
            this.heightPixels = heightPixels;
            this.density = density;
            this.densityDpi = densityDpi;
            this.rotation = rotation;
            this.windowBounds = windowBounds == null
                    ? null
                    : new Rect(windowBounds);
        }
    }
    
    /**
     * Used only on the event thread. The stopReason field actually holds the evidence scope, and
     * complete records whether a window root was found.
     */
    public static final class CaptureState {
        public AccessibilityNodeInfo rootNode;
        public AccessibilityNodeInfo sourceNode;
        public final String          scope;
        public final TraversalResult immediate;
        public final String          stopReason;
        public final boolean         sourcePresent;
        public final String          className;
        public final String          viewId;
        public final boolean         complete;
        
        public CaptureState(AccessibilityNodeInfo rootNode,
                            AccessibilityNodeInfo sourceNode,
                            String scope,
                            TraversalResult immediate,
                            String stopReason,
                            boolean sourcePresent,
                            String className,
                            String viewId,
                            boolean complete) {
            this.rootNode = rootNode;
            this.sourceNode = sourceNode;
            this.scope = scope;
            this.immediate = immediate;
            this.stopReason = stopReason;
            this.sourcePresent = sourcePresent;
            this.className = className == null ? "" : className;
            this.viewId = viewId == null ? "" : viewId;
            this.complete = complete;
        }
        
        /**
         * recycleNodes frees the nodes. clearNodes only forgets them, and is used once ownership
         * has passed to a PendingCapture.
         */
        public void recycleNodes() {
            releaseNode(rootNode);
            releaseNode(sourceNode);
            clearNodes();
        }
        
        public void clearNodes() {
            rootNode = null;
            sourceNode = null;
        }
    }
    
    /**
     * A click record with nulls replaced by "". It serves both as the export event and as the
     * transition_event attached to nearby snapshots.
     */
    public static final class EventRecord {
        public final String  sessionId;
        public final long    traceId;
        public final long    elapsedMillis;
        public final String  packageName;
        public final String  className;
        public final boolean sourcePresent;
        public final String  sourceClassName;
        public final String  sourceViewId;
        
        public EventRecord(String sessionId,
                           long traceId,
                           long elapsedMillis,
                           String packageName,
                           String className,
                           boolean sourcePresent,
                           String sourceClassName,
                           String sourceViewId) {
            this.sessionId = sessionId == null ? "" : sessionId;
            this.traceId = traceId;
            this.elapsedMillis = elapsedMillis;
            this.packageName = packageName == null ? "" : packageName;
            this.className = className == null ? "" : className;
            this.sourcePresent = sourcePresent;
            this.sourceClassName = sourceClassName == null ? "" : sourceClassName;
            this.sourceViewId = sourceViewId == null ? "" : sourceViewId;
        }
        
        public static EventRecord create(String sessionId,
                                         long traceId,
                                         long elapsedMillis,
                                         String packageName,
                                         String className,
                                         CaptureState capture) {
            return new EventRecord(
                    sessionId,
                    traceId,
                    elapsedMillis,
                    packageName,
                    className,
                    capture != null && capture.sourcePresent,
                    capture == null ? "" : capture.className,
                    capture == null ? "" : capture.viewId
            );
        }
        
        /**
         * Builds on the click JSON and adds kind, session id and elapsed time for the export's
         * events array.
         */
        public JsonObject toEventJson() {
            JsonObject event = toClickJson();
            event.addProperty("kind", "accessibility_event");
            event.addProperty("session_id", sessionId);
            event.addProperty("elapsed_realtime_millis", elapsedMillis);
            return event;
        }
        
        /**
         * The source class and view id are added only when they are non-empty.
         */
        public JsonObject toClickJson() {
            JsonObject event = new JsonObject();
            event.addProperty("type", AccessibilityEvent.TYPE_VIEW_CLICKED);
            event.addProperty("name", "view_clicked");
            event.addProperty("trace_id", traceId);
            event.addProperty("class_name", className);
            event.addProperty("source_present", sourcePresent);
            if (!sourceClassName.isEmpty()) {
                event.addProperty("source_class_name", sourceClassName);
            }
            if (!sourceViewId.isEmpty()) {
                event.addProperty("source_view_id", sourceViewId);
            }
            return event;
        }
    }
    
    /**
     * textCount is computed once in the constructor from the nodes as passed in. The lists are not
     * copied, so redactNodes changes them in place.
     */
    public static final class TraversalResult {
        public final List<JsonObject> nodes;
        public final List<String> legacyTexts;
        public final String text;
        public final String stopReason;
        public final int textCount;
        
        public TraversalResult(List<JsonObject> nodes,
                               List<String> legacyTexts,
                               String text,
                               String stopReason) {
            this.nodes = nodes;
            this.legacyTexts = legacyTexts;
            this.text = text;
            this.stopReason = stopReason;
            this.textCount = countTextNodes(nodes);
        }
        
        /**
         * An empty result that carries only a stop reason, used for a null root or a traversal
         * error.
         */
        public static TraversalResult withStopReason(String stopReason) {
            return new TraversalResult(new ArrayList<>(), new ArrayList<>(), "", stopReason);
        }
    }
    
    /**
     * One queue entry in traverse. parentIndex and siblingIndex are written into the node JSON, so
     * a tree can be rebuilt from the flat node list.
     */
    public static final class NodeEntry {
        public final AccessibilityNodeInfo node;
        public final int parentIndex;
        public final int depth;
        public final int siblingIndex;
        
        public NodeEntry(AccessibilityNodeInfo node, int parentIndex, int depth, int siblingIndex) {
            this.node = node;
            this.parentIndex = parentIndex;
            this.depth = depth;
            this.siblingIndex = siblingIndex;
        }
    }
}
