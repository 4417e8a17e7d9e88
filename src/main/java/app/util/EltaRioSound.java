package app.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garmevan.mutongji.MyApplication;
import com.garmevan.mutongji.R;
import com.tencent.mmkv.MMKV;

/**
 * Provides the short auto-bill notification sound.
 * Playback is confined to Android's notification stream/usage so it uses the
 * user's normal notification-volume setting and never changes media/ring volume.
 * Every acquisition and playback failure is contained: a missing resource or
 * codec failure degrades to a silent result instead of crashing.
 */
public final class EltaRioSound {
    public static final String SOUND_ENABLED_KEY = "auto_bill_sound_enabled_v1";
    /**
     * The one current player. stop() and stopIfCurrent clear it before release, so callbacks from
     * an older player fail the identity checks.
     */
    public static MediaPlayer player;
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks in stop() can cancel the pending timeout.
     */
    public static final Runnable stopRunnable = EltaRioSound::stop;

    /** Returns the current persisted preference; a missing value defaults to on. */
    public static boolean isEnabled() {
        return MMKV.defaultMMKV().decodeBool(SOUND_ENABLED_KEY, true);
    }

    /**
     * Persists the user's preference. Disabling queues a stop of any current
     * playback and its pending timeout. Returns the MMKV write result.
     */
    public static boolean setEnabled(boolean enabled) {
        boolean saved = MMKV.defaultMMKV().encode(SOUND_ENABLED_KEY, enabled);
        if (saved && !enabled) {
            // Queue the stop behind an already-posted start so an immediate
            // disable cannot lose the race and leave the old player current.
            handler.post(stopRunnable);
        }
        return saved;
    }

    /** Posts playback of the sound to the main thread. */
    public static void playDeferred() {
        try {
            // If posting fails, the failure is logged and the sound is skipped.
            handler.post(EltaRioSound::play);
        } catch (RuntimeException e) {
            logFailure(e);
        }
    }

    /**
     * Replaces any current playback with a fresh player. Returns without sound when the
     * preference, ringer mode or volume makes it inaudible.
     */
    public static void play() {
        try {
            Context appContext = MyApplication.getAppContext();
            if (!canPlayAudibly(appContext)) return;

            // Only the newest request owns the short-lived player/timeout. The
            // timeout releases a player that never completes.
            stop();
            MediaPlayer next = new MediaPlayer();
            // Assigned before the listeners are attached, so every callback compares against this
            // instance.
            player = next;
            next.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            next.setOnCompletionListener(EltaRioSound::stopIfCurrent);
            next.setOnErrorListener((p, what, extra) -> {
                stopIfCurrent(p);
                // Returning true marks the error as handled, so no completion callback follows.
                return true;
            });
            next.setOnPreparedListener(mp -> {
                // The object may have already failed elsewhere; only the current
                // player is allowed to start.
                if (player != mp) return;
                try {
                    // Re-check at the actual emission boundary, since the ringer
                    // state may have changed during the async prepare.
                    if (canPlayAudibly(appContext)) mp.start();
                    else stop();
                } catch (RuntimeException e) {
                    stop();
                    logFailure(e);
                }
            });

            // The descriptor is closed as soon as setDataSource has taken its offset and length.
            try (AssetFileDescriptor descriptor = appContext.getResources().openRawResourceFd(R.raw.a)) {
                next.setDataSource(
                        descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
            // Scheduled before prepareAsync. Five seconds from here the player is released even if
            // prepare or completion never arrives.
            handler.postDelayed(stopRunnable, 5000L);
            next.prepareAsync();
        } catch (Exception e) {
            // This releases whatever player was assigned above and cancels the timeout.
            stop();
            logFailure(e);
        }
    }

    /**
     * Returns whether the preference is on, the ringer mode is normal and the
     * notification stream volume is above zero.
     */
    public static boolean canPlayAudibly(Context context) {
        // A missing audio service counts as inaudible.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The disabled preference is checked before the OS ringer mode.
        return isEnabled()
                && audioManager != null
                && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                && audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0;
    }

    public static void stop() {
        // Cancelled first, so an older timeout cannot cut short a player started later.
        handler.removeCallbacks(stopRunnable);
        MediaPlayer active = player;
        // Cleared before release, so the released player's listeners see a mismatch.
        player = null;
        if (active == null) return;
        try {
            // MediaPlayer is an external resource: it must be released whether
            // or not playback is currently in a started state.
            active.release();
        } catch (RuntimeException e) {
            logFailure(e);
        }
    }

    public static void stopIfCurrent(MediaPlayer completedPlayer) {
        // If another save replaced the player before this completion callback ran,
        // that newer playback remains current and must not be released here.
        if (player == completedPlayer) stop();
    }

    public static void logFailure(Exception error) {
        // Only the exception type is logged.
        Log.w("EltaRioSound", "Sound unavailable: " + error.getClass().getSimpleName());
    }
}
