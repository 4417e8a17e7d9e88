/*
 * Holds a persisted compatibility-mode flag for rendering. The constructor loads the flag once
 * through a supplier, setCompatibilityMode writes it back synchronously, and getRenderingArgs
 * turns the value seen at construction into engine arguments. Load and write failures go to the
 * error callback instead of propagating.
 */
package app.util;

import android.content.SharedPreferences;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class RenderingPreferences {
    public static final String PREFS_NAME = "rendering_preferences";
    public static final String KEY_COMPATIBILITY_MODE = "compatibility_mode";

    public final SharedPreferences preferences;
    public final Consumer<Exception> errorCallback;
    public boolean compatibilityMode;
    /**
     * Fixed at construction, unlike compatibilityMode, so the rendering arguments keep reflecting
     * the mode the instance started with even after the mode is changed.
     */
    public final boolean compatibilityAtStart;

    public RenderingPreferences(Supplier<SharedPreferences> preferenceSupplier,
                                Consumer<Exception> errorCallback) {
        this.errorCallback = errorCallback;
        SharedPreferences loadedPreferences = null;
        boolean loadedCompatibilityMode = false;
        try {
            loadedPreferences = preferenceSupplier.get();
            loadedCompatibilityMode = loadedPreferences.getBoolean(KEY_COMPATIBILITY_MODE, false);
        } catch (Exception e) {
            // If the supplier or the read fails, preferences stays null and the mode defaults to
            // false.
            reportError(e);
        }
        preferences = loadedPreferences;
        compatibilityMode = loadedCompatibilityMode;
        compatibilityAtStart = loadedCompatibilityMode;
    }

    public boolean isCompatibilityMode() {
        return compatibilityMode;
    }

    public final void reportError(Exception error) {
        try {
            errorCallback.accept(error);
        } catch (Exception ignored) {
            // Exceptions thrown by the error callback are ignored.
        }
    }

    public boolean setCompatibilityMode(boolean compat) {
        // Without a loaded preferences instance nothing can be stored, so the change is refused
        // and the in-memory flag is left as it was.
        if (preferences == null) {
            return false;
        }

        try {
            boolean committed = preferences.edit()
                    .putBoolean(KEY_COMPATIBILITY_MODE, compat)
                    .commit();
            // The in-memory flag changes only after commit reports success, which keeps it in step
            // with what is stored.
            if (!committed) {
                return false;
            }
            compatibilityMode = compat;
            return true;
        } catch (Exception error) {
            reportError(error);
            return false;
        }
    }

    public String[] getRenderingArgs() {
        // Reads the start value, so a newly saved setting affects the arguments only for a new
        // instance.
        return compatibilityAtStart
                ? new String[]{"--enable-impeller=false"}
                : new String[]{};
    }
}
