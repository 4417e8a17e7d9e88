/*
 * Runs a standalone diagnostic screen that builds a text report from startup telemetry, build
 * details and file stats. It exports an encrypted zip of a database copy, log tails and that
 * report through a share chooser. A static DiagnosticState keeps the cached report and the current
 * ExportJob so both outlive activity recreation. runExport works on a background thread and ends
 * in ExportJob.complete, which posts to the main looper so the attached activity's
 * updateExportDialogs can show progress, failure, warning or share steps. Lifecycle callbacks
 * attach and detach the activity and save the job fields, and returnToLauncher drops the shared
 * state before restarting LauncherActivity.
 */
package com.garmevan.mutongji;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.garmevan.mutongji.utils.AesCryptV2;
import com.garmevan.mutongji.utils.DatabaseSnapshot;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import androidx.annotation.Nullable;

import com.tencent.mmkv.MMKV;

import app.util.AppLogSource;
import app.util.LegacyFileMigrator;
import app.util.RawDatabaseBackup;
import app.util.StartupDiagnostics;

/**
 * "诊断模式" — standalone diagnostic screen.
 *
 * <p>Shows launch telemetry and file status, exports encrypted diagnostic bundles (database,
 * logs, device info) through a share chooser, and can return to {@link LauncherActivity}.
 */
public class DiagnosticActivity extends AppCompatActivity {

    // ---- Intent keys ----

    public static final String LAUNCH_DIAGNOSTIC_KEY = "launch_diagnostic";

    // ---- Telemetry keys ----

    public static final String LAUNCH_BEGIN_KEY = "launch_begin";
    /**
     * buildReport reads this key from the StartupDiagnostics snapshot and prints R.string.Z
     * instead of a time when the value is not positive.
     */
    public static final String FRAME_RENDERED_KEY = "frame_rendered";
    /**
     * Serves both as the intent extra whose count goes into the hint text and as a key in the
     * telemetry snapshot.
     */
    public static final String FAILURE_COUNT_KEY = "failure_count";

    // ---- File names ----

    public static final String DB_FILE_SUFFIX = ".mutongji.db";

    /**
     * The report resolves this name through LegacyFileMigrator, while runExport copies it from the
     * cache directory and appendBillLog writes to this name inside the staging directory.
     */
    public static final String AUTO_BILL_LOG_NAME = "auto_bill.log";
    /**
     * Resolved through LegacyFileMigrator both for the report line and for the tail copied into
     * the bundle.
     */
    public static final String MUTONE_LOG_NAME = "mutone.log";

    // ---- File provider ----

    public static final String FILE_PROVIDER_AUTHORITY =
            "com.garmevan.mutongji.diagnostic.fileprovider";

    /**
     * Key string handed to AesCryptV2.encrypt in runExport for every bundle.
     */
    public static final String ENCRYPTION_KEY =
            "DIAGNOSTIC_KEY_PLACEHOLDER";

    // ---- Log tail limit ----

    public static final long MAX_LOG_TAIL_BYTES = 2 * 1024 * 1024;

    /** Process-wide state shared across activity instances. */
    private static final class DiagnosticState {
        /**
         * Cached output of buildReport, reused by later activity instances and by exports until
         * returnToLauncher drops the whole state.
         */
        String reportText;
        /**
         * Most recent export; startExport replaces it only when it is neither running nor pending.
         */
        ExportJob exportJob;
    }

    /**
     * Tracks one background export. running is true from startExport until complete, and pending
     * is true from complete until the user handles the result dialog or the share starts. The
     * activity reference is weak so the job does not keep a destroyed screen alive, and a
     * recreated screen re-attaches in onStart.
     */
    private static final class ExportJob {
        volatile boolean running;
        volatile boolean pending;
        File resultFile;
        int warningCode;
        int errorCode;
        WeakReference<DiagnosticActivity> activityRef = new WeakReference<>(null);

