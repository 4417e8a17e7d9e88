/*
 * Keeps one process-wide bridge that hands incoming app links to the Dart side over a method
 * channel and asks it to open a quick-add screen after a resume. Links go through handleUri into
 * the EventQueue ledger. drainQueue then sends them one at a time through dispatchLink, and failed
 * attempts are retried after a backoff delay. Attach and detach calls from the activity decide
 * which engine owns the channel. The engine is kept alive through configuration changes,
 * outstanding replies and pending quick-add requests, and releaseEngineIfUnused destroys it only
 * once none remain. Generation counters let late replies from an earlier session be ignored.
 */
package app.bridge;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.garmevan.mutongji.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.UUID;

public final class BookkeepingBridge {

    /**
     * How long a retained engine waits after a configuration-change detach for the recreated
     * activity to reattach before it may be destroyed.
     */
    public static final long GRACE_PERIOD_MS = 5_000L;
    public static final BookkeepingBridge INSTANCE = new BookkeepingBridge();

    public final Handler eventQueue = new Handler(Looper.getMainLooper());
    public final EventQueue ledger = new EventQueue();
    /**
     * Held weakly so the bridge never keeps a finished activity alive; it starts empty and an
     * empty reference counts as no activity.
     */
    public WeakReference<MainActivity> activityRef = new WeakReference<>(null);
    /**
     * attachedEngine owns the current channel, while pendingEngine is the engine kept beyond its
     * activity's life; they are usually the same engine, and only pendingEngine is ever destroyed
     * by releaseEngineIfUnused.
     */
    public FlutterEngine attachedEngine;
    public FlutterEngine pendingEngine;
    public MethodChannel channel;
    /**
     * Incremented by resetSession; a link reply whose captured generation no longer matches is
     * dropped.
     */
    public long generation;
    public boolean resumed;
    public boolean visible;
    public boolean quickAddPending;
    /**
     * Numbers each quick-add request so replies to an earlier request, or to one sent before
     * resetSession, are ignored.
     */
    public long quickAddGeneration;
    /**
     * Both tasks are null whenever nothing is scheduled, which the schedule and cancel methods
     * rely on.
     */
    public Runnable retryTask;
    public Runnable gracePeriodTask;

    public static BookkeepingBridge getInstance() {

        return INSTANCE;
    }

    public static boolean isEngineRunning(final FlutterEngine engine) {

        return engine != null && engine.getDartExecutor().isExecutingDart();
    }

    public static void destroyEngine(final FlutterEngine engine) {

        try {

            engine.destroy();
        }
        catch (final RuntimeException ignored) {
        }
    }

    /**
     * Destroys the retained engine only when no activity holds it, no grace timer runs, no link
     * reply is outstanding and no quick-add reply is awaited; otherwise the last of those to
     * finish calls back here.
     */
    public final void releaseEngineIfUnused() {

        if (this.activityRef.get() != null || this.gracePeriodTask != null || this.pendingEngine == null
                || this.ledger.hasInFlight() || this.quickAddPending) {
            return;
        }

        final FlutterEngine engine = this.pendingEngine;
        // The field is cleared before destroy so a re-entrant call cannot destroy the same engine
        // twice.
        this.pendingEngine = null;

        // If the destroyed engine also owns the channel, the session is reset and the channel
        // dropped so no later call goes to a dead engine.
        if (this.attachedEngine == engine) {
            resetSession();
            this.attachedEngine = null;
            this.channel = null;
        }

        destroyEngine(engine);
    }

    public void attachToActivity(final MainActivity activity, final FlutterEngine engine) {

        // Stops any grace timer so it cannot destroy the engine that is being reattached.
        cancelGracePeriod();

        // A new engine starts a fresh session with its own channel; reattaching the same engine
        // keeps the queue state, the channel and any reply in flight.
        if (this.attachedEngine != engine) {

            final FlutterEngine replacedPendingEngine = this.pendingEngine;
            resetSession();
            this.attachedEngine = engine;
            this.channel = new MethodChannel(engine.getDartExecutor()
                                                   .getBinaryMessenger(),
                                             "com.garmevan/channel");
            this.pendingEngine = null;

            // A previously retained engine of another activity is destroyed at once, since the new
            // engine replaces it.
            if (replacedPendingEngine != null && replacedPendingEngine != engine) {

                destroyEngine(replacedPendingEngine);
            }
        }

        this.activityRef = new WeakReference<>(activity);
    }

