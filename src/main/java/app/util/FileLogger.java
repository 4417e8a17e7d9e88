/*
 * Writes timestamped log lines to a file on one background thread and can also send messages to
 * logcat in debuggable builds. initialize sets a process-wide instance once, and getInstance
 * returns it. Each log call queues appendToFile on the writer. On its first runs, that method asks
 * storage to migrate until the migration succeeds, then appends the line and halves the file by
 * lines when it exceeds the size limit. At most 256 writes wait in the queue; on overflow the
 * oldest pending one is dropped and counted.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class FileLogger {
    public static FileLogger instance;
    public static final String logTag = "自动记账";
    /**
     * Retried on every write until migrate returns true, then never again; only the writer thread
     * reads or sets it.
     */
    public boolean retentionChecked;
    public final File logFile;
    public final long maxFileSize;
    public final boolean debuggable;
    public static final int maxBacklog = 256;
    public final static AtomicLong droppedCount = new AtomicLong();
    /**
     * Static, so the executor created by the most recent construction is the one every instance
     * uses.
     */
    public static ExecutorService writer;
    public final LegacyFileMigrator storage;

    /**
     * The pool has exactly one thread and no idle timeout, so writes reach the file in queue
     * order.
     */
    public FileLogger(Context context, String logFileName, long maxFileSizeInBytes) {
        storage = LegacyFileMigrator.forContext(context);
        logFile = storage.logFile(logFileName);
        maxFileSize = maxFileSizeInBytes; // 设置最大文件大小
        ApplicationInfo app = context.getApplicationInfo();
        debuggable = app != null && (app.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Single writer thread with a bounded queue; when full, the oldest pending entry is dropped.
        writer = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(maxBacklog),
                r -> new Thread(r, "auto-bill-file-logger"),
                FileLogger::handleRejected);
    }

    public static long getDroppedCount() { return droppedCount.get(); }

    /**
     * Drops the oldest pending write to make room for the new one. A successful poll and offer
     * count 1. An empty poll with a successful offer counts 0 and logs nothing. A shut-down
     * executor counts 1. A warning goes to logcat at totals of 1, 100, 200 and so on.
     */
    public static void handleRejected(Runnable runnable, ThreadPoolExecutor executor) {
        long rejected = 0;
        if (!executor.isShutdown()) {
            if (executor.getQueue().poll() != null) rejected++;
            if (!executor.getQueue().offer(runnable)) rejected++;
        } else rejected++;
        long total = rejected == 0 ? droppedCount.get() : droppedCount.addAndGet(rejected);
        if (rejected > 0 && (total == 1 || total % 100 == 0))
            Log.w(logTag, "File log backlog; dropped=" + total);
    }

    /**
     * Later calls are ignored along with their arguments; this method is not synchronized, unlike
     * getInstance.
     */
    public static void initialize(Context context, String logFileName, long maxFileSizeInBytes) {
        if (instance == null) instance = new FileLogger(context, logFileName, maxFileSizeInBytes);
    }

    public static synchronized FileLogger getInstance() {
        if (instance == null)
            throw new IllegalStateException("FileLogger is not initialized. Call initialize() first.");
        return instance;
    }

    /**
     * Runs on the writer thread. String.format is used only when args is non-empty, so a message
     * without args is written as-is even if it contains percent signs. Format errors and I/O
     * errors go to logcat and never reach the caller.
     */
    public final void appendToFile(Object[] args, String logMessage) {
        try {
            if (!retentionChecked) retentionChecked = storage.migrate(logFile.getName());
            File dir = logFile.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Log directory unavailable");
            // 使用FileOutputStream在后台线程中写入文件
            try (FileOutputStream outputStream = new FileOutputStream(logFile, true)) {
                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                // 添加时间戳
                String entry/*:日志格式*/ = (args.length > 0)
                        ? timestamp + " - " + String.format(logMessage, args) + "\n"
                        : timestamp + " - " + logMessage + "\n";
                outputStream.write(entry.getBytes()); // 写入文件

                // 检查文件大小，清理旧日志
                if (logFile.length() > maxFileSize) {
                    trimLogFile(); // 调用裁剪日志文件的方法
                }
            }
        } catch (IOException e) {
            Log.e(logTag, "Failed to write file log", e);
        } catch (RuntimeException e) {
            Log.e(logTag, "Failed to format file log", e);
        }
    }

    public void logAsync(/*异步记录*/String logMessage, Object... args) {
        // Messages are silently discarded when no writer exists or it is shut down; a rejection
        // still goes through handleRejected first.
        if (writer == null || writer.isShutdown()) return;
        try {
            writer.execute(() -> {
                appendToFile(args, logMessage);
            });
        } catch (RuntimeException e) {
            Log.e(logTag, "Failed to enqueue file log", e);
        }
    }

    /**
     * Logcat output happens only in debuggable builds, but the message is always queued for the
     * file.
     */
    public void logDebug(/*调试日志*/String logMessage, Object... args) {
        if (debuggable) {
            try {
                Log.d(logTag, args.length > 0 ? String.format(logMessage, args) : logMessage);
            } catch (RuntimeException e) {
                Log.e(logTag, "Failed to format diagnostic log", e);
            }
        }
        logAsync(logMessage, args);
    }

    /**
     * Records only the top-level stack trace and no causes; the text is passed without args, so it
     * is never run through String.format.
     */
    public void logException(String str, Exception e/*:记录引发的异常*/) {
        // 记录异常信息
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(str).append("\n");
        logBuilder.append("An error occurred: ").append(e.toString()).append("\n");
        StackTraceElement[] stackTrace = e.getStackTrace();
        for (StackTraceElement element : stackTrace) {
            logBuilder.append("    at ").append(element.toString()).append("\n");
        }

        // 将异常信息记录到文件
        logAsync(logBuilder.toString());
    }

    // 记录异常堆栈（支持任意 Throwable）
    public void logThrowable(String str, Throwable e) {
        if (e == null) {
            logAsync(str + ": throwable is null");
            return;
        }
        try {
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append(str).append("\n");
            logBuilder.append("An error occurred: ").append(e.toString()).append("\n");
            StackTraceElement[] stackTrace = e.getStackTrace();
            for (StackTraceElement element : stackTrace) {
                logBuilder.append("    at ").append(element.toString()).append("\n");
            }
            Throwable cause = e.getCause();
            if (cause != null) {
                logBuilder.append("Caused by: ").append(cause.toString()).append("\n");
                for (StackTraceElement element : cause.getStackTrace()) {
                    logBuilder.append("    at ").append(element.toString()).append("\n");
                }
            }
            logAsync(logBuilder.toString());
        } catch (Throwable loggingError) {
            // logException 不应再抛出异常
            try {
                logAsync("logException(Throwable) failed: " + loggingError);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Writes a sensitive diagnostic to logcat only, and only in debuggable builds. */
    public void logSensitive(String message) {
        // Never reaches the file, and in non-debuggable builds produces no output at all.
        if (!debuggable) return;
        try {
            Log.d(logTag, message == null ? "" : message);
        } catch (RuntimeException e) {
            Log.e(logTag, "Failed to write sensitive recording diagnostic", e);
        }
    }

    // 裁剪日志文件，只保留后半部分内容
    public final void trimLogFile() {
        try {
            byte[] data = new byte[(int) logFile.length()];
            try (FileInputStream fis = new FileInputStream(logFile)) {
                fis.read(data);
            }

            String content = new String(data);
            String[] lines = content.split("\n");
            int halfSize = lines.length / 2;

            StringBuilder trimmedContent = new StringBuilder();
            for (int i = halfSize; i < lines.length; i++) {
                trimmedContent.append(lines[i]).append("\n");
            }

            try (FileOutputStream fos = new FileOutputStream(logFile, false)) {
                fos.write(trimmedContent.toString().getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
