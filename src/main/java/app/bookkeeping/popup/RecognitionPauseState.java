/*
 * Keeps the paused flag for accessibility recognition, persisted in SharedPreferences and held in
 * a VersionedFlag. setPaused changes the flag, saves it and posts PauseStateChanged on the default
 * EventBus. The generation methods let a caller capture a version and later check it, or run a
 * task against it, through the flag.
 */
package app.bookkeeping.popup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.garmevan.mutongji.MyApplication;

import org.greenrobot.eventbus.EventBus;

import events.PauseStateChanged;

/// 无障碍识别的暂停状态。<br/>
/// 暂停标记保存在 SharedPreferences 中，切换时发送 PauseStateChanged 事件。<br>
public final class RecognitionPauseState {
    public static final   String                KEY_PAUSED = "paused";
    public static final   String                PREFS_NAME = "accessibility_recognition";
    public static         RecognitionPauseState INSTANCE;

    public final SharedPreferences prefs;
    public final VersionedFlag     state;

    public RecognitionPauseState(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The flag starts from the saved value, false when none was saved, and is given
        // SystemClock.elapsedRealtimeNanos().
        state = new VersionedFlag(prefs.getBoolean(KEY_PAUSED, false), SystemClock.elapsedRealtimeNanos());
    }

    public static synchronized RecognitionPauseState getInstance() {
        // Created lazily from the application context; synchronized so concurrent first calls
        // build only one instance.
        if (INSTANCE == null) INSTANCE = new RecognitionPauseState(MyApplication.getAppContext());
        return INSTANCE;
    }

    public long getGeneration() {
        return state.getVersion();
    }

    public boolean isGenerationCurrent(long generation) {
        return state.isCurrentVersion(generation);
    }

    public boolean isPaused() {
        return state.isEnabled();
    }

    public boolean runIfCurrent(long generation, Runnable task) {
        return state.runIfVersion(generation, task);
    }

    public boolean setPaused(boolean value) {
        // Nothing is written or posted unless setEnabled returns true; apply saves asynchronously.
        if (!state.setEnabled(value)) return false;
        prefs.edit().putBoolean(KEY_PAUSED, value).apply();
        EventBus.getDefault().post(new PauseStateChanged(value));
        return true;
    }
}