    public void detachActivity(final MainActivity activity) {

        // A detach from an activity that has already been replaced is ignored, so it cannot tear
        // down the newer activity's state.
        if (this.activityRef.get() != activity) {
            return;
        }

        this.activityRef.clear();
        cancelRetry();

        // On a configuration change the retained engine is held for the grace period instead of
        // being released right away.
        if (this.pendingEngine == this.attachedEngine && activity.isChangingConfigurations()) {

            this.gracePeriodTask = this::onGracePeriodExpired;
            this.eventQueue.postDelayed(this.gracePeriodTask, GRACE_PERIOD_MS);
        }
        else {

            releaseEngineIfUnused();
        }

        // When the engine is still retained, for example because a reply is outstanding, the
        // session survives until that reply releases it; otherwise the channel is dropped now.
        if (this.pendingEngine != this.attachedEngine) {

            resetSession();
            this.attachedEngine = null;
            this.channel = null;
        }
    }

    public final void cancelGracePeriod() {

        if (this.gracePeriodTask != null) {

            this.eventQueue.removeCallbacks(this.gracePeriodTask);
        }

        this.gracePeriodTask = null;
    }

    public final void onGracePeriodExpired() {

        // Cleared first because releaseEngineIfUnused refuses while a grace task is set.
        this.gracePeriodTask = null;
        releaseEngineIfUnused();
    }

    /**
     * Returns the retained engine, dropping it first if it no longer runs Dart.
     */
    public FlutterEngine getValidEngine() {

        if (this.pendingEngine != null && !isEngineRunning(this.pendingEngine)) {

            final FlutterEngine deadEngine = this.pendingEngine;
            this.pendingEngine = null;

            // The dead engine's channel cannot be used any more, so the session goes with it.
            if (this.attachedEngine == deadEngine) {
                resetSession();
                this.attachedEngine = null;
                this.channel = null;
            }
        }

        return this.pendingEngine;
    }

    /**
     * Retains the engine if the activity still owns it, it runs Dart and there is work left for it.
     */
    public boolean tryAttachEngine(final MainActivity expectedActivity, final FlutterEngine expectedEngine,
                                   final boolean alreadyPending) {

        // Fails if another activity or engine has taken over since the caller captured them.
        if (this.activityRef.get() != expectedActivity || expectedEngine != this.attachedEngine) {
            return false;
        }

        // Without alreadyPending this only renews an existing retention and never starts a new
        // one.
        if (!alreadyPending && this.pendingEngine != expectedEngine) {
            return false;
        }

        // Work means queued links or a resume not yet consumed.
        if (isEngineRunning(expectedEngine) && (this.ledger.hasPending() || this.resumed)) {

            this.pendingEngine = expectedEngine;
            return true;
        }

        if (this.pendingEngine == expectedEngine) {

            // Retention is dropped without destroying the engine.
            this.pendingEngine = null;
        }

        return false;
    }

    public boolean handleUri(final Uri uri) {

        // The scheme is compared case-insensitively; a null or non-matching URI is left to the
        // caller and nothing is queued.
        if (uri == null || !"mutone".equalsIgnoreCase(uri.getScheme())) return false;

        // The random id must come back unchanged in the Dart reply for the event to count as
        // handled.
        this.ledger.enqueue(UUID.randomUUID()
                                .toString(),
                            uri.toString());
        drainQueue();
        return true;
    }

    public void drainQueue() {

        final MainActivity activity = this.activityRef.get();
        if (activity == null) return;
        // Nothing is sent until an activity, a channel and a ready Flutter view all exist; a later
        // resume or retry calls this again.
        if (this.channel == null || !activity.isFlutterReady()) return;

        // A scheduled retry blocks new sends until its timer drains, and startNext allows at most
        // one link in flight.
        if (this.retryTask == null) {

            final EventQueue.InFlight attempt = this.ledger.startNext();

            if (attempt != null) {

                dispatchLink(attempt);
            }
        }

        // quickAddPending stops a second request while the first awaits its reply.
        if (this.resumed && this.visible && !this.quickAddPending) {

            openQuickAdd();
        }
    }

