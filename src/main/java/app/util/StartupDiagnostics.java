/*
 * Counts cold starts that never reach a first frame, and logs startup stage names to a size-capped
 * file. A launch marks a pending attempt, and the first rendered frame clears it and resets the
 * count. The next process start calls checkCrashLoop, which counts a still-pending attempt as a
 * failure and reports whether the count reached the threshold. State lives in an in-memory map
 * mirrored to a StateStore. Each recorded stage is also written as a text line through a LogSink,
 * which on Android appends on one background thread.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Tracks repeated cold-start failures and redacted startup stages. */
public final class StartupDiagnostics {
  /**
   * At this many counted failures, checkCrashLoop returns true and beginLaunch stops marking
   * attempts unless the user requested one.
   */
  public static final int FAILURE_THRESHOLD = 3;

  public static final String LAUNCH_PREFS = "launch_diagnostic";
  public static final String KEY_LAUNCH_BEGIN = "launch_begin";
  public static final String KEY_FRAME_RENDERED = "frame_rendered";
  public static final String KEY_FAILURE_COUNT = "failure_count";
  public static final String KEY_FOREGROUND_PENDING = "foreground_attempt_pending";
  public static final String KEY_STAGE = "stage";
  public static final String KEY_PREVIOUS_STAGE = "previous_stage";
  public static final String KEY_PREVIOUS_LAUNCH_BEGIN = "previous_launch_begin";
  public static final String KEY_PREVIOUS_FRAME_RENDERED = "previous_frame_rendered";
  /**
   * A single line larger than this is dropped; when an append would exceed it, the file is first
   * cut to at most LOG_TAIL_BYTES.
   */
  public static final int MAX_LOG_BYTES = 128 * 1024;
  public static final int LOG_TAIL_BYTES = 64 * 1024;
  /**
   * Whitelist used by validStage: any other stage string is stored and logged as "unknown".
   */
  public static final Set<String> KNOWN_STAGES =
      Collections.unmodifiableSet(
          new HashSet<>(
              Arrays.asList(
                  "unknown",
                  "launch_prepared",
                  "launch_failure_consumed",
                  "foreground_begin",
                  "background_interrupted",
                  "first_frame_rendered",
                  "diagnostics_auto",
                  "diagnostics_manual",
                  "startup_retry",
                  "native_rescue",
                  "flutter_starting",
                  "engine_initializing",
                  "engine_initialized",
                  "startup_launch_requested",
                  "plugins_registering",
                  "plugins_registered",
                  "startup_slow",
                  "first_frame_hook_installed",
                  "diagnostics_return",
                  "application_created",
                  "activity_created",
                  "activity_started",
                  "activity_resumed",
                  "activity_paused",
                  "activity_stopped",
                  "activity_destroyed",
                  "dart_main",
                  "storage_begin",
                  "storage_ready",
                  "database_begin",
                  "database_ready",
                  "font_begin",
                  "font_ready",
                  "app_initialized",
                  "run_app",
                  "dart_first_frame",
                  "dart_startup_error",
                  "export_bundle",
                  "database_snapshot_ready",
                  "database_snapshot_failed",
                  "database_raw_files_ready")));
  /**
   * Created lazily by getInstance under the class lock and reused afterwards.
   */
  public static StartupDiagnostics instance;

  /** Time source; {@link #getInstance} uses {@link System#currentTimeMillis()}. */
  public interface Clock {
    long now();
  }

  /**
   * saveState calls save when durable is true and saveAsync otherwise; within this class,
   * saveAsync is used only for stage names.
   */
  public interface StateStore {
    Map<String, ?> read();

    void save(Map<String, Object> values);

    void saveAsync(Map<String, Object> values);
  }

  /** Redacted diagnostic log destination. */
  public interface LogSink {
    void write(String line);
  }

  public final StateStore stateStore;
  public final Clock clock;
  public final LogSink logSink;
  public final File logFile;
  /**
   * Loaded once in the constructor and updated before each store write, so every getter reads this
   * map rather than the store.
   */
  public final Map<String, Object> state = new HashMap<>();
  /**
   * Makes the counting in checkCrashLoop run once per instance; later calls only compare the
   * current count with the threshold.
   */
  public boolean startupChecked;
  public boolean firstFrameRendered;
  /**
   * Lets beginLaunchIfNeeded mark an attempt past the threshold; cleared on first frame and on
   * retry.
   */
  public boolean userRequested;

