/*
 * Callback interface for an encoder's start, data chunks, end, stop and failure events.
 */
package app.audio;

import org.jetbrains.annotations.NotNull;

public interface EncoderCallback {

    void onStart();

    void onData(@NotNull byte[] data);

    void onEnd();

    void onStop();

    void onFailure(@NotNull Exception error);

}
