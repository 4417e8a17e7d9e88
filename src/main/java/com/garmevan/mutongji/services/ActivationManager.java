/*
 * Coordinates starting a trigger through one static host and runs delayed actions tied to a
 * SessionRegistry session. schedule opens a session, posts a task on the main looper and records
 * it in pendingTasks. The task runs its action only while that session is still current, and it
 * always cancels the session afterwards. cancel and refreshUi re-post themselves to the main
 * thread when called from any other thread. The host is swapped through setHost and clearHost, and
 * each reader copies it into a local once.
 */
package com.garmevan.mutongji.services;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * 触发启动协调器，维护当前会话令牌并负责状态查询。
 */
public final class ActivationManager {
    /**
     * Handler on the main looper; cancel and refreshUi compare the calling looper against it to
     * decide whether to re-post.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by session identity, so cancel can find the exact Runnable it posted and remove it
     * from the handler queue.
     */
    public static final Map<SessionRegistry.Session, Runnable> pendingTasks =
            new IdentityHashMap<>();

    /**
     * Volatile; readers copy it into a local so the null check and the later calls see the same
     * host.
     */
    public static volatile ActivationHost host;

    public enum TriggerMode {
        CONTEXTUAL_BUTTON,
        FLOATING_BUBBLE,
        QUICK_TILE;

        /**
         * Builds a new array on each call, so a caller may change it without affecting other
         * callers.
         */
        public static TriggerMode[] all() {
            return new TriggerMode[] {CONTEXTUAL_BUTTON, FLOATING_BUBBLE, QUICK_TILE};
        }
    }

    public static final class ActivationToken {
        public final String label;
        public final int version;

        public ActivationToken(String label, int version) {
            this.label = label;
            this.version = version;
        }
    }

    public interface ActivationHost {
        boolean start(TriggerMode mode);

        ActivationToken currentToken();

        boolean isRunning();

        default void stop() {
            halt();
        }

        void halt();

        void setActive(boolean paused);
    }

    public static boolean isAvailable() {
        ActivationHost h = host;
        return ScreenshotPolicy.supportsFeature(Build.VERSION.SDK_INT, h != null && h.isRunning());
    }

    public static SessionRegistry.Session schedule(
            String mode, long delayMillis, Runnable action) {
        // begin returns null while another session is current, so only one scheduled action can
        // exist at a time.
        SessionRegistry.Session session = SessionRegistry.begin(mode);
        if (session == null) {
            return null;
        }
        Runnable task =
                () -> {
                    // The session was released or replaced before the delay ran out, so the action
                    // is skipped and only its map entry is dropped.
                    if (!SessionRegistry.isCurrent(session)) {
                        pendingTasks.remove(session);
                        return;
                    }
                    try {
                        action.run();
                    } finally {
                        // Runs in finally, so the session is released and the UI refreshed even if
                        // the action throws.
                        cancel(session);
                    }
                };
        pendingTasks.put(session, task);
        mainHandler.postDelayed(task, delayMillis);
        refreshUi();
        return session;
    }

    public static void cancel(SessionRegistry.Session session) {
        if (session == null) {
            return;
        }
        if (Looper.myLooper() != mainHandler.getLooper()) {
            mainHandler.post(() -> cancel(session));
            return;
        }
        Runnable task = pendingTasks.remove(session);
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        // Read before release, because release clears the current session and isCurrent would then
        // be false; only releasing the current session triggers a refresh.
        boolean wasCurrent = SessionRegistry.isCurrent(session);
        SessionRegistry.release(session);
        if (wasCurrent) {
            refreshUi();
        }
    }

    public static void stopAll() {
        ActivationHost h = host;
        if (h != null) {
            h.stop();
        }
        refreshUi();
    }

    public static void setOverlayEnabled(boolean visible) {
        BubbleController.getInstance().setPaused(!visible);
    }

    /**
     * Example: with a session target of "a" at index 2 and a host token ("a", 3), updateTarget
     * fails and this returns false; with no token, a current session is accepted.
     */
    public static boolean isCurrent(SessionRegistry.Session session) {
        if (!SessionRegistry.isCurrent(session)) {
            return false;
        }
        ActivationToken token = currentToken();
        return token == null || session.updateTarget(token.label, token.version);
    }

    public static boolean start(TriggerMode mode) {
        ActivationHost h = host;
        // Applies the same gate as isAvailable to the same local copy of the host.
        if (!ScreenshotPolicy.supportsFeature(Build.VERSION.SDK_INT, h != null && h.isRunning())) {
            return false;
        }
        // The hold begins before h.start, and its sequence is kept so that a failed start clears
        // only this hold and not a newer one.
        long sequence = BubbleController.getInstance().beginHold();
        boolean started = h.start(mode);
        if (!started) {
            BubbleController.getInstance().clearIfSequence(sequence);
        }
        return started;
    }

    public static void runOrDefer(SessionRegistry.Session session, Runnable action) {
        // confirmManual succeeds only for the current manual session and marks it confirmed;
        // otherwise the action runs synchronously on the caller's thread.
        if (!SessionRegistry.confirmManual(session)) {
            // Not a manual session: run the action at once.
            action.run();
            return;
        }
        BubbleController.getInstance().runAfterHandoff(action);
    }

    public static void setHost(ActivationHost next) {
        host = next;
    }

    public static void clearHost(ActivationHost reference) {
        // Identity check, so an old host that detaches after a newer one was set leaves the newer
        // host in place.
        if (host == reference) {
            host = null;
        }
    }

    public static ActivationToken currentToken() {
        ActivationHost h = host;
        if (h == null) {
            return null;
        }
        try {
            return h.currentToken();
        } catch (RuntimeException runtimeException) {
            // A failing host counts as having no token.
            return null;
        }
    }

    public static void refreshUi() {
        if (Looper.myLooper() != mainHandler.getLooper()) {
            mainHandler.post(ActivationManager::refreshUi);
            return;
        }
        BubbleController.getInstance().scheduleRefresh();
    }
}
