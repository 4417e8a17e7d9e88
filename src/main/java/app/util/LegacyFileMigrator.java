/*
 * Finds and migrates copies of a named log file that may sit in the app cache directory, in a
 * documents directory beside the files directory, or in an archive under logs/legacy. candidates
 * fixes the search order, and migrate copies unmigrated cache and documents files to their archive
 * paths through migrateFile. resolveFile and existingCandidates walk that order to pick the first
 * existing file, or every file with distinct content. migrateFile copies into a temporary sibling
 * directory, checks the copy byte for byte with hasSameContent, and only then renames that
 * directory into place; source files are left where they are.
 */
package app.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class LegacyFileMigrator {
    public final File logsDir;
    public final File cacheDir;
    public final File documentsDir;

    public LegacyFileMigrator(File logsDir, File cacheDir, File documentsDir) {
        this.logsDir = logsDir;
        this.cacheDir = cacheDir;
        this.documentsDir = documentsDir;
    }

    /**
     * Logs go in files/logs, while the documents directory is app_flutter under the parent of the
     * files directory, so both live in the same application data directory.
     */
    public static LegacyFileMigrator forContext(Context context) {
        File filesDir = context.getFilesDir();
        File applicationDataDir = filesDir.getParentFile();
        return new LegacyFileMigrator(
                new File(filesDir, "logs"),
                context.getCacheDir(),
                new File(applicationDataDir, "app_flutter"));
    }

    public File resolveFile(String fileName) {
        // The first regular file wins, so the order built by candidates decides precedence: the
        // current log beats archives, and archives beat unmigrated originals.
        for (MigrationCandidate candidate : candidates(fileName)) {
            if (candidate.file.isFile()) {
                return candidate.file;
            }
        }
        // When nothing exists, the plain log path is still returned, so callers may get a path
        // that does not exist yet.
        return logFile(fileName);
    }

    public List<MigrationCandidate> existingCandidates(String fileName) {
        // Migration runs first so that newly archived copies are in place before the scan.
        migrate(fileName);
        List<MigrationCandidate> unique = new ArrayList<>();
        for (MigrationCandidate candidate : candidates(fileName)) {
            if (!candidate.file.isFile()) {
                continue;
            }
            boolean duplicate = false;
            // Each file is compared with every kept entry, so an archive and its identical
            // original collapse to whichever comes first in candidates order.
            for (MigrationCandidate existing : unique) {
                if (hasSameContent(existing.file, candidate.file)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                // The first kept file always gets the bare file name as its label; e.g. with no
                // current log and an archived cache copy identical to the cache original, the
                // result is one entry, the archive, labelled fileName.
                String label = unique.isEmpty() ? fileName : candidate.label;
                unique.add(new MigrationCandidate(candidate.file, label));
            }
        }
        return unique;
    }

    public boolean migrate(String fileName) {
        boolean migrated = migrateFile(new File(cacheDir, fileName), legacyFile("cache", fileName));
        if ("mutone.log".equals(fileName)) {
            // The compound assignment still runs the documents migration after a failed cache
            // migration, and the result is true only when both succeed.
            migrated &= migrateFile(new File(documentsDir, fileName), legacyFile("documents", fileName));
        }
        return migrated;
    }

    public final List<MigrationCandidate> candidates(String fileName) {
        // Order: current log, cache archive, documents archive, cache original, documents
        // original; the documents entries exist only for "mutone.log".
        ArrayList<MigrationCandidate> result = new ArrayList<>();
        result.add(new MigrationCandidate(logFile(fileName), fileName));
        result.add(new MigrationCandidate(legacyFile("cache", fileName), "legacy-cache-" + fileName));
        if ("mutone.log".equals(fileName)) {
            result.add(new MigrationCandidate(legacyFile("documents", fileName), "legacy-documents-" + fileName));
        }
        result.add(new MigrationCandidate(new File(cacheDir, fileName), "unmigrated-cache-" + fileName));
        if ("mutone.log".equals(fileName)) {
            result.add(new MigrationCandidate(new File(documentsDir, fileName), "unmigrated-documents-" + fileName));
        }
        return result;
    }

    public final File legacyFile(String source, String fileName) {
        // Each archived file sits in its own directory, e.g. source "cache" and "a.log" give
        // logs/legacy/cache-a.log.archive/a.log, so migrateFile can publish it by renaming one
        // directory.
        return new File(new File(logsDir, "legacy"), source + "-" + fileName + ".archive" + File.separator + fileName);
    }

    public File logFile(String fileName) {
        return new File(logsDir, fileName);
    }

    /**
     * 先把源文件复制到目标目录旁的临时迁移目录并校验内容，再把该目录重命名为目标目录。
     * 源文件不存在或目标文件已存在时视为成功；临时文件与目录在结束时删除。
     */
    public static synchronized boolean migrateFile(File sourceFile, File targetFile) {
        File pendingDirectory = null;
        File temporaryFile = null;
        try {
            // A missing source or an already archived target counts as success, so repeated calls
            // do no work.
            if (!sourceFile.isFile() || targetFile.isFile()) {
                return true;
            }
            // A non-file at the target path, such as a directory, cannot be replaced, so this
            // fails.
            if (targetFile.exists()) {
                return false;
            }

            File targetParent = targetFile.getParentFile();
            // For logs/legacy/cache-a.log.archive/a.log this is logs/legacy, where the pending
            // directory is made beside the final archive directory.
            File logsParent = targetParent.getParentFile();
            if (!logsParent.isDirectory() && !logsParent.mkdirs()) {
                return false;
            }

            // The name is fixed per target, so a directory left behind by an earlier attempt is
            // reused.
            pendingDirectory = new File(logsParent, ".native-migration-" + targetParent.getName());
            if (!pendingDirectory.isDirectory() && !pendingDirectory.mkdir()) {
                return false;
            }
            temporaryFile = new File(pendingDirectory, targetFile.getName());
            try (FileInputStream input = new FileInputStream(sourceFile);
                 FileOutputStream output = new FileOutputStream(temporaryFile)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                // Forces the copied bytes to storage before the copy is verified and published.
                output.getFD().sync();
            }

            if (!hasSameContent(sourceFile, temporaryFile)) {
                return false;
            }
            // Checked again because the target may have appeared while copying.
            if (targetFile.exists()) {
                return targetFile.isFile();
            }
            // Renaming the whole directory publishes the file in one step; if the rename fails,
            // the call still succeeds when the target file exists by then.
            return pendingDirectory.renameTo(targetParent) || targetFile.isFile();
        } catch (IOException | RuntimeException ignored) {
            return false;
        } finally {
            // After a successful rename these paths are gone, so the deletes only clean up after a
            // failure; the directory delete removes it only when it is empty.
            if (temporaryFile != null) {
                temporaryFile.delete();
            }
            if (pendingDirectory != null) {
                pendingDirectory.delete();
            }
        }
    }

    public static boolean hasSameContent(File sourceFile, File targetFile) {
        // Equal paths are treated as equal without reading; files of different lengths fail before
        // any read.
        if (sourceFile.equals(targetFile)) return true;
        if (sourceFile.length() != targetFile.length()) return false;
        try (BufferedInputStream source = new BufferedInputStream(new FileInputStream(sourceFile));
             BufferedInputStream target = new BufferedInputStream(new FileInputStream(targetFile))) {
            int sourceByte;
            while ((sourceByte = source.read()) != -1) {
                if (sourceByte != target.read()) return false;
            }
            // The target must end together with the source, which catches a target that grew after
            // the length check.
            return target.read() == -1;
        } catch (IOException | RuntimeException ignored) {
            // A missing or unreadable file yields false, so callers treat it as different content.
            return false;
        }
    }

    public static final class MigrationCandidate {
        public final File file;
        public final String label;

        public MigrationCandidate(File file, String label) {
            this.file = file;
            this.label = label;
        }
    }
}
