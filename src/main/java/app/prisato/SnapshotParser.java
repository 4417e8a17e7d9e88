package app.prisato;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class SnapshotParser {
    public static final int MAX_ITEMS = 300;

    /**
     * A value that is not a Number gives the minimum. Fractions are truncated before clamping:
     * 1500.7 becomes 1500, then 1000 for a maximum of 1000.
     */
    public static int clampInt(Object value, int minimum, int maximum) {
        if (!(value instanceof Number)) {
            return minimum;
        }
        return (int) Math.max(minimum, Math.min(maximum, ((Number) value).longValue()));
    }

    public static ParsedScreen parse(Map<String, Object> rawScreen) {
        if (rawScreen == null) {
            return ParsedScreen.empty();
        }
        int screenWidth = clampInt(rawScreen.get("w"), 0, Integer.MAX_VALUE);
        int screenHeight = clampInt(rawScreen.get("h"), 0, Integer.MAX_VALUE);
        Object rawItems = rawScreen.get("items");
        List<?> items = rawItems instanceof List ? (List<?>) rawItems : Collections.emptyList();
        JsonArray bounds = new JsonArray();
        List<String> texts = new ArrayList<>();
        for (Object item : items) {
            // The limit counts kept items only, so skipped entries do not use up the 300 slots.
            if (bounds.size() >= MAX_ITEMS) {
                break;
            }
            if (!(item instanceof Map)) {
                continue;
            }
            Map<?, ?> itemMap = (Map<?, ?>) item;
            String text = Redactor.redact(itemMap.get("t") == null ? "" : itemMap.get("t").toString());
            // Text is redacted before the emptiness check, so an item that is blank after
            // redaction is dropped.
            if (text.trim().isEmpty()) {
                continue;
            }
            JsonObject node = new JsonObject();
            node.addProperty("t", text);
            node.add("b", parseBounds(itemMap.get("b")));
            bounds.add(node);
            texts.add(text);
        }
        return new ParsedScreen(screenWidth, screenHeight, bounds, texts);
    }

    public static JsonArray parseBounds(Object rawBounds) {
        JsonArray bounds = new JsonArray();
        List<?> boundList = rawBounds instanceof List
                ? (List<?>) rawBounds
                : Collections.<Object>emptyList();
        // Always writes exactly four values; missing or non-numeric ones become 0, and each is
        // clamped to 0..1000.
        for (int index = 0; index < 4; index++) {
            Object value = index < boundList.size() ? boundList.get(index) : null;
            bounds.add(clampInt(value, 0, 1000));
        }
        return bounds;
    }

    public static final class ParsedScreen {
        public final int width;
        public final int height;
        public final JsonArray bounds;
        public final List<String> texts;

        public ParsedScreen(int width, int height, JsonArray bounds, List<String> texts) {
            this.width = width;
            this.height = height;
            this.bounds = bounds;
            // Copies texts so later changes to the caller's list do not reach this screen.
            this.texts = new ArrayList<>(texts);
        }

        public static ParsedScreen empty() {
            return new ParsedScreen(0, 0, new JsonArray(), Collections.<String>emptyList());
        }

        /**
         * Emptiness depends only on bounds, not on width or height.
         */
        public boolean isEmpty() {
            return bounds.size() == 0;
        }

    }
}