        /**
         * Replaces any earlier activity, so the most recently started instance receives the
         * completion callback.
         */
        synchronized void attach(DiagnosticActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Clears only when the reference still points at this instance, so a late onDestroy of an
         * old instance does not unhook a newer one that already attached in onStart.
         */
        synchronized void detach(DiagnosticActivity activity) {
            if (activityRef.get() == activity) activityRef.clear();
        }

        /**
         * Called on the export thread. Results are written under the lock together with the flag
         * changes, then the UI update is posted to the main thread because dialogs may only be
         * touched there.
         */
        void complete(File file, int warningCode, int errorCode) {
            synchronized (this) {
                resultFile = file;
                this.warningCode = warningCode;
                this.errorCode = errorCode;
                running = false;
                pending = true;
            }
            new Handler(Looper.getMainLooper()).post(this::notifyActivity);
        }

        /**
         * Runs on the main thread. If no activity is attached, or the attached one is not resumed,
         * nothing is shown now and pending stays true, so the next onResume shows the result.
         */
        private void notifyActivity() {
            DiagnosticActivity activity;
            synchronized (this) {
                activity = activityRef.get();
            }
            if (activity != null) activity.updateExportDialogs();
        }
    }

    /**
     * Created lazily by getSharedState and set back to null by returnToLauncher; being static it
     * survives configuration changes but not process death, which onSaveInstanceState and
     * onRestoreInstanceState cover.
     */
    private static DiagnosticState sharedState;
    /**
     * Set true by every getSharedState call and false only in returnToLauncher.
     */
    private static volatile boolean active;

    public static void resetTelemetry(Context ctx) {
        StartupDiagnostics.getInstance(ctx).retryStartup();
    }

    /**
     * Deletes the directory's direct children and then the directory itself; the directory delete
     * succeeds only if the children are all gone.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) child.delete();
        }
        file.delete();
    }

    /**
     * Synchronized on the class, the same lock returnToLauncher takes when it clears the state, so
     * creating and clearing do not interleave.
     */
    private static synchronized DiagnosticState getSharedState() {
        active = true;
        if (sharedState == null) sharedState = new DiagnosticState();
        return sharedState;
    }

    /**
     * Reports whether this screen has used its shared state since the last return to the launcher,
     * not whether an export thread is running.
     */
    public static boolean isExportActive() {
        return active;
    }

