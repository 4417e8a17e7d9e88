package app.prisato;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kr.j_2;
import kr.l_2;

public final class SnapshotNodes {

    public static boolean isPresent(String value) {
        return hasContent(value);
    }

    /**
     * Blank snapshots are kept once per screen key; non-blank snapshots drop
     * consecutive repeats of the same key and texts.
     */
    public static List<l_2> dedupeNodeKeys(List<l_2> nodes) {
        List<l_2> result = new ArrayList<>();
        if (nodes == null) {
            return result;
        }
        Set<String> blankKeys = new LinkedHashSet<>();
        NodeKey lastNonBlankKey = null;
        for (l_2 node : nodes) {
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

    public static long getLongField(l_2 node, String field, long defaultValue) {
        if (node == null) {
            return defaultValue;
        }
        j_2 value = node.h0(field);
        if (value == null || value.Q()) {
            return defaultValue;
        }
        try {
            return value.G();
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    public static String getStringField(l_2 node, String field) {
        if (node == null) {
            return "";
        }
        j_2 value = node.h0(field);
        return value == null || value.Q() ? "" : value.O();
    }

    public static boolean hasContent(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static boolean isTextNode(j_2 child) {
        return child != null
                && child.V()
                && child.F().b0();
    }

    public static String extractText(l_2 node) {
        j_2 text = node.h0("text");
        if (text != null && !text.Q()) {
            if (!text.V()) {
                return null;
            }
            String value = text.O();
            if (!value.isEmpty()) {
                return value;
            }
        }

        j_2 contentDescription = node.h0("content_description");
        if (contentDescription != null && !contentDescription.Q()) {
            if (!contentDescription.V()) {
                return null;
            }
            return contentDescription.O();
        }
        return "";
    }

    public static String resolveSessionId(List<l_2> events, String screenSessionId) {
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

    public static NodeKey buildKey(l_2 node) {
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
    public static List<String> collectTexts(l_2 snapshot) {
        j_2 legacyNodes = snapshot.h0("legacy_nodes");
        if (legacyNodes != null && legacyNodes.P() && legacyNodes.B().size() > 0) {
            List<String> texts = new ArrayList<>();
            for (j_2 child : legacyNodes.B()) {
                if (child == null || child.Q()) {
                    texts.add("");
                    continue;
                }
                if (!child.V()) {
                    return null;
                }
                texts.add(child.O());
            }
            return texts;
        }

        j_2 children = snapshot.h0("nodes");
        if (children == null || !children.P()) {
            return null;
        }
        List<j_2> childNodes = new ArrayList<>();
        boolean hasTextNode = false;
        for (j_2 child : children.B()) {
            childNodes.add(child);
            hasTextNode = hasTextNode || isTextNode(child);
        }
        List<String> texts = new ArrayList<>();
        if (hasTextNode) {
            for (j_2 child : childNodes) {
                if (isTextNode(child)) {
                    texts.add(child.O());
                } else if (child != null && child.S()) {
                    String text = extractText(child.D());
                    if (text == null) {
                        return null;
                    }
                    texts.add(text);
                }
            }
        } else {
            List<l_2> fallbackNodes = new ArrayList<>();
            List<l_2> indexedNodes = new ArrayList<>();
            for (j_2 child : childNodes) {
                if (child == null || !child.S()) {
                    continue;
                }
                l_2 fallback = child.D();
                fallbackNodes.add(fallback);
                j_2 index = fallback.h0("legacy_text_index");
                if (index != null && !index.Q()) {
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
            for (l_2 fallback : fallbackNodes) {
                String text = extractText(fallback);
                if (text == null) {
                    return null;
                }
                texts.add(text);
            }
        }
        return texts;
    }

    public static List<l_2> filterBySession(List<l_2> snapshots, String sessionId) {
        List<l_2> result = new ArrayList<>();
        if (snapshots == null) {
            return result;
        }
        String expectedSessionId = sessionId == null ? "" : sessionId;
        for (l_2 snapshot : snapshots) {
            String snapshotSessionId = getStringField(snapshot, "session_id");
            if (expectedSessionId.isEmpty() || expectedSessionId.equals(snapshotSessionId)) {
                result.add(snapshot);
            }
        }
        return result;
    }

    public static void sortBySequence(List<l_2> snapshots) {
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
