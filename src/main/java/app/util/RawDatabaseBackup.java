/*
 * Copies a database file and its -wal, -shm and -journal sidecars into a directory by running a
 * reader binary on each one and streaming its output, then writes a UTF-8 info file recording the
 * outcome for each file. captureDatabaseWith validates paths, reserves every destination before
 * copying, and shares one deadline across all copies. copyFileViaReader performs one bounded copy
 * with a watchdog thread and a stderr-draining thread, and waitForExit polls the child. Any
 * exception ends as IOException "raw_capture_failed", after the files created so far are deleted.
 */
package app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Copies a database file and its sidecars into a directory by streaming each
 * through an external reader process, and writes an info file describing the copy.
 */
public final class RawDatabaseBackup {
    public static final String DB_FILE_NAME = "raw-mutongji.db";
    public static final String INFO_FILE_NAME = "raw-database-info.txt";
    public static final long TIMEOUT_MS = 15_000L;
    /**
     * The empty suffix makes index 0 the main database, which is the only file whose absence or
     * read failure aborts the capture.
     */
    public static final String[] SIDECAR_SUFFIXES = {"", "-wal", "-shm", "-journal"};

    /**
     * Outcome of one copy: the bytes written and whether the source appeared to change while it
     * was read.
     */
    public static final class CopyResult {
        public final long bytesCopied;
        public final boolean changedDuringCopy;

        public CopyResult(long bytesCopied, boolean changedDuringCopy) {
            this.bytesCopied = bytesCopied;
            this.changedDuringCopy = changedDuringCopy;
        }
    }

    public static List<File> captureDatabase(File dbFile, File outputDir) throws IOException {
        // Uses the system cat binary as the reader with the 15-second budget.
        return captureDatabaseWith(dbFile, outputDir, new File("/system/bin/cat"), TIMEOUT_MS);
    }

    public static List<File> captureDatabaseWith(
            File dbFile, File outputDir, File catBinary, long timeoutMs) throws IOException {
        List<File> created = new ArrayList<>();
        try {
            try {
                // Canonical forms resolve symlinks and relative segments, so the
                // source-versus-destination checks compare real locations.
                File source = dbFile.getCanonicalFile();
                File base = outputDir.getCanonicalFile();
                if (!base.isDirectory() || !source.isFile() || timeoutMs <= 0L) {
                    throw new IOException("raw_source_unavailable");
                }
                List<File> destinations = new ArrayList<>();
                for (String suffix : SIDECAR_SUFFIXES) {
                    destinations.add(new File(base, DB_FILE_NAME + suffix));
                }
                // The info file goes last, so indexes 0 to 3 line up with SIDECAR_SUFFIXES and the
                // info file is the final element.
                destinations.add(new File(base, INFO_FILE_NAME));
                for (File destination : destinations) {
                    // All destinations are checked before any is created, so a clash leaves the
                    // directory untouched. This also refuses a destination that would overwrite
                    // the source or one of its sidecars, such as a source already named
                    // raw-mutongji.db inside outputDir.
                    if (destination.exists()) throw new IOException("raw_destination_exists");
                    for (String suffix : SIDECAR_SUFFIXES) {
                        if (destination.getCanonicalFile().equals(new File(source.getPath() + suffix).getCanonicalFile())) {
                            throw new IOException("raw_destination_is_source");
                        }
                    }
                }
                // createNewFile reserves each name, and recording it in created lets the outer
                // handler remove it on failure.
                for (File destination : destinations) {
                    if (!destination.createNewFile()) throw new IOException("raw_destination_exists");
                    created.add(destination);
                }

                List<File> files = new ArrayList<>();
                StringBuilder manifest = new StringBuilder();
                manifest.append("RAW DATABASE RECOVERY MATERIAL - NOT A RECORDS BACKUP.\n")
                        .append("Consistency has not been verified. The original database may remain active; ")
                        .append("these files may not represent one transaction and recovery may fail.\n")
                        .append("For developer recovery and investigation only. Never automatically restore ")
                        .append("these files or overwrite the original database.\n")
                        .append("Keep the main database and all accompanying -wal/-journal files together. ")
                        .append("Only investigate disposable copies; preserve matching base names for all sidecars. ")
                        .append("The -shm file is volatile diagnostic evidence and may need rebuilding on those copies.\n")
                        .append("Original database name: ").append(source.getName()).append('\n')
                        .append("Captured database base name: ").append(DB_FILE_NAME).append('\n');
                // The single deadline spans all four copies, so time used on the main file reduces
                // the budget left for the sidecars.
                long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
                for (int i = 0; i < SIDECAR_SUFFIXES.length; i++) {
                    File candidate = new File(source.getPath() + SIDECAR_SUFFIXES[i]);
                    File destination = destinations.get(i);
                    // A missing sidecar has its reserved empty file deleted and is noted as
                    // missing; a missing main file aborts everything.
                    if (!candidate.isFile()) {
                        if (i == 0) throw new IOException("raw_source_unavailable");
                        destination.delete();
                        manifest.append(destination.getName()).append(": missing\n");
                        continue;
                    }
                    try {
                        CopyResult result =
                                copyFileViaReader(candidate, destination, catBinary, deadlineNanos);
                        files.add(destination);
                        manifest.append(destination.getName()).append(": copied; bytes=")
                                .append(result.bytesCopied)
                                .append("; changed_during_copy=")
                                .append(result.changedDuringCopy)
                                .append('\n');
                    } catch (IOException readFailure) {
                        // A failed sidecar read is recorded rather than fatal.
                        if (i == 0) throw readFailure;
                        destination.delete();
                        manifest.append(destination.getName()).append(": read_failed\n");
                    }
                }

                File info = destinations.get(destinations.size() - 1);
                try (FileOutputStream out = new FileOutputStream(info)) {
                    out.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
                    // Syncing forces the manifest to storage before the file list is returned.
                    out.getFD().sync();
                }
                files.add(info);
                return files;
            } catch (IOException e) {
                // Original messages are replaced by one fixed code for both exception kinds.
                throw new IOException("raw_capture_failed");
            } catch (RuntimeException e) {
                throw new IOException("raw_capture_failed");
            }
        } catch (Throwable e) {
            // On failure, remove every destination file created so far.
            for (File file : created) file.delete();
            // Rethrows after cleanup, either the fixed-code IOException or an Error.
            throw e;
        }
    }