    public final void dispatchLink(final EventQueue.InFlight attempt) {

        // Captured so a reply arriving after resetSession is ignored.
        final long startGeneration = this.generation;

        try {

            this.channel.invokeMethod("onIncomingBookkeepingLink",
                                      attempt.event.toMap(), new MethodChannel.Result() {

                        @Override
                        public void success(final Object result) {

                            complete(result);
                        }

                        @Override
                        public void error(final String ignored, final String ignoredMessage,
                                final Object ignoredDetails) {

                            complete(null);
                        }

                        @Override
                        public void notImplemented() {

                            complete(null);
                        }

                        // All three outcomes end here; an error or a missing handler counts as a
                        // null reply, which the ledger treats as a retryable failure.
                        private void complete(final Object result) {

                            if (startGeneration != BookkeepingBridge.this.generation) return;

                            final boolean completed = BookkeepingBridge.this.ledger.completeInFlight(attempt, result);

                            if (!completed) return;

                            // A failed head with a backoff waits for a retry timer. Otherwise,
                            // after a success or when the queue is empty, drain is posted to the
                            // main looper so the next link or the quick-add request follows.
                            if (BookkeepingBridge.this.ledger.hasPending()
                                    && BookkeepingBridge.this.ledger.getBackoffMillis() != 0L) {
                                if (BookkeepingBridge.this.activityRef.get() != null) {
                                    scheduleRetry();
                                }
                            }
                            else {
                                BookkeepingBridge.this.eventQueue.post(BookkeepingBridge.this::drainQueue);
                            }

                            // This reply may have been the last thing holding the engine.
                            releaseEngineIfUnused();
                        }
                    });
        }
        catch (final RuntimeException ignored) {
            // A send that throws is recorded as a failed attempt, so the failure count and backoff
            // rise as for a failed reply.
            if (startGeneration == this.generation
                    && this.ledger.completeInFlight(attempt, null)) {
                if (this.activityRef.get() != null) {
                    scheduleRetry();
                }
                releaseEngineIfUnused();
            }
        }
    }

    public final void openQuickAdd() {

        // Set before sending so drainQueue cannot send a duplicate request while waiting.
        this.quickAddPending = true;
        final long requestGeneration = ++this.quickAddGeneration;

        try {
            this.channel.invokeMethod("openQuickAddBill", null, new MethodChannel.Result() {

                @Override
                public void success(final Object result) {

                    complete(Boolean.TRUE.equals(result));
                }

                @Override
                public void error(final String ignored, final String ignoredMessage, final Object ignoredDetails) {

                    complete(false);
                }

                @Override
                public void notImplemented() {

                    complete(false);
                }

                private void complete(final boolean opened) {

                    if (requestGeneration != BookkeepingBridge.this.quickAddGeneration) return;
                    if (!BookkeepingBridge.this.quickAddPending) return;

                    BookkeepingBridge.this.quickAddPending = false;

                    // Only a reply of exactly true clears resumed; any other outcome leaves it set
                    // so a later drain can try again.
                    if (opened) {
                        BookkeepingBridge.this.resumed = false;
                    }

                    releaseEngineIfUnused();
                }
            });
        }
        catch (final RuntimeException ignored) {
            // The resume state is kept when the request cannot be sent.
            if (requestGeneration == this.quickAddGeneration) {
                this.quickAddPending = false;
                releaseEngineIfUnused();
            }
        }
    }

    public void resume() {

        this.resumed = true;
        drainQueue();
    }

    public boolean setInteractive(final boolean interactive) {

        this.visible = interactive;
        // Only records visibility and reports resumed, without draining.
        return this.resumed;
    }

    public boolean hasPendingEvents() {

        return this.ledger.hasPending();
    }

    public boolean consumeResumed() {

        // A resume is withheld while a quick-add request may still consume it, and is handed out
        // at most once.
        if (this.resumed && !this.quickAddPending) {
            this.resumed = false;
            return true;
        }

        return false;
    }

    public boolean setQueueEnabled(final boolean enabled) {

        // Returns whether events are waiting; it never drains by itself.
        cancelRetry();
        return this.ledger.setEnabled(enabled);
    }

    /**
     * Both generations are bumped so replies to link and quick-add requests already sent are
     * ignored. The ledger is disabled and its in-flight attempt cleared, but queued links and the
     * resumed flag are kept.
     */
    public final void resetSession() {

        cancelRetry();
        this.generation++;
        this.ledger.reset();
        this.quickAddGeneration++;
        this.quickAddPending = false;
        this.visible = false;
    }

    public final void cancelRetry() {

        if (this.retryTask != null) {

            this.eventQueue.removeCallbacks(this.retryTask);
        }

        this.retryTask = null;
    }

    public final void scheduleRetry() {

        // At most one retry timer exists at a time.
        if (this.retryTask != null) {

            return;
        }

        this.retryTask = this::onRetryExpired;
        // The delay comes from the failure count, for example 2000 ms after three failures.
        this.eventQueue.postDelayed(this.retryTask, this.ledger.getBackoffMillis());
    }

    public final void onRetryExpired() {

        this.retryTask = null;
        drainQueue();
    }
}