  public static final class PreferencesStore implements StateStore {
    public final SharedPreferences prefs;

    public PreferencesStore(SharedPreferences prefs) {
      this.prefs = prefs;
    }

    @Override
    public Map<String, ?> read() {
      return prefs.getAll();
    }

    @Override
    public void save(Map<String, Object> values) {
      edit(values).commit();
    }

    @Override
    public void saveAsync(Map<String, Object> values) {
      edit(values).apply();
    }

    /**
     * Copies only Boolean, Integer, Long and String values; nulls and other types are skipped, so
     * they stay in memory but are not persisted.
     */
    public final SharedPreferences.Editor edit(Map<String, Object> values) {
      SharedPreferences.Editor editor = prefs.edit();
      for (Map.Entry<String, Object> value : values.entrySet()) {
        Object stored = value.getValue();
        if (stored instanceof Boolean) {
          editor.putBoolean(value.getKey(), (Boolean) stored);
        } else if (stored instanceof Integer) {
          editor.putInt(value.getKey(), (Integer) stored);
        } else if (stored instanceof Long) {
          editor.putLong(value.getKey(), (Long) stored);
        } else if (stored instanceof String) {
          editor.putString(value.getKey(), (String) stored);
        }
      }
      return editor;
    }
  }

  public static final class FileLogSink implements LogSink {
    public final File file;
    public final LegacyFileMigrator storage;
    public final ThreadPoolExecutor executor;
    public boolean checked;

    public FileLogSink(File file, LegacyFileMigrator storage) {
      this.file = file;
      this.storage = storage;
      // At most one thread, created on demand and ended after 30 idle seconds, so lines are
      // appended in submission order. Up to 128 lines can be queued, and when the queue is full
      // the oldest queued line is dropped. The daemon thread does not keep the JVM alive.
      executor =
          new ThreadPoolExecutor(
              0,
              1,
              30L,
              TimeUnit.SECONDS,
              new ArrayBlockingQueue<Runnable>(128),
              runnable -> {
                Thread thread = new Thread(runnable, "startup-diagnostics");
                thread.setDaemon(true);
                return thread;
              },
              new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    @Override
    public void write(String line) {
      executor.execute(() -> append(line));
    }

    public final void append(String line) {
      // Migration is retried before each append until it returns true; the field is touched only
      // on the single executor thread.
      if (!checked) {
        checked = storage.migrate(file.getName());
      }
      appendCapped(file, line);
    }
  }

  public StartupDiagnostics(
      StateStore stateStore, Clock clock, LogSink logSink, File logFile) {
    this.stateStore = stateStore;
    this.clock = clock;
    this.logSink = logSink;
    this.logFile = logFile;
    // If the store throws, state stays empty, so counts read as 0 and flags read as false.
    try {
      state.putAll(stateStore.read());
    } catch (RuntimeException ignored) {
      // Stored state that cannot be read is ignored.
    }
  }

  public static synchronized StartupDiagnostics getInstance(Context context) {
    if (instance != null) {
      return instance;
    }
    Context appContext = context.getApplicationContext();
    // Falls back to the given context when getApplicationContext returns null.
    Context storageContext = appContext != null ? appContext : context;
    LegacyFileMigrator storage = LegacyFileMigrator.forContext(storageContext);
    File logFile = storage.logFile("startup-diagnostics.log");
    instance =
        new StartupDiagnostics(
            new PreferencesStore(
                storageContext.getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE)),
            System::currentTimeMillis,
            new FileLogSink(logFile, storage),
            logFile);
    return instance;
  }

  public synchronized void beginLaunch() {
    beginLaunchIfNeeded(false);
  }

  public synchronized void requestForegroundLaunch() {
    beginLaunchIfNeeded(true);
  }

  /**
   * Both public callers hold the instance lock. The order of checks matters: a foreground request
   * sets userRequested before the threshold test, so it bypasses the test. A pending flag stops
   * launch_begin of the current attempt from being overwritten. Example: with a count of 3,
   * beginLaunch returns without marking, while requestForegroundLaunch marks and records
   * startup_launch_requested.
   */
  public final void beginLaunchIfNeeded(boolean foregroundRequested) {
    if (firstFrameRendered) {
      return;
    }
    if (foregroundRequested) {
      userRequested = true;
    }
    if (!userRequested && getFailureCount() >= FAILURE_THRESHOLD) {
      return;
    }
    if (getFlag(KEY_FOREGROUND_PENDING)) {
      return;
    }
    long now = clock.now();
    Map<String, Object> updates = new HashMap<>();
    updates.put(KEY_LAUNCH_BEGIN, now);
    updates.put(KEY_FOREGROUND_PENDING, true);
    // Committed synchronously, so the pending flag is on disk if the process dies before the first
    // frame, and the next checkCrashLoop counts it.
    saveState(updates, true);
    recordStage(foregroundRequested ? "startup_launch_requested" : "foreground_begin");
  }