    public static CopyResult copyFileViaReader(
            File source, File destination, File catBinary, long deadlineNanos) throws IOException {
        // The snapshot fixes how many bytes are read and serves as the baseline for the change
        // check.
        long sourceLength = source.length();
        long sourceModified = source.lastModified();
        long remainingNanos = deadlineNanos - System.nanoTime();
        // An already expired deadline fails before any process is started.
        if (remainingNanos <= 0L) throw new IOException("raw_timeout");
        CountDownLatch complete = new CountDownLatch(1);
        AtomicBoolean timedOut = new AtomicBoolean();
        Process process =
                new ProcessBuilder(catBinary.getAbsolutePath(), source.getPath()).start();
        try (InputStream input = process.getInputStream();
                FileOutputStream output = new FileOutputStream(destination)) {
            // The watchdog waits on the latch until the deadline. If the latch is not released in
            // time, it flags the timeout and kills the child, which ends the child's output so a
            // blocked read can return.
            Thread deadline = new Thread(() -> {
                try {
                    if (!complete.await(
                            Math.max(0L, deadlineNanos - System.nanoTime()),
                            TimeUnit.NANOSECONDS)) {
                        timedOut.set(true);
                        process.destroy();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    process.destroy();
                }
            }, "diagnostic-raw-deadline");
            deadline.setDaemon(true);
            // Draining stderr keeps a full error pipe from stalling the child.
            Thread errorDrain = new Thread(() -> {
                try (InputStream errors = process.getErrorStream()) {
                    byte[] buffer = new byte[1024];
                    while (errors.read(buffer) != -1) {
                        // Diagnostics only; their content is discarded.
                    }
                } catch (IOException ignored) {
                    // The reader exit status is authoritative; stderr is best-effort.
                }
            }, "diagnostic-raw-errors");
            errorDrain.setDaemon(true);

            deadline.start();
            errorDrain.start();
            // Closing stdin gives the child end-of-input at once.
            process.getOutputStream().close();
            byte[] buffer = new byte[16 * 1024];
            long copied = 0L;
            // Exactly the snapshot length is copied. For 40,000 bytes, full reads would be 16,384,
            // 16,384 and 7,232, while a source that shrinks ends in raw_short_read.
            long remaining = sourceLength;
            while (remaining > 0L) {
                if (timedOut.get() || System.nanoTime() >= deadlineNanos) {
                    throw new IOException("raw_timeout");
                }
                // The cast is exact because the value never exceeds the 16 KiB buffer.
                int read = input.read(buffer, 0, (int) Math.min(remaining, buffer.length));
                if (read < 0) throw new IOException("raw_short_read");
                output.write(buffer, 0, read);
                copied += read;
                remaining -= read;
            }
            // One more byte means the file grew, so the child is killed instead of awaited and the
            // result is flagged as changed.
            boolean appendedDuringCopy = input.read() != -1;
            if (appendedDuringCopy) {
                process.destroy();
            } else if (waitForExit(process, deadlineNanos) != 0) {
                throw new IOException("raw_reader_failed");
            }
            // The watchdog may have fired after the last read.
            if (timedOut.get()) throw new IOException("raw_timeout");
            output.getFD().sync();
            return new CopyResult(
                    copied,
                    appendedDuringCopy
                            || !source.isFile()
                            || source.length() != sourceLength
                            || source.lastModified() != sourceModified);
        } finally {
            // Releasing the latch stops the watchdog; destroying and closing are repeated here so
            // every exit path frees the child and its pipes.
            complete.countDown();
            process.destroy();
            closeQuietly(process.getInputStream());
            closeQuietly(process.getErrorStream());
            try {
                process.getOutputStream().close();
            } catch (IOException ignored) {
                // It was closed after giving the child normal end-of-input.
            }
        }
    }

    /**
     * exitValue throws while the child is still running, so it is polled every 5 ms until it
     * succeeds or the deadline passes.
     */
    public static int waitForExit(Process process, long deadlineNanos) throws IOException {
        while (true) {
            try {
                return process.exitValue();
            } catch (IllegalThreadStateException pending) {
                if (System.nanoTime() >= deadlineNanos) throw new IOException("raw_timeout");
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("raw_interrupted");
            }
        }
    }

    /**
     * Close failures are ignored because the caller is already finishing or failing.
     */
    public static void closeQuietly(InputStream input) {
        try {
            input.close();
        } catch (IOException ignored) {
            // Best-effort close.
        }
    }
}