    /**
     * Assigned in buildLayout during onCreate, so onRestoreInstanceState can write to it.
     */
    private TextView reportView;
    /**
     * Dialog fields belong to this instance only; onStop drops them and the next onResume rebuilds
     * them from the shared job.
     */
    private ProgressDialog progressDialog;
    private android.app.AlertDialog alertDialog;
    /**
     * True between onResume and onStop; updateExportDialogs does nothing while it is false.
     */
    private boolean resumed;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // buildLayout sets the title again from R.string.l0, so that value is the one that stays
        // shown.
        setTitle("木木记账 · 诊断模式");
        // With auto_triggered set, the hint gains a line formatted with the failure count from the
        // intent.
        setContentView(
                buildLayout(
                        getIntent().getBooleanExtra("auto_triggered", false),
                        getIntent().getIntExtra(FAILURE_COUNT_KEY, 0)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs before onRestoreInstanceState, so after process death there is no job here
        // yet and the restore step attaches the rebuilt one itself.
        ExportJob job = getSharedState().exportJob;
        if (job != null) job.attach(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Catches up on any result that arrived while the screen was stopped.
        updateExportDialogs();
    }

    @Override
    protected void onStop() {
        resumed = false;
        // Dismissing here keeps windows from leaking; the job's pending flag keeps the outcome, so
        // onResume shows it again.
        dismissDialogs();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        DiagnosticState state = sharedState;
        // Only detaches; the export thread keeps running and its result stays in the shared state
        // for the next instance.
        if (state != null && state.exportJob != null) state.exportJob.detach(this);
        dismissDialogs();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The static state dies with the process, so the job fields are saved here to let a new
        // process rebuild the result dialog.
        DiagnosticState state = sharedState;
        if (state != null) {
            outState.putString("diagnostic_status", state.reportText);
        }
        if (state != null && state.exportJob != null) {
            ExportJob job = state.exportJob;
            // Read under the job's lock, the same lock complete writes with, so the five values
            // belong together.
            synchronized (job) {
                outState.putBoolean("diagnostic_export_running", job.running);
                outState.putBoolean("diagnostic_export_pending", job.pending);
                outState.putString(
                        "diagnostic_export_result",
                        job.resultFile == null ? null : job.resultFile.getPath());
                outState.putInt("diagnostic_export_warning", job.warningCode);
                outState.putInt("diagnostic_export_error", job.errorCode);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After process death this creates a fresh state with no job; within one process the
        // existing state and job are kept and the saved job values are ignored.
        DiagnosticState state = getSharedState();
        if (savedInstanceState.getString("diagnostic_status") != null) {
            state.reportText = savedInstanceState.getString("diagnostic_status");
            reportView.setText(state.reportText);
        }
        // A job saved while running cannot resume in a new process, so it is rebuilt as pending,
        // and with no valid result file it shows as a failure.
        if (state.exportJob == null
                && (savedInstanceState.getBoolean("diagnostic_export_running")
                        || savedInstanceState.getBoolean("diagnostic_export_pending"))) {
            ExportJob job = new ExportJob();
            String path = savedInstanceState.getString("diagnostic_export_result");
            File file = path == null ? null : new File(path);
            File base = new File(getCacheDir(), "diagnostic");
            try {
                // Only accept a result file that sits directly in the diagnostic output directory.
                if (file != null
                        && file.isFile()
                        && base.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                    job.resultFile = file;
                    job.warningCode = savedInstanceState.getInt("diagnostic_export_warning");
                    job.errorCode = savedInstanceState.getInt("diagnostic_export_error");
                } else {
                    // The restored job keeps no file and gets errorCode R.string.M, so
                    // updateExportDialogs shows the failure dialog instead of sharing an unchecked
                    // path.
                    job.errorCode = R.string.M;
                }
            } catch (IOException ignored) {
                // getCanonicalFile can throw; that is treated like a rejected path.
                job.errorCode = R.string.M;
            }
            // pending makes the next onResume show the outcome.
            job.pending = true;
            job.attach(this);
            state.exportJob = job;
        }
    }

    @Override
    public void onBackPressed() {
        // While an export runs, back is refused with a toast; otherwise the task goes to the
        // background and this activity is not finished.
        ExportJob job = getSharedState().exportJob;
        if (job != null && job.running) {
            showToast(getString(R.string.J));
            return;
        }
        moveTaskToBack(true);
    }

    // ----------------------------------------------------------------
    // UI assembly
    // ----------------------------------------------------------------

    private View buildLayout(boolean autoTriggered, int failureCount) {
        // Builds the whole view tree in code, with no layout resource, and sets reportView, which
        // later methods rely on.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#F5F6F8"));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // dp converts density-independent units to pixels; at density 1.5, dp(20) gives 30 px.
        int pad = dp(20);
        root.setPadding(pad, pad, pad, pad);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with the height growing with
        // the content so the ScrollView can scroll.
        scroll.addView(root, new ViewGroup.LayoutParams(-1, -2));

        // Title
        TextView title = new TextView(this);
        setTitle(R.string.l0);
        title.setText(R.string.l0);
        title.setTextColor(Color.parseColor("#222222"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);

        // Warning banner
        TextView warnText = new TextView(this);
        warnText.setText(R.string.D);
        warnText.setTextColor(Color.parseColor("#8A4B00"));
        warnText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        warnText.setLineSpacing(dp(2), 1f);
        warnText.setTypeface(Typeface.DEFAULT_BOLD);
        warnText.setBackgroundDrawable(roundedBackground(Color.parseColor("#FFF4DB"), dp(10)));
        warnText.setPadding(dp(14), dp(14), dp(14), dp(14));
        LinearLayout.LayoutParams warnLp = new LinearLayout.LayoutParams(-1, -2);
        warnLp.topMargin = dp(12);
        root.addView(warnText, warnLp);

        // Optional auto-trigger message
        TextView hint = new TextView(this);
        hint.setTextColor(Color.parseColor("#666666"));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        hint.setLineSpacing(dp(2), 1f);
        // Without auto_triggered the hint holds only R.string.U; with it, R.string.B formatted
        // with the failure count comes first.
        String hintText = "";
        if (autoTriggered) {
            hintText =
                    getString(R.string.B, failureCount);
        }
        hintText += getString(R.string.U);
        hint.setText(hintText);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(-1, -2);
        hintLp.topMargin = dp(8);
        root.addView(hint, hintLp);

        // Report text area
        reportView = new TextView(this);
        reportView.setBackgroundDrawable(roundedBackground(Color.parseColor("#FFFFFF"), dp(8)));
        reportView.setPadding(dp(12), dp(12), dp(12), dp(12));
        reportView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        reportView.setTextColor(Color.parseColor("#444444"));
        reportView.setTypeface(Typeface.MONOSPACE);
        // buildReport returns the cached text when present, so a recreated screen shows the same
        // report rather than fresh telemetry.
        reportView.setText(buildReport());
        LinearLayout.LayoutParams reportLp = new LinearLayout.LayoutParams(-1, -2);
        reportLp.topMargin = dp(16);
        root.addView(reportView, reportLp);

        // Buttons — three export actions
        Button btnFull = createPrimaryButton(getString(R.string.I), view -> exportFullDiagnostic());
        // Each export button only picks which parts go into the bundle; all three go through
        // startExport.
        root.addView(btnFull, buttonParams(dp(20)));

        Button btnDb = createSecondaryButton(getString(R.string.K), view -> exportDatabase());
        root.addView(btnDb, buttonParams(dp(10)));

        Button btnLogs = createSecondaryButton(getString(R.string.N), view -> exportLogs());
        root.addView(btnLogs, buttonParams(dp(10)));

        // Separator
        View sep = new View(this);
        sep.setBackgroundColor(Color.parseColor("#E5E5E5"));
        LinearLayout.LayoutParams sepLp = new LinearLayout.LayoutParams(-1, dp(1));
        sepLp.topMargin = dp(20);
        sepLp.bottomMargin = dp(8);
        root.addView(sep, sepLp);

        // Return to the launcher after confirmation
        Button btnBack = createSecondaryButton(getString(R.string.f0), view -> confirmReturnToLauncher());
        // Opens a confirmation dialog first; returnToLauncher repeats the same checks.
        root.addView(btnBack, buttonParams(dp(10)));

        // Footer
        TextView footer = new TextView(this);
        footer.setText(R.string.R);
        footer.setTextColor(Color.parseColor("#999999"));
        footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(-1, -2);
        fl.topMargin = dp(20);
        root.addView(footer, fl);

        return scroll;
    }

    private Button createPrimaryButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setBackgroundDrawable(roundedBackground(Color.parseColor("#465E92"), dp(8)));
        button.setOnClickListener(listener);
        return button;
    }

    private Button createSecondaryButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextColor(Color.parseColor("#465E92"));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(8));
        bg.setStroke(dp(1), Color.parseColor("#465E92"));
        button.setBackgroundDrawable(bg);
        button.setOnClickListener(listener);
        return button;
    }

    private LinearLayout.LayoutParams buttonParams(int topMargin) {
        // Full width and a fixed 48 dp height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(48));
        lp.topMargin = topMargin;
        return lp;
    }

    /**
     * Builds the text once per shared state: package, version, OS and device lines, launch and
     * first-frame times, failure count and previous stage, then the size and modification time of
     * four files. The result is cached in reportText and also written into device_info.txt by
     * every export.
     */
    private String buildReport() {
        DiagnosticState state = getSharedState();
        if (state.reportText != null) return state.reportText;
        Map<String, Object> t = StartupDiagnostics.getInstance(this).snapshot();

        StringBuilder b = new StringBuilder();
        b.append(getString(R.string.c0)).append(": ").append(getPackageName()).append('\n');

        try {
            // If the package info is missing, only the version line is dropped.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            b.append(getString(R.string.n0))
                    .append(": ")
                    .append(pi.versionName)
                    .append(" (")
                    .append(pi.versionCode)
                    .append(")\n");
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        b.append("Android: ")
                .append(Build.VERSION.RELEASE)
                .append(" / SDK ")
                .append(Build.VERSION.SDK_INT)
                .append('\n');
        b.append(getString(R.string.H))
                .append(": ")
                .append(Build.MANUFACTURER)
                .append(' ')
                .append(Build.MODEL)
                .append('\n');

        // Month, day and time only, in the device locale; the year is left out.
        SimpleDateFormat sdf =
                new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
        // The snapshot must hold numbers under these keys, since the values are cast to Number
        // before use.
        long launchBegin = ((Number) t.get(LAUNCH_BEGIN_KEY)).longValue();
        long frameRendered = ((Number) t.get(FRAME_RENDERED_KEY)).longValue();
        b.append(getString(R.string.W))
                .append(": ")
                .append(launchBegin > 0 ? sdf.format(new Date(launchBegin)) : getString(R.string.Z))
                .append('\n');
        b.append(getString(R.string.V))
                .append(": ")
                .append(frameRendered > 0 ? sdf.format(new Date(frameRendered)) : getString(R.string.Z))
                .append('\n');
        b.append(getString(R.string.P)).append(": ").append(t.get(FAILURE_COUNT_KEY)).append('\n');
        b.append(getString(R.string.d0))
                .append(": ")
                .append(t.get("previous_stage"))
                .append('\n');

        appendFileInfo(b, sdf, getString(R.string.E), databaseFile());
        appendFileInfo(b, sdf, getString(R.string.Y), LegacyFileMigrator.forContext(this).resolveFile(AUTO_BILL_LOG_NAME));
        appendFileInfo(b, sdf, getString(R.string.Q), LegacyFileMigrator.forContext(this).resolveFile(MUTONE_LOG_NAME));
        appendFileInfo(b, sdf, getString(R.string.k0),
                StartupDiagnostics.getInstance(this).getLogFile());
        state.reportText = b.toString();
        return state.reportText;
    }

    /** The database Dart opened (its path is stored by EltaRioManager.openDatabase), else the default name. */
    private File databaseFile() {
        // An empty stored string counts as no stored path.
        String path = MMKV.defaultMMKV().decodeString("db_path");
        return path != null && !path.isEmpty() ? new File(path) : getDatabasePath(DB_FILE_SUFFIX);
    }

    private void appendFileInfo(StringBuilder b,
                                SimpleDateFormat sdf,
                                String label,
                                File f) {
        b.append(label).append(": ");
        // Directories and missing paths both fall to the else branch, which appends R.string.X.
        if (f.isFile()) {
            // formatShortFileSize gives a rounded, human-readable size rather than a raw byte
            // count.
            b.append(Formatter.formatShortFileSize(this, f.length()))
                    .append("  ")
                    .append(getString(R.string.m0))
                    .append(": ")
                    .append(sdf.format(new Date(f.lastModified())));
        } else {
            b.append(getString(R.string.X));
        }
        b.append('\n');
    }

    // ----------------------------------------------------------------
    // Export actions
    // ----------------------------------------------------------------

    private void exportFullDiagnostic() {
        // Database plus logs; the prefix starts the output file name.
        startExport(true, true, "mutongji-diagnostic");
    }

    private void exportDatabase() {
        // Database only, though runExport still adds logs when the snapshot falls back or fails.
        startExport(true, false, "mutongji-db");
    }

    private void exportLogs() {
        // Logs only; device_info.txt is added to every bundle regardless.
        startExport(false, true, "mutongji-log");
    }

    private void startExport(final boolean includeDatabase,
                             final boolean includeLogs,
                             final String filePrefix) {
        // Only one export at a time: a running job, or a finished one whose result has not been
        // handled, just has its dialog shown again.
        DiagnosticState state = getSharedState();
        if (state.exportJob != null && (state.exportJob.running || state.exportJob.pending)) {
            updateExportDialogs();
            return;
        }
        // The job is published before the thread starts so lifecycle callbacks and a second tap
        // see it.
        ExportJob job = new ExportJob();
        job.running = true;
        job.attach(this);
        state.exportJob = job;
        // The worker gets the application context and precomputed values, so it holds no reference
        // to this activity.
        Context appContext = getApplicationContext();
        File dbFile = databaseFile();
        String deviceInfo = buildReport();
        // Shows the progress dialog right away because running is already true.
        updateExportDialogs();
        new Thread(
                        () ->
                                runExport(
                                        appContext,
                                        dbFile,
                                        deviceInfo,
                                        includeDatabase,
                                        includeLogs,
                                        filePrefix,
                                        job),
                        "diagnostic-export")
                .start();
    }

    /**
     * Runs on the export thread. Files are gathered in a fresh staging directory, zipped in memory
     * in list order under their bare names, encrypted with AesCryptV2 and written to
     * cache/diagnostic with the .mtdiag extension. The staging directory is removed in the finally
     * block, and job.complete receives the file or an error code.
     */
    private static void runExport(Context context,
                                  File dbFile,
                                  String deviceInfo,
                                  boolean includeDatabase,
                                  boolean includeLogs,
                                  String filePrefix,
                                  ExportJob job) {
        StartupDiagnostics.getInstance(context).recordStage("export_bundle");
        File output = null;
        int warningCode = 0;
        int errorCode = 0;
        // A random UUID keeps staging directories apart; mkdir fails if the name already exists or
        // the cache directory is missing.
        File stagingDir = new File(context.getCacheDir(), "diagnostic-staging-" + UUID.randomUUID());
        try {
            if (!stagingDir.mkdir()) throw new IOException("staging");
            List<File> files = new ArrayList<>();
            if (includeDatabase) {
                File cleanDb = new File(stagingDir, "mutongji.db");
                try {
                    // Preferred path: a copy of the database produced by DatabaseSnapshot.
                    DatabaseSnapshot.backupDatabase(dbFile, cleanDb);
                    files.add(cleanDb);
                    StartupDiagnostics.getInstance(context).recordStage("database_snapshot_ready");
                } catch (DatabaseSnapshot.SnapshotException e) {
                    StartupDiagnostics.getInstance(context).recordStage("database_snapshot_failed");
                    boolean rawReady = false;
                    // Fall back to copying the raw database files when a snapshot is unsupported.
                    if (e.reason
                            == DatabaseSnapshot.SnapshotReason.UNSUPPORTED_SQLITE) {
                        // Only UNSUPPORTED_SQLITE tries the raw copy; any other reason goes
                        // straight to the omission marker.
                        try {
                            files.addAll(
                                    RawDatabaseBackup.captureDatabase(dbFile, stagingDir));
                            StartupDiagnostics.getInstance(context).recordStage("database_raw_files_ready");
                            rawReady = true;
                            // A raw copy succeeded but carries warning R.string.G, so the user is
                            // asked before sharing.
                            warningCode = R.string.G;
                        } catch (IOException ignored) {
                            rawReady = false;
                        }
                    }
                    // Without a usable database, a text marker naming the reason takes its place,
                    // with warning R.string.F.
                    if (!rawReady) {
                        warningCode = R.string.F;
                        File marker = new File(stagingDir, "database_omitted.txt");
                        writeText(
                                marker,
                                "Database omitted: "
                                        + e.reason.name()
                                        + "\nThis diagnostic file is not a records backup.\n");
                        files.add(marker);
                    }
                }
            }
            // Any database warning forces the logs in, even for a database-only export.
            if (includeLogs || warningCode != 0) {
                // Copied before appendBillLog runs, so that method appends to this staged copy
                // instead of adding a separate entry.
                copyLogTail(files, new File(context.getCacheDir(), AUTO_BILL_LOG_NAME), stagingDir);
                appendBillLog(context, files, stagingDir);
                copyLogTail(files, LegacyFileMigrator.forContext(context).resolveFile(MUTONE_LOG_NAME), stagingDir);
                copyLogTail(files, StartupDiagnostics.getInstance(context).getLogFile(), stagingDir);
            }
            File info = new File(stagingDir, "device_info.txt");
            writeText(info, deviceInfo);
            files.add(info);

            // The whole archive is held in memory before encryption; an OutOfMemoryError here is
            // caught below and reported as a failure.
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
                byte[] buffer = new byte[16 * 1024];
                for (File file : files) {
                    ZipEntry entry = new ZipEntry(file.getName());
                    zip.putNextEntry(entry);
                    try (BufferedInputStream in =
                            new BufferedInputStream(new FileInputStream(file))) {
                        int read;
                        while ((read = in.read(buffer)) != -1) zip.write(buffer, 0, read);
                    }
                    zip.closeEntry();
                }
            }
            // The zipped bytes are encrypted as one block.
            byte[] encrypted =
                    AesCryptV2.encrypt(
                            zipped.toByteArray(),
                            ENCRYPTION_KEY);
            File outDir = new File(context.getCacheDir(), "diagnostic");
            // isDirectory is checked first because mkdirs returns false when the directory already
            // exists.
            if (!outDir.isDirectory() && !outDir.mkdirs()) throw new IOException("output");
            String stamp =
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                            .format(new Date());
            // The UUID keeps two exports in the same second apart; for example mutongji-log gives
            // mutongji-log, an underscore, the yyyyMMdd_HHmmss stamp, another underscore, a UUID
            // and .mtdiag.
            output =
                    new File(
                            outDir,
                            filePrefix + "_" + stamp + "_" + UUID.randomUUID() + ".mtdiag");
            try (FileOutputStream out = new FileOutputStream(output)) {
                out.write(encrypted);
                // sync pushes the bytes to storage before the file is offered for sharing.
                out.getFD().sync();
            }
        } catch (Exception | OutOfMemoryError e) {
            // Any exception or out-of-memory error deletes the partial output and reports
            // R.string.L; other throwables delete it and propagate.
            if (output != null) output.delete();
            output = null;
            errorCode = R.string.L;
        } catch (Throwable t) {
            if (output != null) output.delete();
            throw t;
        } finally {
            // Runs on every path, failures included.
            deleteRecursively(stagingDir);
        }
        // Reached on success or after a caught failure, with output null in the latter case.
        job.complete(output, warningCode, errorCode);
    }

    /**
     * Copies at most the last MAX_LOG_TAIL_BYTES of a log into the staging directory under the
     * same name. For a 5 MiB file, skip is 3 MiB and remaining is 2 MiB; for a 100 KiB file, skip
     * is 0 and all 100 KiB are copied. A missing source adds nothing, and an IO error removes the
     * partial copy and leaves the list unchanged.
     */
    private static void copyLogTail(List<File> files, File source, File dir) {
        if (!source.isFile()) return;
        File destination = new File(dir, source.getName());
        try (RandomAccessFile input = new RandomAccessFile(source, "r");
                FileOutputStream out = new FileOutputStream(destination)) {
            long length = input.length();
            long skip = Math.max(0L, length - MAX_LOG_TAIL_BYTES);
            input.seek(skip);
            long remaining = Math.min(length, MAX_LOG_TAIL_BYTES);
            byte[] buffer = new byte[16 * 1024];
            while (remaining > 0) {
                // The min keeps the value within the 16 KiB buffer, so the int cast cannot
                // overflow.
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                // End of file before remaining reaches zero, for example when the log shrank after
                // its length was read, just ends the copy.
                if (read == -1) break;
                out.write(buffer, 0, read);
                remaining -= read;
            }
            files.add(destination);
        } catch (IOException e) {
            destination.delete();
        }
    }

    /**
     * Overwrites the file with the text's UTF-8 bytes.
     */
    private static void writeText(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Appends the text from AppLogSource.readLog to the staged auto_bill.log, creating that file
     * if copyLogTail did not. files.contains compares paths, so an earlier copy is found and not
     * listed twice. Null or empty text changes nothing; on failure a file this method created is
     * deleted, while an earlier copy stays listed.
     */
    private static void appendBillLog(Context context,
                                      List<File> files,
                                      File dir) {
        File bill = new File(dir, AUTO_BILL_LOG_NAME);
        boolean copied = files.contains(bill);
        try {
            String text =
                    AppLogSource.readLog(context);
            if (text == null || text.isEmpty()) return;
            try (FileOutputStream out = new FileOutputStream(bill, true)) {
                out.write(("\n" + text + "\n").getBytes(StandardCharsets.UTF_8));
            }
            if (!copied) files.add(bill);
        } catch (Exception ignored) {
            if (!copied) bill.delete();
        }
    }

    /**
     * Exposes the file through FileProvider with a read grant on the intent; getUriForFile throws
     * for files outside the provider's configured paths, which ends in the R.string.i0 toast.
     */
    private void shareExport(File file) {
        try {
            Uri uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Generic binary type, since the bundle content is encrypted.
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.j0));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.h0)));
        } catch (Exception e) {
            showToast(getString(R.string.i0));
        }
    }

    // ----------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------

    private void updateExportDialogs() {
        // Dialogs are touched only while resumed; results that arrive earlier wait in the job
        // until onResume calls back here.
        if (!resumed || isFinishing() || isDestroyed()) return;
        ExportJob job = getSharedState().exportJob;
        if (job == null) return;
        // The progress dialog is created once and kept until running turns false.
        if (job.running) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.O));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            return;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // An open result dialog, or no pending result, means there is nothing new to show; this
        // stops repeated callbacks from stacking dialogs.
        if (!job.pending || alertDialog != null) return;
        // No file means failure; errorCode 0 falls back to R.string.L.
        if (job.resultFile == null) {
            alertDialog =
                    new android.app.AlertDialog.Builder(DiagnosticActivity.this)
                            .setTitle(R.string.e0)
                            .setMessage(job.errorCode == 0 ? R.string.L : job.errorCode)
                            .setCancelable(false)
                            .setPositiveButton(R.string.b0, (dialog, which) -> {
                                // Clearing pending lets startExport begin a new export.
                                job.pending = false;
                                alertDialog = null;
                            })
                            .show();
            return;
        }
        // With a warning the user decides: the positive button shares, and the negative one drops
        // the result without sharing.
        if (job.warningCode != 0) {
            alertDialog = new android.app.AlertDialog.Builder(DiagnosticActivity.this)
                    .setTitle(R.string.e0).setMessage(job.warningCode).setCancelable(false)
                    .setPositiveButton(R.string.h0, (dialog, which) -> {
                        job.pending = false;
                        alertDialog = null;
                        shareExport(job.resultFile);
                    })
                    .setNegativeButton(R.string.a0, (dialog, which) -> {
                        job.pending = false;
                        alertDialog = null;
                    }).show();
        } else {
            // pending is cleared before sharing so a later resume does not open the chooser a
            // second time.
            job.pending = false;
            shareExport(job.resultFile);
        }
    }

    private void dismissDialogs() {
        // Called from onStop and onDestroy; the job state is untouched, so only the windows go
        // away.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
                // Dialog may already be gone; safe to ignore.
            }
            progressDialog = null;
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Leaves diagnostics: clears the shared diagnostic state and restarts {@link LauncherActivity}
     * with {@code recovery_retry=true}.
     */
    private void returnToLauncher() {
        // Repeats the MainActivity and running-export checks from confirmReturnToLauncher, since
        // either can change while the dialog is open.
        if (MainActivity.isRunning()) {
            showToast(getString(R.string.T));
            return;
        }
        ExportJob job = getSharedState().exportJob;
        if (job != null && job.running) {
            showToast(getString(R.string.J));
            return;
        }
        StartupDiagnostics.getInstance(this).recordStage("diagnostics_return");
        // Clearing under the class lock matches getSharedState; the next diagnostic screen starts
        // with no cached report and no job.
        synchronized (DiagnosticActivity.class) {
            sharedState = null;
            active = false;
        }
        LauncherActivity.armRecoveryRetry();
        Intent retry = new Intent(this, LauncherActivity.class);
        retry.setAction(Intent.ACTION_MAIN);
        retry.putExtra("recovery_retry", true);
        // CLEAR_TOP with SINGLE_TOP reuses a LauncherActivity already on the back stack, closing
        // the activities above it and delivering this intent to it instead of stacking a new
        // instance.
        retry.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(retry);
        // finish leaves diagnostics for good, unlike moveTaskToBack in onBackPressed.
        finish();
    }

    /** Asks for confirmation before leaving diagnostics. */
    private void confirmReturnToLauncher() {
        if (MainActivity.isRunning()) {
            showToast(getString(R.string.T));
            return;
        }
        ExportJob job = getSharedState().exportJob;
        if (job != null && job.running) {
            showToast(getString(R.string.J));
            return;
        }
        // The negative button has a null listener, which just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.f0)
                .setMessage(R.string.g0)
                .setPositiveButton(R.string.f0,
                        (dialog, which) -> returnToLauncher())
                .setNegativeButton(R.string.C, null)
                .show();
    }

    /**
     * Solid fill with rounded corners; the radius is already in pixels.
     */
    private GradientDrawable roundedBackground(int color, int radiusPx) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(radiusPx);
        return bg;
    }

    /**
     * The cast truncates rather than rounds, so 1 dp at density 2.75 gives 2 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Long duration, used for the refusal toasts from back and return and for the share failure.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
