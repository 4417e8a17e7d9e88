/*
 * Runs text recognition end to end through the Flutter method channel, as Dart would call it, with
 * native graphics so that a real PNG can be decoded. recognizeThroughChannel starts MainActivity,
 * sends recognizeText with a file path and polls the reply. It stores the value and an error
 * string in outcome for the tests to read. One test checks the two recognized lines and their
 * boxes on a bundled image; the other checks the error for a path with no file.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.bridge.MethodChannelPlugin;
import com.garmevan.mutongji.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRecognizerTest {
    /**
     * Slot 0 holds the reply value, and slot 1 holds "code: message" or null when there was no
     * error. Each call overwrites both slots.
     */
    private final Object[] outcome = new Object[2];

    /** Dart's call `recognizeText(path)` on the method channel, as MainActivity's plugin answers it. */
    private void recognizeThroughChannel(String path) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor.Reply reply = activity.getFlutterEngine().getDartExecutor()
                .callNative(MethodChannelPlugin.CHANNEL_NAME, "recognizeText", path);
        // Polls at most 1200 times at 50 ms each, about a minute, draining the main looper each
        // round so the plugin's posted reply can arrive.
        for (int i = 0; i < 1200 && !reply.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        outcome[0] = reply.value;
        outcome[1] = reply.errorCode == null ? null : reply.errorCode + ": " + reply.errorMessage;
    }

    @Before
    public void setUp() {
        // FileLogger is initialized before MainActivity is built in each test.
        FileLogger.initialize(RuntimeEnvironment.getApplication(), "test.log", 1024 * 1024L);
    }

    /** Copies the test image (two lines: 支付成功 / 金额 ¥128.50, 480x200) into the app's cache. */
    public static File copyTestImage(Context context) throws Exception {
        File file = new File(context.getCacheDir(), "two_lines.png");
        // The image is read from the test classpath, and REPLACE_EXISTING lets repeated runs
        // overwrite the earlier copy.
        try (InputStream in = TextRecognizerTest.class.getResourceAsStream("/ocr/two_lines.png")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recognizesBothLinesOfAPngWithTheirBoxes() throws Exception {
        File png = copyTestImage(RuntimeEnvironment.getApplication());
        recognizeThroughChannel(png.getAbsolutePath());

        assertNull(outcome[1]);
        Map<String, Object> result = (Map<String, Object>) outcome[0];
        // w and h are the decoded image size in pixels and must match the 480x200 source.
        assertEquals(480, result.get("w"));
        assertEquals(200, result.get("h"));
        List<Map<String, Object>> items = (List<Map<String, Object>>) result.get("items");
        assertEquals(2, items.size());
        assertEquals("支付成功", items.get(0).get("t"));
        // Only a substring is required of the second line, so the rest of that line may vary.
        assertTrue((String) items.get(1).get("t"), ((String) items.get(1).get("t")).contains("128.50"));
        // Boxes in per-mille: the first line sits above the second, both start near x = 40 px (83 ‰).
        List<Integer> first = (List<Integer>) items.get(0).get("b");
        List<Integer> second = (List<Integer>) items.get(1).get("b");
        // Each box is read as left, top, right, bottom: the left edge must be within 20 of 83, and
        // the first box's bottom must lie above the second box's top, so the lines do not overlap
        // vertically.
        assertTrue(first.toString(), Math.abs(first.get(0) - 83) < 20 && first.get(3) < second.get(1));
        // The second box must end right of 400 ‰ (192 px of 480), and its bottom must stay above
        // 900 ‰ (180 px of 200).
        assertTrue(second.toString(), second.get(2) > 400 && second.get(3) < 900);
    }

    @Test
    public void aPathToNoFileFails() throws Exception {
        String missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.png").getAbsolutePath();
        recognizeThroughChannel(missing);

        assertNull(outcome[0]);
        // A missing file comes back as the TEXT_RECOGNITION_FAILED code with the path in the
        // message, and with no value.
        assertEquals("TEXT_RECOGNITION_FAILED: Failed to decode image from path: " + missing, outcome[1]);
    }
}
