/*
 * Turns a content or file Uri into a local filesystem path, copying the content into the app cache
 * when no direct path is available. resolvePath picks the strategy: file Uris give their path,
 * Android 10 and newer always copy content Uris, and older releases first try the MediaStore data
 * column. Copies go into a shared_imports cache folder under a name taken from the provider's
 * display name or the Uri, given an extension from the MIME type, cleared of path-unsafe
 * characters and made unique. Failures are reported as null rather than thrown.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class UriFiles {

    public static String copyUriToCache(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }

        File directory = new File(context.getCacheDir(), "shared_imports");
        if (!directory.exists() && !directory.mkdirs()) {
            return null;
        }

        String displayName = queryDisplayName(context, uri);
        if (displayName == null || displayName.trim().isEmpty()) {
            // Without a usable name, a timestamp plus a MIME-based extension is used, e.g.
            // shared_<millis>.png for image/png.
            displayName = "shared_" + System.currentTimeMillis() + mimeExtension(context, uri);
        } else {
            displayName = ensureExtension(context, uri, displayName);
        }

        File target;
        try {
            target = uniqueFile(directory, sanitizeFileName(displayName));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // The output file is opened together with the input stream, so it already exists on disk
        // before the null-input check.
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(target)) {
            if (input == null) {
                try {
                    // Removes the empty file just created, since the provider gave no stream to
                    // fill it.
                    target.delete();
                } catch (Exception ignored) {
                }
                return null;
            }

            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // Returns the absolute path only after every byte is written; the try-with-resources
            // closes both streams afterward.
            return target.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    public static String ensureExtension(Context context, Uri uri, String displayName) {
        int dot = displayName.lastIndexOf('.');
        // A dot at index 0 (".nomedia") or at the end ("photo.") does not count as an extension,
        // so the MIME extension is appended.
        if (dot > 0 && dot < displayName.length() - 1) {
            return displayName;
        }

        String extension = mimeExtension(context, uri);
        return extension.isEmpty() ? displayName : displayName + extension;
    }

    public static String queryDisplayName(Context context, Uri uri) {
        String[] projection = {OpenableColumns.DISPLAY_NAME};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String displayName = cursor.getString(index);
                    if (displayName != null && !displayName.trim().isEmpty()) {
                        return displayName;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment == null || lastPathSegment.trim().isEmpty()) {
            return null;
        }

        // Keeps only the text after the last '/' or ':', e.g. "primary:DCIM/cat.jpg" becomes
        // "cat.jpg".
        int slash = Math.max(lastPathSegment.lastIndexOf('/'), lastPathSegment.lastIndexOf(':'));
        return slash >= 0 ? lastPathSegment.substring(slash + 1) : lastPathSegment;
    }

    public static String resolvePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        // On Android 10 (Q) and newer the data column is not consulted; content is always copied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return contentPath(context, uri);
        }

        String path = queryDataPath(context, uri);
        // Older releases fall back to copying when the provider has no data column value.
        return path != null ? path : copyUriToCache(context, uri);
    }

    public static String queryDataPath(Context context, Uri uri) {
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }

        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the provider lacks the column, which the catch
                // turns into null.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String contentPath(Context context, Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return copyUriToCache(context, uri);
        }
        return null;
    }

    public static String mimeExtension(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType == null || mimeType.isEmpty()) {
            return "";
        }

        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // Lower-cased with Locale.US so the extension does not depend on the device's language
        // settings.
        return extension == null || extension.isEmpty() ? "" : "." + extension.toLowerCase(Locale.US);
    }

    public static String sanitizeFileName(String name) {
        // Replaces backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe
        // and line breaks: "a:b?.png" becomes "a_b_.png".
        String sanitized = name.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_").trim();
        // A name made only of spaces falls back to a timestamp without an extension.
        return sanitized.isEmpty() ? "shared_" + System.currentTimeMillis() : sanitized;
    }

    public static File uniqueFile(File directory, String fileName) throws IOException {
        File candidate = new File(directory, fileName);
        if (!candidate.exists()) {
            return candidate;
        }

        String baseName = fileName;
        String extension = "";
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole, so ".cfg" becomes ".cfg_1" rather than "_1.cfg".
        if (dot > 0) {
            baseName = fileName.substring(0, dot);
            extension = fileName.substring(dot);
        }

        // Tries name_1 through name_999 before the extension, e.g. scan_1.png, scan_2.png.
        for (int i = 1; i < 1000; i++) {
            candidate = new File(directory, baseName + "_" + i + extension);
            if (!candidate.exists()) {
                return candidate;
            }
        }
        // After 999 taken names, createTempFile adds a generated suffix and creates the file
        // itself.
        return File.createTempFile(baseName + "_", extension, directory);
    }
}
