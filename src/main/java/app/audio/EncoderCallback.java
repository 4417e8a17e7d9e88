package app.audio;

import tz.l_2;

/**
 * Receives start, data, end, stop and failure events from an encoder.
 */
public interface EncoderCallback {

    void onStart();

    void onData(@l_2 byte[] data);

    void onEnd();

    void onStop();

    void onFailure(@l_2 Exception error);

}
