// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition*; its engine is native Android code that
// cannot run on a JVM). getClient returns a recognizer that hands the bitmap to Debian's `tesseract` (packages
// tesseract-ocr and tesseract-ocr-chi-sim) and turns its TSV word boxes into ML Kit's blocks, lines and elements, so
// the result is computed from the image. Recognition runs on a worker thread; the Task's listeners run on the main
// thread, as ML Kit's do.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TextRecognition {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tesseract-ocr");
        t.setDaemon(true);
        return t;
    });

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        String language = options.getTesseractLanguage();
        return new TextRecognizer() {
            private volatile boolean closed;

            @Override
            public Task<Text> process(InputImage image) {
                if (closed) throw new IllegalStateException("This recognizer is already closed");
                Bitmap bitmap = image.getBitmapInternal();
                // Pixels are read on the caller's thread, so the caller may recycle its bitmap once done.
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                Task<Text> task = new Task<>();
                WORKER.execute(() -> {
                    try {
                        task.setResult(recognize(pixels, width, height, language));
                    } catch (Exception e) {
                        task.setException(e);
                    }
                });
                return task;
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    static Text recognize(int[] argb, int width, int height, String language) throws IOException, InterruptedException {
        File image = File.createTempFile("ocr", ".ppm");
        try {
            writePpm(image, argb, width, height);
            ProcessBuilder builder = new ProcessBuilder("tesseract", image.getAbsolutePath(), "stdout", "-l", language, "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD);
            // One thread: OpenMP's spinning threads make a run take seconds instead of a fraction on a busy machine.
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            Process process = builder.start();
            String tsv;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line).append('\n');
                tsv = sb.toString();
            }
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("tesseract timed out");
            }
            if (process.exitValue() != 0) throw new IOException("tesseract failed with exit code " + process.exitValue());
            return parseTsv(tsv);
        } finally {
            image.delete();
        }
    }

    /** Binary PPM (P6), alpha composited over white; leptonica reads it as it is. */
    static void writePpm(File file, int[] argb, int width, int height) throws IOException {
        byte[] rgb = new byte[argb.length * 3];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            int a = c >>> 24;
            for (int k = 0; k < 3; k++) {
                int v = (c >> (16 - 8 * k)) & 0xFF;
                rgb[i * 3 + k] = (byte) ((v * a + 255 * (255 - a)) / 255);
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(("P6\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            out.write(rgb);
        }
    }

    /**
     * tesseract's TSV columns: level page block par line word left top width height conf text. Level 4 rows are
     * lines (their box is the line's), level 5 rows are words (the line's elements). Lines without a word are
     * dropped, and so are blocks without a line.
     */
    static Text parseTsv(String tsv) {
        Map<String, List<Text.Line>> blocks = new LinkedHashMap<>();
        Map<String, Rect> lineBoxes = new LinkedHashMap<>();
        Map<String, List<Text.Element>> lineWords = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] col = row.split("\t", -1);
            if (col.length < 12 || !col[0].matches("\\d+")) continue;
            int level = Integer.parseInt(col[0]);
            String lineKey = col[2] + "/" + col[3] + "/" + col[4];
            int left = Integer.parseInt(col[6]);
            int top = Integer.parseInt(col[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(col[8]), top + Integer.parseInt(col[9]));
            if (level == 4) {
                lineBoxes.put(lineKey, box);
                lineWords.put(lineKey, new ArrayList<>());
                blocks.computeIfAbsent(col[2], k -> new ArrayList<>());
            } else if (level == 5 && !col[11].trim().isEmpty() && lineWords.containsKey(lineKey)) {
                lineWords.get(lineKey).add(new Text.Element(col[11].trim(), box));
            }
        }
        StringBuilder all = new StringBuilder();
        for (Map.Entry<String, List<Text.Element>> entry : lineWords.entrySet()) {
            if (entry.getValue().isEmpty()) continue;
            String text = joinWords(entry.getValue());
            String blockKey = entry.getKey().substring(0, entry.getKey().indexOf('/'));
            blocks.get(blockKey).add(new Text.Line(text, lineBoxes.get(entry.getKey()), entry.getValue()));
            if (all.length() > 0) all.append('\n');
            all.append(text);
        }
        List<Text.TextBlock> textBlocks = new ArrayList<>();
        for (List<Text.Line> lines : blocks.values()) {
            if (!lines.isEmpty()) textBlocks.add(new Text.TextBlock(lines));
        }
        return new Text(all.toString(), textBlocks);
    }

    /** A space between two words unless one side is Chinese, Japanese or Korean, which is written without spaces. */
    static String joinWords(List<Text.Element> words) {
        StringBuilder sb = new StringBuilder();
        for (Text.Element word : words) {
            String w = word.getText();
            if (sb.length() > 0 && isLatin(sb.charAt(sb.length() - 1)) && isLatin(w.charAt(0))) sb.append(' ');
            sb.append(w);
        }
        return sb.toString();
    }

    private static boolean isLatin(char c) {
        return c < 0x2E80;
    }
}