  public synchronized void onFirstFrameRendered() {
    if (firstFrameRendered) {
      return;
    }
    firstFrameRendered = true;
    userRequested = false;
    Map<String, Object> updates = new HashMap<>();
    updates.put(KEY_FRAME_RENDERED, clock.now());
    // Resetting to zero and clearing pending means the next start counts no failure.
    updates.put(KEY_FAILURE_COUNT, 0);
    updates.put(KEY_FOREGROUND_PENDING, false);
    saveState(updates, true);
    recordStage("first_frame_rendered");
  }

  /**
   * The pending flag decides, when it is stored. Without it, timestamps decide. Example:
   * launch_begin 2000 and frame_rendered 1000 counts as a failure. Example: 1000 and 2000, or both
   * 0, counts none and resets failures to 0.
   */
  public synchronized boolean checkCrashLoop() {
    if (startupChecked) {
      return getFailureCount() >= FAILURE_THRESHOLD;
    }
    startupChecked = true;
    int failures = getFailureCount();
    boolean completedForegroundAttempt;
    if (state.containsKey(KEY_FOREGROUND_PENDING)) {
      completedForegroundAttempt = getFlag(KEY_FOREGROUND_PENDING);
    } else {
      long launchBegin = getLong(KEY_LAUNCH_BEGIN);
      long frameRendered = getLong(KEY_FRAME_RENDERED);
      completedForegroundAttempt = launchBegin > 0 && launchBegin > frameRendered;
      if (!completedForegroundAttempt && frameRendered >= launchBegin) {
        failures = 0;
      }
    }

    Map<String, Object> updates = new HashMap<>();
    // Previous values are copied only after a failed attempt, or when none exist yet, so after a
    // successful start they still describe the earlier attempt.
    if (completedForegroundAttempt || !state.containsKey(KEY_PREVIOUS_STAGE)) {
      updates.put(KEY_PREVIOUS_STAGE, validStage(state.get(KEY_STAGE)));
      updates.put(KEY_PREVIOUS_LAUNCH_BEGIN, getLong(KEY_LAUNCH_BEGIN));
      updates.put(KEY_PREVIOUS_FRAME_RENDERED, getLong(KEY_FRAME_RENDERED));
    }
    // Stops the count from overflowing past Integer.MAX_VALUE.
    if (completedForegroundAttempt && failures < Integer.MAX_VALUE) {
      failures++;
    }
    updates.put(KEY_FAILURE_COUNT, failures);
    // Clearing pending means each attempt is counted once; a new attempt needs beginLaunch again.
    updates.put(KEY_FOREGROUND_PENDING, false);
    saveState(updates, true);
    if (completedForegroundAttempt) {
      recordStage("launch_failure_consumed");
    }
    // Example: a stored count of 2 with pending true becomes 3, records diagnostics_auto and
    // returns true.
    boolean diagnosticsRequested = failures >= FAILURE_THRESHOLD;
    recordStage(diagnosticsRequested ? "diagnostics_auto" : "launch_prepared");
    return diagnosticsRequested;
  }

  public synchronized boolean isUserRequested() {
    return userRequested;
  }

  /**
   * Resets flags and count so beginLaunch marks attempts again after the threshold; startupChecked
   * is left set.
   */
  public synchronized void retryStartup() {
    firstFrameRendered = false;
    userRequested = false;
    Map<String, Object> updates = new HashMap<>();
    updates.put(KEY_FAILURE_COUNT, 0);
    updates.put(KEY_FOREGROUND_PENDING, false);
    saveState(updates, true);
    recordStage("startup_retry");
  }

  public synchronized int getFailureCount() {
    Object value = state.get(KEY_FAILURE_COUNT);
    // Negative or non-Integer values read as 0.
    return value instanceof Integer ? Math.max(0, (Integer) value) : 0;
  }

