package app.prisato;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class SnapshotNodes {

    public static boolean isPresent(String value) {
        return hasContent(value);
    }

    /**
     * Blank snapshots are kept once per screen key; non-blank snapshots drop
     * consecutive repeats of the same key and texts.
     */
    public static List<JsonObject> dedupeNodeKeys(List<JsonObject> nodes) {
        List<JsonObject> result = new ArrayList<>();
        if (nodes == null) {
            return result;
        }
        Set<String> blankKeys = new LinkedHashSet<>();
        NodeKey lastNonBlankKey = null;
        for (JsonObject node : nodes) {
            NodeKey key = buildKey(node);
            if (key == null) {
                result.add(node);
                lastNonBlankKey = null;
                continue;
            }
            if (key.isBlank()) {
                if (blankKeys.add(key.key)) {
                    result.add(node);
                    lastNonBlankKey = null;
                }
                continue;
            }
            if (!key.equals(lastNonBlankKey)) {
                result.add(node);
                lastNonBlankKey = key;
            }
        }
        return result;
    }

    public static long getLongField(JsonObject node, String field, long defaultValue) {
        if (node == null) {
            return defaultValue;
        }
        JsonElement value = node.get(field);
        if (value == null || value.isJsonNull()) {
            return defaultValue;
        }
        try {
            return value.getAsLong();
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    public static String getStringField(JsonObject node, String field) {
        if (node == null) {
            return "";
        }
        JsonElement value = node.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    public static boolean hasContent(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static boolean isTextNode(JsonElement child) {
        return child != null
                && child.isJsonPrimitive()
                && child.getAsJsonPrimitive().isString();
    }

    public static String extractText(JsonObject node) {
        JsonElement text = node.get("text");
        if (text != null && !text.isJsonNull()) {
            if (!text.isJsonPrimitive()) {
                return null;
            }
            String value = text.getAsString();
            if (!value.isEmpty()) {
                return value;
            }
        }

        JsonElement contentDescription = node.get("content_description");
        if (contentDescription != null && !contentDescription.isJsonNull()) {
            if (!contentDescription.isJsonPrimitive()) {
                return null;
            }
            return contentDescription.getAsString();
        }
        return "";
    }

    public static String resolveSessionId(List<JsonObject> events, String screenSessionId) {
        String resolved = screenSessionId == null ? "" : screenSessionId;
        if (!resolved.isEmpty() || events == null) {
            return resolved;
        }
        for (int i = events.size() - 1; i >= 0; i--) {
            String eventSessionId = getStringField(events.get(i), "session_id");
            if (!eventSessionId.isEmpty()) {
                return eventSessionId;
            }
        }
        return "";
    }

    public static NodeKey buildKey(JsonObject node) {
        if (node == null) {
            return null;
        }
        String packageName = getStringField(node, "package_name");
        String activityName = getStringField(node, "activity_name");
        if (!hasContent(packageName) || !hasContent(activityName)) {
            return null;
        }
        List<String> texts = collectTexts(node);
        if (texts == null) {
            return null;
        }
        String source = getStringField(node, "source");
        String key = packageName.trim() + '\u0000' + activityName.trim() + '\u0000' + source;
        return new NodeKey(key, texts);
    }

    /**
     * Returns the snapshot's texts in display order, or null when a text value
     * has an unexpected type.
     */
    public static List<String> collectTexts(JsonObject snapshot) {
        JsonElement legacyNodes = snapshot.get("legacy_nodes");
        if (legacyNodes != null && legacyNodes.isJsonArray() && legacyNodes.getAsJsonArray().size() > 0) {
            List<String> texts = new ArrayList<>();
            for (JsonElement child : legacyNodes.getAsJsonArray()) {
                if (child == null || child.isJsonNull()) {
                    texts.add("");
                    continue;
                }
                if (!child.isJsonPrimitive()) {
                    return null;
                }
                texts.add(child.getAsString());
            }
            return texts;
        }

        JsonElement children = snapshot.get("nodes");
        if (children == null || !children.isJsonArray()) {
            return null;
        }
        List<JsonElement> childNodes = new ArrayList<>();
        boolean hasTextNode = false;
        for (JsonElement child : children.getAsJsonArray()) {
            childNodes.add(child);
            hasTextNode = hasTextNode || isTextNode(child);
        }
        List<String> texts = new ArrayList<>();
        if (hasTextNode) {
            for (JsonElement child : childNodes) {
                if (isTextNode(child)) {
                    texts.add(child.getAsString());
                } else if (child != null && child.isJsonObject()) {
                    String text = extractText(child.getAsJsonObject());
                    if (text == null) {
                        return null;
                    }
                    texts.add(text);
                }
            }
        } else {
            List<JsonObject> fallbackNodes = new ArrayList<>();
            List<JsonObject> indexedNodes = new ArrayList<>();
            for (JsonElement child : childNodes) {
                if (child == null || !child.isJsonObject()) {
                    continue;
                }
                JsonObject fallback = child.getAsJsonObject();
                fallbackNodes.add(fallback);
                JsonElement index = fallback.get("legacy_text_index");
                if (index != null && !index.isJsonNull()) {
                    indexedNodes.add(fallback);
                }
            }
            // When any node carries a legacy index, only indexed nodes are used, in index order.
            if (!indexedNodes.isEmpty()) {
                fallbackNodes = indexedNodes;
            }
            if (!indexedNodes.isEmpty()) {
                fallbackNodes.sort(Comparator.comparingLong(node -> getLongField(node, "legacy_text_index", 0L)));
            }
            for (JsonObject fallback : fallbackNodes) {
                String text = extractText(fallback);
                if (text == null) {
                    return null;
                }
                texts.add(text);
            }
        }
        return texts;
    }

    public static List<JsonObject> filterBySession(List<JsonObject> snapshots, String sessionId) {
        List<JsonObject> result = new ArrayList<>();
        if (snapshots == null) {
            return result;
        }
        String expectedSessionId = sessionId == null ? "" : sessionId;
        for (JsonObject snapshot : snapshots) {
            String snapshotSessionId = getStringField(snapshot, "session_id");
            if (expectedSessionId.isEmpty() || expectedSessionId.equals(snapshotSessionId)) {
                result.add(snapshot);
            }
        }
        return result;
    }

    public static void sortBySequence(List<JsonObject> snapshots) {
        if (snapshots == null || snapshots.size() < 2) {
            return;
        }
        snapshots.sort(Comparator.comparingLong(
                node -> getLongField(node, "session_sequence", Long.MAX_VALUE)));
    }

    public static final class NodeKey {
        public final String key;
        public final List<String> texts;

        public NodeKey(String key, List<String> texts) {
            this.key = key;
            this.texts = new ArrayList<>(texts);
        }

        public boolean isBlank() {
            for (String text : texts) {
                if (hasContent(text)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof NodeKey)) {
                return false;
            }
            NodeKey otherKey = (NodeKey) other;
            return key.equals(otherKey.key) && texts.equals(otherKey.texts);
        }

        @Override
        public int hashCode() {
            return 31 * key.hashCode() + texts.hashCode();
        }
    }
}
