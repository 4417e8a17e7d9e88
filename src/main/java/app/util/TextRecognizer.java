/*
 * Runs on-device text recognition on an image file or a bitmap and hands back lines of text with
 * boxes scaled to per-mille of the image size. File input is decoded on a single background
 * thread, downsampled so its longest edge is at most 4096 pixels, then passed to the same
 * recognition path as direct bitmaps. Recognized lines become TextBlock values, are regrouped into
 * rows ordered top to bottom and left to right, and are packed into a map of plain lists and
 * numbers. Results and errors are always posted to the main looper, and a bitmap this class
 * decoded itself is recycled once recognition completes.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer {

    public interface RecognitionCallback {
        void onSuccess(Map<String, Object> result);
        void onFailure(Exception error);
    }

    public static final int MAX_DECODE_DIMENSION = 4096;
    /**
     * A single worker thread, so decodes from concurrent recognize calls run one after another.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void recognize(Context context, String imagePath, RecognitionCallback callback) {
        if (imagePath == null || imagePath.isEmpty()) {
            notifyFailure(callback, new Exception("Image path is null or empty"));
            return;
        }

        // Decoding happens off the caller's thread; the recognizer's listeners then report back
        // through MAIN_HANDLER.
        EXECUTOR.execute(() -> {
            Bitmap bitmap = decodeScaledBitmap(imagePath);
            if (bitmap == null) {
                notifyFailure(callback, new Exception("Failed to decode image from path: " + imagePath));
                return;
            }
            // ownsBitmap is true because this bitmap was decoded here and nobody else holds it.
            runRecognition(bitmap, callback, true);
        });
    }

    public static void recognizeBitmap(Context context, Bitmap bitmap, RecognitionCallback callback) {
        if (bitmap == null || bitmap.isRecycled()) {
            notifyFailure(callback, new Exception("Bitmap is null or recycled"));
            return;
        }
        // Runs on the caller's thread and passes ownsBitmap false, so the caller's bitmap is never
        // recycled here.
        runRecognition(bitmap, callback, false);
    }

    public static void runRecognition(Bitmap bitmap, RecognitionCallback callback, boolean ownsBitmap) {
        try {
            // A new client per call, closed in the completion listener after success or failure.
            com.google.mlkit.vision.text.TextRecognizer recognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
            InputImage inputImage = InputImage.fromBitmap(bitmap, 0);
            int imageWidth = bitmap.getWidth();
            // Size is read before processing so the reported width and height match the bitmap the
            // boxes were measured on, which for file input is the downsampled one.
            int imageHeight = bitmap.getHeight();

            recognizer.process(inputImage)
                    .addOnSuccessListener(result -> {
                        List<TextBlock> blocks = new ArrayList<>();
                        int lineCount = 0;
                        int skippedEmpty = 0;
                        int blockHasLines = 0;
                        for (Text.TextBlock block : result.getTextBlocks()) {
                            List<Text.Line> lines = block.getLines();
                            for (Text.Line line : lines) {
                                lineCount++;
                                String text = line.getText();
                                // Blank lines are skipped, so a result made only of whitespace
                                // lines leaves blocks empty.
                                if (text == null || text.trim().isEmpty()) {
                                    skippedEmpty++;
                                    continue;
                                }
                                TextBlock textBlock = TextBlock.fromLine(line);
                                // Counts lines whose TextBlock ended with an empty box because
                                // neither the line nor its elements had a bounding box.
                                if (!textBlock.fromFallback) {
                                    blockHasLines++;
                                }
                                blocks.add(textBlock);
                            }
                        }
                        String rawResult = result.getText();
                        boolean usedRawFallback = false;
                        // No usable lines: fall back to the whole recognized text without a box
                        if (blocks.isEmpty() && rawResult != null && !rawResult.trim().isEmpty()) {
                            blocks.add(TextBlock.fromText(rawResult));
                            usedRawFallback = true;
                        }
                        FileLogger.getInstance().logAsync(
                                "TextRecognitionHelper: success rawChars=%d blocks=%d rawLines=%d items=%d skippedEmpty=%d fallbackBox=%d rawFallback=%s image=%dx%d config=%s alpha=%s premultiplied=%s",
                                rawResult == null ? 0 : rawResult.length(),
                                result.getTextBlocks().size(),
                                lineCount,
                                blocks.size(),
                                skippedEmpty,
                                blockHasLines,
                                usedRawFallback,
                                imageWidth,
                                imageHeight,
                                bitmap.getConfig(),
                                bitmap.hasAlpha(),
                                bitmap.isPremultiplied()
                        );
                        notifySuccess(
                                callback,
                                toResultMap(
                                        imageWidth,
                                        imageHeight,
                                        TextBlock.groupIntoLines(blocks)
                                )
                        );
                    })
                    .addOnFailureListener(error -> notifyFailure(callback, error))
                    .addOnCompleteListener(task -> {
                        recognizer.close();
                        // Recycled only after ML Kit is done with the image; recycling earlier
                        // would invalidate the InputImage built from it.
                        if (ownsBitmap && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    });
        } catch (Exception e) {
            // Covers failures before any listener was attached, such as a throwing getClient or
            // fromBitmap, where the completion listener will never run.
            if (ownsBitmap && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            notifyFailure(callback, e);
        }
    }

    public static Bitmap decodeScaledBitmap(String imagePath) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;

        // With inJustDecodeBounds only the header is read and outWidth/outHeight are filled in; no
        // pixel memory is allocated.
        BitmapFactory.decodeFile(imagePath, bounds);

        int width = bounds.outWidth;
        int height = bounds.outHeight;
        // An unreadable or missing file leaves the bounds at zero or -1, and recognize reports
        // that as a decode failure.
        if (width <= 0 || height <= 0) {
            return null;
        }

        int sampleSize = 1;
        int longEdge = Math.max(width, height);
        // Doubles the sample size until the long edge fits: 9000 gives 9000, 4500, then 2250 at
        // sample size 4, so the image decodes about a quarter of its size on each side.
        while (longEdge / sampleSize > MAX_DECODE_DIMENSION) {
            sampleSize *= 2;
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeFile(imagePath, decodeOptions);
    }

    public static void notifySuccess(RecognitionCallback callback, Map<String, Object> result) {
        if (callback != null) {
            // Posting puts the callback on the main thread whatever thread the result arrived on.
            MAIN_HANDLER.post(() -> callback.onSuccess(result));
        }
    }

    public static void notifyFailure(RecognitionCallback callback, Exception error) {
        if (callback != null) {
            MAIN_HANDLER.post(() -> callback.onFailure(error));
        }
    }

    /**
     * Builds {w, h, items}, each item {t: text, b: [left, top, right, bottom]} in per-mille of the
     * image size.
     */
    public static Map<String, Object> toResultMap(int imageWidth, int imageHeight, List<TextBlock> blocks) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (TextBlock block : blocks) {
            Map<String, Object> item = new HashMap<>();
            item.put("t", block.text);
            item.put("b", block.toNormalizedBox(imageWidth, imageHeight));
            items.add(item);
        }

        Map<String, Object> result = new HashMap<>();
        result.put("w", imageWidth);
        result.put("h", imageHeight);
        result.put("items", items);
        return result;
    }

    public static int normalize(int value, int size) {
        return toPerMille(value, size);
    }

    // Scales value to 0..1000 relative to size
    public static int toPerMille(int value, int size) {
        if (size <= 0) {
            return 0;
        }
        // Example: value 540 in a size of 1080 gives round(500.0) = 500; coordinates outside the
        // image clamp to 0 or 1000, and a non-positive size gives 0.
        return Math.max(0, Math.min(1000, Math.round(value * 1000f / size)));
    }

    public static class TextBlock {
        public final String text;
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;
        public final int centerX;
        public final int centerY;
        public final int height;
        /**
         * True whenever a box was found, from the line itself or from its elements; false when the
         * rectangle is empty.
         */
        public final boolean fromFallback;

        public TextBlock(String text, android.graphics.Rect rect, boolean fromFallback) {
            this.text = text;
            this.left = rect.left;
            this.top = rect.top;
            this.right = rect.right;
            this.bottom = rect.bottom;
            this.centerX = rect.centerX();
            this.centerY = rect.centerY();
            // Height is at least 1 so boxless blocks still add to the average height used for row
            // tolerance.
            this.height = Math.max(1, rect.height());
            this.fromFallback = fromFallback;
        }

        public static TextBlock fromLine(Text.Line line) {
            android.graphics.Rect rect = line.getBoundingBox();

            if (rect == null) {
                // When the line has no box, the union of its element boxes is used; this stays
                // null if no element has one either.
                rect = unionBounds(line.getElements());
            }

            boolean fromFallback = rect != null;
            if (rect == null) {
                rect = new android.graphics.Rect();
            }

            return new TextBlock(line.getText(), rect, fromFallback);
        }

        public static TextBlock fromText(String text) {
            return new TextBlock(text, new android.graphics.Rect(), false);
        }

        /**
         * Returns a new Rect, so the elements' own boxes are not changed by union; returns null
         * for an empty list or all-null boxes.
         */
        public static android.graphics.Rect unionBounds(List<Text.Element> elements) {
            android.graphics.Rect result = null;
            for (Text.Element element : elements) {
                android.graphics.Rect rect = element.getBoundingBox();
                if (rect == null) {
                    continue;
                }
                if (result == null) {
                    result = new android.graphics.Rect(rect);
                } else {
                    result.union(rect);
                }
            }
            return result;
        }

        // Groups blocks into rows by vertical center, then orders each row left to right
        public static List<TextBlock> groupIntoLines(List<TextBlock> blocks) {
            // Zero or one block needs no grouping, but a copy is still returned so callers never
            // share the input list.
            if (blocks.size() <= 1) {
                return new ArrayList<>(blocks);
            }

            int totalHeight = 0;
            for (TextBlock block : blocks) {
                totalHeight += block.height;
            }

            float averageHeight = totalHeight / (float) blocks.size();
            // Tolerance is 60% of the mean height with a floor of 2 pixels: blocks 20 px high give
            // 12 px.
            float centerTolerance = Math.max(2f, averageHeight * 0.6f);
            List<TextBlock> sortedBlocks = new ArrayList<>(blocks);
            // Sorting by vertical center first lets rows be formed in one pass, each block
            // compared only with the row being built.
            sortedBlocks.sort(
                    java.util.Comparator
                            .comparingInt((TextBlock block) -> block.centerY)
                            .thenComparingInt(block -> block.left)
            );

            List<List<TextBlock>> rows = new ArrayList<>();
            List<TextBlock> currentRow = new ArrayList<>();
            float currentCenter = 0f;

            for (TextBlock block : sortedBlocks) {
                if (currentRow.isEmpty()) {
                    currentRow.add(block);
                    currentCenter = block.centerY;
                    continue;
                }

                float drift = Math.abs(block.centerY - currentCenter);
                // The row center is the running mean of its members, so with tolerance 12 centers
                // 100 and 108 share a row (mean 104) and 130 starts a new one.
                if (drift <= centerTolerance) {
                    currentRow.add(block);
                    float sum = 0f;
                    for (TextBlock previous : currentRow) {
                        sum += previous.centerY;
                    }
                    currentCenter = sum / currentRow.size();
                    continue;
                }

                // The finished row is stored before the new one starts; the loop never adds the
                // last row, which is handled after it.
                rows.add(currentRow);
                currentRow = new ArrayList<>();
                currentRow.add(block);
                currentCenter = block.centerY;
            }

            if (!currentRow.isEmpty()) {
                rows.add(currentRow);
            }

            List<TextBlock> result = new ArrayList<>(blocks.size());
            for (List<TextBlock> row : rows) {
                // Within a row, reading order is left edge ascending, whatever order the vertical
                // sort produced.
                row.sort(java.util.Comparator.comparingInt(block -> block.left));
                result.addAll(row);
            }
            return result;
        }

        public List<Integer> toNormalizedBox(int imageWidth, int imageHeight) {
            List<Integer> box = new ArrayList<>(4);
            box.add(normalize(left, imageWidth));
            box.add(normalize(top, imageHeight));
            box.add(normalize(right, imageWidth));
            box.add(normalize(bottom, imageHeight));
            return box;
        }
    }
}
