/*
 * Writes one entry through FileLogger and reads the file back to check that entries land under
 * logs in the files directory and that format arguments are applied.
 */
package app.util;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {
    @Test
    public void writesFormattedEntriesIntoTheLogsFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileLogger logger = new FileLogger(context, "test.log", 1024 * 1024L);
        logger.logAsync("saved %s bills", 3);
        // Shutting down and awaiting the static writer executor makes the queued write finish
        // before the file is read. The wait is bounded at five seconds.
        FileLogger.writer.shutdown();
        assertTrue(FileLogger.writer.awaitTermination(5, TimeUnit.SECONDS));

        File log = new File(context.getFilesDir(), "logs/test.log");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Only the tail is compared, because each entry starts with a prefix before " - ". The
        // arguments are formatted in, giving "saved 3 bills" and a trailing newline.
        assertTrue(text, text.endsWith(" - saved 3 bills\n"));
    }
}
