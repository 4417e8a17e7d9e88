/*
 * Adds and removes overlay views through a WindowManager, and uses the connected accessibility
 * service's context and window type when one exists. The static hostSlot holds the current service
 * connection. Each window takes the connection present at construction and registers onHostGone on
 * it, so replacing or losing that service disposes the window and runs its onDismissed callback.
 * Views are attached through a WindowSession that calls attachView and is given detachView for
 * removal. Most entry points throw unless they are called on the main thread.
 */
package com.garmevan.mutongji.services;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import app.bookkeeping.popup.WindowSession;

import app.util.FileLogger;

/**
 * 悬浮覆盖层窗口，管理覆盖层视图的添加、移除以及与宿主服务连接的生命周期。
 */
public final class OverlayWindow {
    public interface OverlayProvider {
        OverlayWindow getOverlay();
    }

    /**
     * Shared by all windows; replacing or clearing it disconnects the previous connection, which
     * runs that connection's listeners.
     */
    public static final HostHolder<AccessibilityService> hostSlot = new HostHolder<>();

    public final WindowSession<View> viewHolder;
    public final WindowManager windowManager;

    /**
     * Kept in a field so that the same Runnable instance is added in the constructor and removed
     * in dispose.
     */
    public final Runnable onHostGone =
            this::dismissIfOpen;

    public final HostConnection<AccessibilityService> connection;

    public Runnable onDismissed;

    public static final class HostHolder<O> {
        public HostConnection<O> current;

        public void replace(O host) {
            // The new connection is installed before the old one is disconnected, so code run by
            // the old listeners already finds the new host in the slot.
            HostConnection<O> old = current;
            current = new HostConnection<>(host);
            if (old != null) {
                HostConnection.disconnect(old);
            }
        }

        public HostConnection<O> get() {
            return current;
        }

        public void clearIfMatches(O host) {
            HostConnection<O> old = current;
            // Identity comparison, so a late disconnect from a service that was already replaced
            // is ignored.
            if (old != null && old.host == host) {
                current = null;
                HostConnection.disconnect(old);
            }
        }
    }

    public static final class HostConnection<O> {
        public final O host;
        public final Set<Runnable> listeners =
                new LinkedHashSet<>();
        /**
         * Set false on disconnect and never reset; addListener then throws.
         */
        public boolean connected = true;

        public HostConnection(O host) {
            this.host = host;
        }

        public static void disconnect(HostConnection connection) {
            connection.fireListeners();
        }

        private void fireListeners() {
            connected = false;
            // A snapshot is taken and the set cleared before running, so listeners that call
            // removeListener (as dispose does) do not change the set while it is being iterated.
            ArrayList<Runnable> snapshot =
                    new ArrayList<>(listeners);
            listeners.clear();
            RuntimeException first = null;
            for (Runnable listener : snapshot) {
                try {
                    listener.run();
                } catch (RuntimeException exception) {
                    // Every listener runs; the first failure is rethrown afterwards.
                    if (first == null) {
                        first = exception;
                    } else if (first != exception) {
                        first.addSuppressed(exception);
                    }
                }
            }
            if (first != null) {
                throw first;
            }
        }

        public void addListener(Runnable listener) {
            if (!connected) {
                throw new IllegalStateException("Disconnected bookkeeping host");
            }
            listeners.add(listener);
        }

        public void removeListener(Runnable listener) {
            listeners.remove(listener);
        }
    }

    public OverlayWindow(Context context, Runnable onDismissed) {
        // While an accessibility service is connected, its context owns the windows.
        connection = hostSlot.get();
        // An AccessibilityService is a Context, so the connected service's window manager is used
        // in place of the caller's.
        Context ownerContext = connection != null ? connection.host : context;
        windowManager = (WindowManager) ownerContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            throw new IllegalStateException("Window manager unavailable");
        }
        this.onDismissed = onDismissed;
        viewHolder = new WindowSession<>(this::detachView);
        if (connection != null) {
            connection.addListener(onHostGone);
        }
    }

    public static OverlayWindow fromContext(Context context) {
        Context current = context;
        // Walks the ContextWrapper chain toward its base until an OverlayProvider is found; a
        // non-wrapper, or a wrapper whose base is itself, ends the walk with null.
        while (current != null) {
            if (current instanceof OverlayProvider) {
                return ((OverlayProvider) current).getOverlay();
            }
            if (!(current instanceof ContextWrapper)) {
                return null;
            }
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) {
                return null;
            }
            current = base;
        }
        return null;
    }

    public static void onHostReconnected(AccessibilityService service) {
        ensureMainThread();
        try {
            // replace may rethrow the first listener failure after the new connection is already
            // installed, so the failure is logged and not propagated.
            hostSlot.replace(service);
        } catch (RuntimeException exception) {
            FileLogger.getInstance()
                    .logThrowable("Bookkeeping host reconnect cleanup", exception);
        }
    }

    public static void onHostDisconnected(AccessibilityService service) {
        ensureMainThread();
        try {
            hostSlot.clearIfMatches(service);
        } catch (RuntimeException exception) {
            FileLogger.getInstance()
                    .logThrowable("Bookkeeping host disconnect cleanup", exception);
        }
    }

    public static OverlayWindow create(Context context, Runnable onDismissed) {
        ensureMainThread();
        return new OverlayWindow(context, onDismissed);
    }

    public void addOverlay(View view, WindowManager.LayoutParams params) {
        ensureMainThread();
        // Uses the accessibility overlay type when a service is connected; otherwise
        // TYPE_APPLICATION_OVERLAY on API 26 and later, and TYPE_PHONE below that.
        params.type =
                connection != null
                        ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                        : Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE;
        params.token = null;
        viewHolder.open(view, () -> attachView(view, params));
    }

    public void removeView(View view) {
        ensureMainThread();
        if (view == null) {
            return;
        }
        try {
            viewHolder.dismiss(view);
        } catch (RuntimeException exception) {
            FileLogger.getInstance().logThrowable("Bookkeeping overlay remove", exception);
        }
    }

    public void dispose() {
        ensureMainThread();
        if (connection != null) {
            connection.removeListener(onHostGone);
        }
        // Nulled before closing; dismissIfOpen reads the callback before calling dispose, so the
        // callback still runs once there.
        onDismissed = null;
        try {
            viewHolder.close();
        } catch (RuntimeException exception) {
            FileLogger.getInstance().logThrowable("Bookkeeping overlay cleanup", exception);
        }
    }

    public final void attachView(View view, WindowManager.LayoutParams params) {
        windowManager.addView(view, params);
    }

    public boolean isClosed() {
        return viewHolder.isClosed();
    }

    public final void dismissIfOpen() {
        // Only a window that is still open disposes itself and notifies, so a second host loss or
        // repeated call does nothing.
        if (!isClosed()) {
            Runnable callback = onDismissed;
            dispose();
            if (callback != null) {
                callback.run();
            }
        }
    }

    public static void ensureMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Bookkeeping windows require the main thread");
        }
    }

    /**
     * The soft keyboard is hidden only while the view has a window token, and removal runs in
     * finally so it happens even if hiding throws; IllegalArgumentException from removing a view
     * that is no longer attached is swallowed.
     */
    public final void detachView(View view) {
        try {
            if (view.getWindowToken() != null) {
                InputMethodManager inputManager =
                        (InputMethodManager)
                                view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } finally {
            try {
                windowManager.removeViewImmediate(view);
            } catch (IllegalArgumentException ignored) {
                // The view is no longer attached.
            }
        }
    }
}
