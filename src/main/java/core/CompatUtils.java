package core;

/**
 * Small version and value checks for the quick-settings tiles.
 */
public final class CompatUtils {
    private CompatUtils() {
    }

    /** startActivityAndCollapse(PendingIntent) exists from API 34 (Android 14) on. */
    public static boolean usePendingIntentLaunch(int sdkInt) {
        return sdkInt >= 34;
    }

    /** A configured launcher icon name, trimmed; null gives "" (no preferred alias). */
    public static String normalizeIconName(String name) {
        return name == null ? "" : name.trim();
    }
}
