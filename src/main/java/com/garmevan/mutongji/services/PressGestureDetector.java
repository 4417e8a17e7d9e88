/*
 * Turns key events, each with a repeat count and a timestamp, into NONE, EXPAND or SCREENSHOT.
 * onInput and onRelease share three pieces of state. pendingTapTime marks a first tap waiting for
 * a second within tapWindow. lastScreenshotTime rate-limits screenshots through tryScreenshot. The
 * per-event flag or expandHeld makes either call return EXPAND and drop any pending tap. reset
 * clears all three, while clearTapState keeps the screenshot time.
 */
package com.garmevan.mutongji.services;

public final class PressGestureDetector {
    public static final long UNSET = -1L;

    public enum GestureAction {
        NONE,
        EXPAND,
        SCREENSHOT
    }

    public final long tapWindow;
    public final long screenshotWindow;

    public long pendingTapTime = UNSET;
    public long lastScreenshotTime = UNSET;
    public boolean expandHeld;

    public PressGestureDetector(long tapWindow, long screenshotWindow) {
        if (tapWindow < 0 || screenshotWindow < 0) {
            throw new IllegalArgumentException("Gesture timing windows must not be negative");
        }
        this.tapWindow = tapWindow;
        this.screenshotWindow = screenshotWindow;
    }

    /**
     * UNSET never matches, and a time earlier than the previous one fails; e.g. previous 1000,
     * current 1250, window 300 gives true, while current 900 gives false.
     */
    public static boolean isWithinWindow(long previousTime, long currentTime, long window) {
        return previousTime != UNSET
            && currentTime >= previousTime
            && currentTime - previousTime <= window;
    }

    public void setExpandHeld(boolean held) {
        expandHeld = held;
    }

    public void clearTapState() {
        pendingTapTime = UNSET;
        expandHeld = false;
    }

    public GestureAction onInput(boolean batteryPressedInEvent, int repeatCount, long eventTime) {
        if (isExpandRequested(batteryPressedInEvent)) {
            pendingTapTime = UNSET;
            return GestureAction.EXPAND;
        }
        // A count of 1 may pair with an earlier tap; 2 clears the tap and does nothing; any other
        // count, including 0, goes straight to the rate-limited screenshot.
        if (repeatCount == 1) {
            return handleTapWindow(eventTime);
        }

        pendingTapTime = UNSET;
        if (repeatCount == 2) {
            return GestureAction.NONE;
        }
        return tryScreenshot(eventTime);
    }

    public GestureAction onRelease(boolean batteryPressedInEvent, int repeatCount, long eventTime) {
        if (isExpandRequested(batteryPressedInEvent)) {
            pendingTapTime = UNSET;
            return GestureAction.EXPAND;
        }

        pendingTapTime = UNSET;
        if (repeatCount == 2) {
            return tryScreenshot(eventTime);
        }
        return GestureAction.NONE;
    }

    public void reset() {
        clearTapState();
        lastScreenshotTime = UNSET;
    }

    public final boolean isExpandRequested(boolean batteryPressedInEvent) {
        return batteryPressedInEvent || expandHeld;
    }

    public final GestureAction handleTapWindow(long eventTime) {
        if (isWithinWindow(pendingTapTime, eventTime, tapWindow)) {
            pendingTapTime = UNSET;
            return tryScreenshot(eventTime);
        }

        pendingTapTime = eventTime;
        return GestureAction.NONE;
    }

    public final GestureAction tryScreenshot(long eventTime) {
        // The time is stored even when suppressed, so repeated attempts push the window forward:
        // with screenshotWindow 2000 and last 5000, an event at 6000 gives NONE, and one at 7500
        // also gives NONE because it is measured from 6000.
        if (lastScreenshotTime == UNSET
            || (eventTime >= lastScreenshotTime && eventTime - lastScreenshotTime >= screenshotWindow)) {
            lastScreenshotTime = eventTime;
            return GestureAction.SCREENSHOT;
        }

        lastScreenshotTime = eventTime;
        return GestureAction.NONE;
    }
}
