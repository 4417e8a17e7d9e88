package app.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The text of the app's own log (the file FileLogger writes, auto_bill.log under filesDir/logs), for the
 * diagnostic bundle.
 */
public final class AppLogSource {
    public static final String LOG_NAME = "auto_bill.log";
    public static final int MAX_BYTES = 2 * 1024 * 1024;

    /** The last MAX_BYTES of the log; null when there is no log yet. */
    public static String readLog(Context context) throws IOException {
        File log = LegacyFileMigrator.forContext(context).logFile(LOG_NAME);
        if (!log.isFile()) return null;
        try (RandomAccessFile input = new RandomAccessFile(log, "r")) {
            long start = Math.max(0L, input.length() - MAX_BYTES);
            byte[] bytes = new byte[(int) (input.length() - start)];
            input.seek(start);
            input.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
