/*
 * Copies a live SQLite database into a new backup file without writing to the source or
 * overwriting an existing file. backupDatabase checks the paths, asks isSqliteVersionSupported
 * whether VACUUM INTO is available, writes the copy into a fresh temporary directory beside the
 * backup, verifies it with quick_check, then streams it into a newly created backup file. On
 * failure the partial backup and the temporary directory are removed through deleteRecursively,
 * and the caller gets a SnapshotException whose reason separates a missing source, an old SQLite
 * and every other failure.
 */
package com.garmevan.mutongji.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

public final class DatabaseSnapshot {
  private static final String SELECT_SQLITE_VERSION = "SELECT sqlite_version()";
  private static final String SET_BUSY_TIMEOUT = "PRAGMA busy_timeout=5000";
  private static final String COPY_SNAPSHOT = "VACUUM main INTO ?";
  private static final String QUICK_CHECK = "PRAGMA quick_check";
  private static final String EXPECTED_QUICK_CHECK = "ok";
  private static final String MINIMUM_SQLITE_VERSION = "3.27";

  public static void backupDatabase(File dbFile, File backupFile) throws SnapshotException {
    File sourceFile = null;
    File temporaryDirectory = null;
    boolean backupCreated = false;
    boolean temporaryDirectoryCreated = false;
    try {
      // Canonical paths make the equality checks below compare resolved locations rather than how
      // the paths were spelled.
      sourceFile = dbFile.getCanonicalFile();
      backupFile = backupFile.getCanonicalFile();
      if (!sourceFile.isFile()) {
        throw new SnapshotException(SnapshotReason.SOURCE_UNAVAILABLE);
      }
      // Never overwrite an existing backup (or its journal files) and never write onto the source
      for (String suffix : new String[]{"", "-wal", "-shm", "-journal"}) {
        // For a backup at b.db this tests b.db, b.db-wal, b.db-shm and b.db-journal, and it also
        // rejects a backup that would land on one of the source's own journal files.
        File candidateBackup = new File(backupFile.getPath() + suffix);
        if (candidateBackup.exists() || candidateBackup.equals(sourceFile)) {
          throw new SnapshotException(SnapshotReason.SNAPSHOT_FAILED);
        }
        File candidateSource = new File(sourceFile.getPath() + suffix);
        if (backupFile.equals(candidateSource)) {
          throw new SnapshotException(SnapshotReason.SNAPSHOT_FAILED);
        }
      }

      // VACUUM INTO needs SQLite 3.27 or newer
      String sqliteVersion;
      // A throwaway in-memory database, used only to read the library version and closed before
      // the source is opened.
      try (SQLiteDatabase database = SQLiteDatabase.create(null)) {
        try (Cursor cursor = database.rawQuery(SELECT_SQLITE_VERSION, null)) {
          if (!cursor.moveToFirst()) {
            throw new SnapshotException(SnapshotReason.SNAPSHOT_FAILED);
          }
          sqliteVersion = cursor.getString(0);
        }
      }
      if (!isSqliteVersionSupported(sqliteVersion)) {
        throw new SnapshotException(SnapshotReason.UNSUPPORTED_SQLITE);
      }

      // The random name makes mkdir fail rather than reuse a directory that already exists.
      temporaryDirectory = new File(backupFile.getParentFile(), ".snapshot-" + UUID.randomUUID());
      if (!temporaryDirectory.mkdir()) {
        throw new SnapshotException(SnapshotReason.SNAPSHOT_FAILED);
      }
      temporaryDirectoryCreated = true;
      File snapshotFile = new File(temporaryDirectory, "snapshot.db");
      try (SQLiteDatabase source = SQLiteDatabase.openDatabase(
          sourceFile.getPath(),
          null,
          SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS,
          (ignored) -> {
          })) {
        try (Cursor ignored = source.rawQuery(SET_BUSY_TIMEOUT, null)) {
          ignored.moveToFirst();
        }
        // VACUUM INTO writes a consistent, compacted copy of the main schema to a new file, with
        // the target path bound as a parameter.
        source.execSQL(COPY_SNAPSHOT, new Object[]{snapshotFile.getPath()});
      }
      try (SQLiteDatabase snapshot = SQLiteDatabase.openDatabase(
          snapshotFile.getPath(),
          null,
          SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS,
          (ignored) -> {
          })) {
        try (Cursor cursor = snapshot.rawQuery(QUICK_CHECK, null)) {
          // Accepts only a result that is exactly one row reading "ok"; any reported problem adds
          // rows or changes the text.
          if (!cursor.moveToFirst()
              || !EXPECTED_QUICK_CHECK.equalsIgnoreCase(cursor.getString(0))
              || cursor.moveToNext()) {
            throw new SnapshotException(SnapshotReason.SNAPSHOT_FAILED);
          }
        }
      }

      // createNewFile fails if the file appeared after the earlier check, so backupCreated is set
      // only once this call has made the file.
      if (!backupFile.createNewFile()) {
        throw new SnapshotException(SnapshotReason.SNAPSHOT_FAILED);
      }
      backupCreated = true;
      try (FileInputStream input = new FileInputStream(snapshotFile);
           FileOutputStream output = new FileOutputStream(backupFile)) {
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
        }
        // Forces the copied bytes to storage before the temporary snapshot is deleted.
        output.getFD().sync();
      }
      deleteRecursively(temporaryDirectory);
    } catch (SnapshotException | Error exception) {
      if (backupCreated) {
        backupFile.delete();
      }
      if (temporaryDirectoryCreated) {
        deleteRecursively(temporaryDirectory);
      }
      throw exception;
    } catch (Exception exception) {
      if (backupCreated) {
        backupFile.delete();
      }
      if (temporaryDirectoryCreated) {
        deleteRecursively(temporaryDirectory);
      }
      throw new SnapshotException(SnapshotReason.SNAPSHOT_FAILED);
    }
  }

  /**
   * Ignores null, calls delete once on each direct child, then on the directory, and does not
   * check any result.
   */
  public static void deleteRecursively(File directory) {
    if (directory == null) {
      return;
    }
    File[] children = directory.listFiles();
    if (children != null) {
      for (File child : children) {
        child.delete();
      }
    }
    directory.delete();
  }

  /**
   * Compares only major and minor numbers, e.g. "3.45.1" passes (3 = 3, 45 ≥ 27), "3.26.0" fails,
   * "4" fails for lacking a minor part, and non-numeric parts fail.
   */
  public static boolean isSqliteVersionSupported(String version) {
    if (version == null) {
      return false;
    }
    String[] actualParts = version.split("\\.");
    String[] minimumParts = MINIMUM_SQLITE_VERSION.split("\\.");
    if (actualParts.length < 2) {
      return false;
    }
    try {
      int actualMajor = Integer.parseInt(actualParts[0]);
      int actualMinor = Integer.parseInt(actualParts[1]);
      int minimumMajor = Integer.parseInt(minimumParts[0]);
      int minimumMinor = Integer.parseInt(minimumParts[1]);
      return actualMajor > minimumMajor
          || actualMajor == minimumMajor && actualMinor >= minimumMinor;
    } catch (NumberFormatException exception) {
      return false;
    }
  }

  public enum SnapshotReason {
    UNSUPPORTED_SQLITE,
    SOURCE_UNAVAILABLE,
    SNAPSHOT_FAILED
  }

  /**
   * The message is the reason's enum name, and callers branch on the public reason field.
   */
  public static final class SnapshotException extends Exception {
    public final SnapshotReason reason;

    public SnapshotException(SnapshotReason reason) {
      super(reason.name());
      this.reason = reason;
    }
  }
}
