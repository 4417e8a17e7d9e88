package com.garmevan.mutongji.services;

import android.os.Build;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import app.util.TokenMatcher;

public final class ScreenshotPolicy {

    public enum PolicyMode {
        NONE,
        ACCESSIBILITY,
        APPLICATION
    }

    public static PolicyMode resolveMode(
            boolean legacyEnabled,
            boolean accessibilityCaptureEnabled,
            boolean accessibilityEnabled,
            boolean applicationCaptureEnabled) {
        // Without the legacy switch, both accessibility flags must be on. With it, legacy true,
        // accessibility false and application true gives APPLICATION.
        if (!legacyEnabled && (!accessibilityCaptureEnabled || !accessibilityEnabled)) {
            return PolicyMode.NONE;
        }
        // Accessibility wins over application capture when both are possible.
        if (accessibilityEnabled) {
            return PolicyMode.ACCESSIBILITY;
        }
        if (applicationCaptureEnabled) {
            return PolicyMode.APPLICATION;
        }
        return PolicyMode.NONE;
    }

    public static boolean shouldAutoStart(
            boolean pendingManualAction,
            boolean screenshotEnabled,
            boolean projectionActive) {
        return pendingManualAction && !screenshotEnabled && projectionActive;
    }

    public static boolean supportsFeature(int sdkInt, boolean capturesAvailable) {
        return sdkInt >= Build.VERSION_CODES.R && capturesAvailable;
    }

    public static int orDefault(int value, int defaultValue) {
        // Only -1 is replaced; other negatives pass through, e.g. orDefault(-2, 5) is -2.
        return value == -1 ? defaultValue : value;
    }

    public static boolean resolveFlag(Boolean value, Boolean defaultValue) {
        // A null default counts as false.
        return value != null ? value : Boolean.TRUE.equals(defaultValue);
    }

    public static boolean isPendingState(
            boolean supported,
            boolean enabled,
            boolean connected) {
        return !supported && enabled && !connected;
    }

    public static boolean isEligibleTarget(
            boolean capturesAvailable,
            String target,
            String currentPackage,
            String backgroundPackages,
            Set<String> rawLaunchableTargets) {
        // The target must be non-empty, differ from the current package, not appear in
        // backgroundPackages, and be in the launchable set. A null set rejects every target.
        return capturesAvailable
                && target != null
                && !target.isEmpty()
                && !target.equals(currentPackage)
                && !TokenMatcher.containsToken(backgroundPackages, target)
                && rawLaunchableTargets != null
                && rawLaunchableTargets.contains(target);
    }

    public static boolean matchesTarget(
            boolean supported,
            String expectedPackage,
            String eventPackage,
            String backgroundPackages,
            Set<String> rawLaunchableTargets,
            Set<String> liveWindows) {
        // liveWindows is passed as both sets, so any package with a live window matches without
        // the launchable check.
        return matchesTargetWithFallback(
                supported,
                expectedPackage,
                eventPackage,
                backgroundPackages,
                rawLaunchableTargets,
                liveWindows,
                liveWindows);
    }

    public static boolean matchesTargetWithFallback(
            boolean supported,
            String expectedPackage,
            String eventPackage,
            String backgroundPackages,
            Set<String> rawLaunchableTargets,
            Set<String> liveWindows,
            Set<String> specialTargets) {
        // An unsupported device, an empty expected package, or an event from the expected package
        // itself all give false.
        if (supported
                && expectedPackage != null
                && !expectedPackage.isEmpty()
                && !expectedPackage.equals(eventPackage)) {
            // Special targets skip the eligibility rules and need only a live window.
            if (specialTargets.contains(expectedPackage)) {
                return liveWindows.contains(expectedPackage);
            }
            return isEligibleTarget(
                    true,
                    expectedPackage,
                    eventPackage,
                    backgroundPackages,
                    rawLaunchableTargets);
        }
        return false;
    }

    /**
     * Both sets compare by reference, so two equal but distinct objects are tracked separately.
     */
    public static final class IdentitySets {
        public final Set<Object> registered =
                Collections.newSetFromMap(new IdentityHashMap<>());
        public final Set<Object> marked =
                Collections.newSetFromMap(new IdentityHashMap<>());

        public boolean isRegistered(Object key) {
            return registered.contains(key);
        }

        public boolean hasMarked() {
            return !marked.isEmpty();
        }

        public boolean hasRegistered() {
            return !registered.isEmpty();
        }

        public void setMarked(Object key, boolean isMarked) {
            // Only registered keys can be marked, and unregister also unmarks, so marked stays a
            // subset of registered.
            if (!registered.contains(key)) return;
            if (isMarked) marked.add(key);
            else marked.remove(key);
        }

        public void register(Object key) {
            registered.add(key);
        }

        public boolean unregister(Object key) {
            marked.remove(key);
            return registered.remove(key);
        }
    }

    /**
     * Keeps the last non-empty text. Once empty updates have lasted 3 seconds, currentOrEmpty
     * returns an empty string.
     */
    public static final class TimedText {
        static final long RESET_AFTER_MS = 3_000L;

        public String text = "";
        public long startMs = -1L;

        public void reset() {
            text = "";
            startMs = -1L;
        }

        public boolean isExpired(long nowMs) {
            // startMs of -1 means no timer is running, so the text never expires.
            return startMs >= 0 && nowMs - startMs >= RESET_AFTER_MS;
        }

        public void update(String newText, long nowMs) {
            if (newText == null || newText.isEmpty()) {
                // Only the first empty update starts the timer. Empty updates at 1000 and 2500
                // make the text expire at 4000.
                if (startMs < 0) startMs = nowMs;
            } else {
                text = newText;
                // Non-empty text cancels any pending expiry.
                startMs = -1L;
            }
        }

        public String currentOrEmpty(long nowMs) {
            return isExpired(nowMs) ? "" : text;
        }
    }
}
