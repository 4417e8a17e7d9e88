/*
 * Turns an OCR result map into a ScreenSnapshot. buildOcrResult reads the "items" list and keeps
 * map items whose "t" text is not blank. Each kept line becomes one node with bounds from "b", and
 * its position in the node list serves as both its index and its order. toIntList supplies the
 * four bound values, falling back to zeros.
 */
package rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 把 OCR 识别结果转成屏幕快照。
 */
public final class OcrResultParser {
    public static ScreenSnapshot buildOcrResult(String packageName, String activityName, int appVersionCode,
                                                long windowToken, long surfaceGeneration, Map<String, Object> ocrResult) {
        List<ScreenSnapshot.Node> nodes = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        // A null map, or a missing or non-list items value, yields a snapshot with no nodes and no
        // texts.
        Object itemsValue = ocrResult == null ? null : ocrResult.get("items");
        if (itemsValue instanceof List<?>) {
            for (Object value : (List<?>) itemsValue) {
                if (!(value instanceof Map<?, ?>)) {
                    continue;
                }
                Map<?, ?> item = (Map<?, ?>) value;
                Object textValue = item.get("t");
                // A non-string text value is turned into text with toString.
                String text = textValue == null ? "" : textValue.toString();
                if (text.trim().isEmpty()) {
                    continue;
                }
                List<Integer> bounds = toIntList(item.get("b"));
                // The index is read before adding, so skipped items leave no gaps: the first kept
                // line is 0, the next 1.
                int index = nodes.size();
                nodes.add(new ScreenSnapshot.Node(index, -1, 0, index, text, "", "", "ocr.line",
                        bounds.get(0), bounds.get(1), bounds.get(2), bounds.get(3), true));
                ScreenSnapshot.addIfNotBlank(texts, text, null);
            }
        }
        return new ScreenSnapshot(packageName, activityName, appVersionCode, windowToken, surfaceGeneration,
                ScreenSnapshot.Source.OCR, 0, nodes, texts);
    }

    /** 取列表前四个值转为 int（非数值记 0）；不是列表或不足四个时返回四个 0。 */
    @SuppressWarnings("unchecked")
    public static List<Integer> toIntList(Object o) {
        // Only the first four elements are read; any extra ones are ignored.
        if (o instanceof List && ((List<Object>) o).size() >= 4) {
            List<Object> src = (List<Object>) o;
            List<Integer> res = new ArrayList<>(4);
            for (int i = 0; i < 4; i++) {
                Object v = src.get(i);
                res.add(v instanceof Number ? ((Number) v).intValue() : 0);
            }
            return Collections.unmodifiableList(res);
        }
        return ListFactory.listOf(0, 0, 0, 0);
    }
}
