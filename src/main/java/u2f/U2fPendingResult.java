package u2f;

import android.app.Activity;
import android.content.IntentSender;

import annotation.NonNull;

/**
 * Result of a Fido U2F request that may need further resolution.
 */
@Deprecated

public interface U2fPendingResult {
    /**
     * Returns whether additional resolution is required.
     */
    boolean hasResolution();

    /**
     * Starts the additional resolution.
     */
    void startResolution(@NonNull Activity activity, int i) throws IntentSender.SendIntentException;
}