  /**
   * Clears pending so an attempt interrupted by going to the background is not counted at the next
   * start; does nothing when nothing is pending.
   */
  public synchronized void onBackgroundInterrupted() {
    if (!getFlag(KEY_FOREGROUND_PENDING)) {
      return;
    }
    saveState(Collections.singletonMap(KEY_FOREGROUND_PENDING, false), true);
    recordStage("background_interrupted");
  }

  public synchronized void recordStage(String stage) {
    String validStage = validStage(stage);
    // Written asynchronously. The log line carries only the time, the validated stage and the
    // current count.
    saveState(Collections.singletonMap(KEY_STAGE, validStage), false);
    try {
      logSink.write(clock.now() + " stage=" + validStage + " failure_count=" + getFailureCount() + '\n');
    } catch (RuntimeException ignored) {
      // Logging failures are ignored.
    }
  }

  public File getLogFile() {
    return logFile;
  }

  /**
   * Values are normalized with defaults of 0, false and "unknown" and kept in a fixed key order.
   */
  public synchronized Map<String, Object> snapshot() {
    Map<String, Object> values = new LinkedHashMap<>();
    values.put(KEY_LAUNCH_BEGIN, getLong(KEY_LAUNCH_BEGIN));
    values.put(KEY_FRAME_RENDERED, getLong(KEY_FRAME_RENDERED));
    values.put(KEY_FAILURE_COUNT, getFailureCount());
    values.put(KEY_FOREGROUND_PENDING, getFlag(KEY_FOREGROUND_PENDING));
    values.put(KEY_STAGE, validStage(state.get(KEY_STAGE)));
    values.put(KEY_PREVIOUS_STAGE, validStage(state.get(KEY_PREVIOUS_STAGE)));
    values.put(KEY_PREVIOUS_LAUNCH_BEGIN, getLong(KEY_PREVIOUS_LAUNCH_BEGIN));
    values.put(KEY_PREVIOUS_FRAME_RENDERED, getLong(KEY_PREVIOUS_FRAME_RENDERED));
    return Collections.unmodifiableMap(values);
  }

  public final boolean getFlag(String key) {
    return Boolean.TRUE.equals(state.get(key));
  }

  public final long getLong(String key) {
    Object value = state.get(key);
    // Only Long values count; an Integer stored under such a key reads as 0.
    return value instanceof Long ? (Long) value : 0L;
  }

  /**
   * Memory is updated first, so the current attempt sees the values even when the store throws.
   */
  public final void saveState(Map<String, Object> updates, boolean durable) {
    state.putAll(updates);
    try {
      if (durable) {
        stateStore.save(updates);
      } else {
        stateStore.saveAsync(updates);
      }
    } catch (RuntimeException ignored) {
      // Keep the current attempt alive even if durable diagnostic state is unavailable.
    }
  }

  public static String validStage(Object value) {
    return value instanceof String && KNOWN_STAGES.contains(value)
        ? (String) value
        : "unknown";
  }

  /**
   * A missing file is created. When the new text would push the file past MAX_LOG_BYTES, only the
   * newest tail is kept before appending.
   */
  public static void appendCapped(File file, String text) {
    byte[] incoming = text.getBytes(StandardCharsets.UTF_8);
    if (incoming.length > MAX_LOG_BYTES) {
      return;
    }
    File parent = file.getParentFile();
    // Gives up when the parent directory is missing and cannot be created.
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
      return;
    }
    try (RandomAccessFile output = new RandomAccessFile(file, "rw")) {
      long length = output.length();
      // Example: a length of 130000 plus a 100-byte line is too large, so the last 65536 bytes are
      // read from offset 64464. The partial first line up to its newline is skipped, the rest is
      // moved to offset 0 and the file is truncated there. If the tail holds no newline, nothing
      // is kept.
      if (length + incoming.length > MAX_LOG_BYTES) {
        // Keep only the newest tail, starting at a line boundary when cut.
        int tailBytes = (int) Math.min(length, LOG_TAIL_BYTES);
        byte[] tail = new byte[tailBytes];
        output.seek(length - tailBytes);
        output.readFully(tail);
        int start = 0;
        if (length > tailBytes) {
          while (start < tail.length && tail[start] != '\n') {
            start++;
          }
          if (start < tail.length) {
            start++;
          }
        }
        output.seek(0);
        output.write(tail, start, tail.length - start);
        output.setLength(tail.length - start);
      }
      // Appends after any trimming; I/O failures abandon the write silently.
      output.seek(output.length());
      output.write(incoming);
    } catch (IOException | RuntimeException ignored) {
      // Log file management is best effort.
    }
  }
}
