/*
 * Holds an immutable record of one screen: package, activity, window, display metadata, a flat
 * list of view nodes and a short list of text labels. Every constructor chains into the
 * thirteen-argument one. That constructor trims strings to non-null, copies and freezes the node
 * list, and filters labels through addIfNotBlank. It then derives a SHA-256 fingerprint with
 * computeHash. Labels come from collectLabels over the nodes when the caller supplies none. The
 * hash covers package, activity, window id, source, nodes and labels only, so snapshots differing
 * just in timestamp, duration, rotation, title, full-screen flag, locale or input method share a
 * hash.
 */
package rules;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ScreenSnapshot {
  /**
   * Lowercase digits, indexed by nibble value 0 to 15 when hex-encoding the digest.
   */
  public static final String HEX_DIGITS = "0123456789abcdef";
  /**
   * Cap on how many labels addIfNotBlank accepts; values past it are dropped without notice.
   */
  public static final int MAX_LIST_SIZE = 100;
  public final String activityName;
  public final long duration;
  public final List<String> labels;
  public final String locale;
  public final String packageName;
  public final long timestamp;
  public final Source source;
  public final String title;
  public final int rotation;
  public final boolean fullScreen;
  public final String inputMethod;
  public final List<Node> nodes;
  /**
   * Set by computeHash: normally 64 lowercase hex chars, or a shorter Integer.toHexString result
   * if hashing throws.
   */
  public final String hash;
  /**
   * -1 when built through a constructor that takes no window id.
   */
  public final int windowId;

  public ScreenSnapshot(
      String packageName,
      String activityName,
      long timestamp,
      long duration,
      List<Node> nodes) {
    // Defaults window id to -1, source to ACCESSIBILITY and rotation to 0, and derives labels from
    // the nodes.
    this(
        packageName,
        activityName,
        -1,
        timestamp,
        duration,
        Source.ACCESSIBILITY,
        0,
        nodes,
        collectLabels(nodes));
  }

  public ScreenSnapshot(
      String packageName,
      String activityName,
      long timestamp,
      long duration,
      List<Node> nodes,
      List<String> labels) {
    // Same defaults as the constructor above, but keeps the caller's labels, which are still
    // filtered for blanks and capped.
    this(
        packageName,
        activityName,
        -1,
        timestamp,
        duration,
        Source.ACCESSIBILITY,
        0,
        nodes,
        labels);
  }

  public enum Source {
    ACCESSIBILITY,
    OCR
  }

  public static final class Node {
    public final int nodeId;
    public final int parentId;
    public final int childCount;
    public final int depth;
    public final String text;
    public final String contentDescription;
    public final String viewId;
    public final String className;
    public final int left;
    public final int right;
    public final int top;
    public final int bottom;
    public final boolean clickable;

    /**
     * Arguments arrive as left, top, right, bottom, unlike the field declaration order, so callers
     * pass top before right. All four strings are trimmed, with null becoming "", so the getters
     * never return null.
     */
    public Node(
        int nodeId,
        int parentId,
        int childCount,
        int depth,
        String text,
        String contentDescription,
        String viewId,
        String className,
        int left,
        int top,
        int right,
        int bottom,
        boolean clickable) {
      this.nodeId = nodeId;
      this.parentId = parentId;
      this.childCount = childCount;
      this.depth = depth;
      this.text = cleanText(text);
      this.contentDescription = cleanText(contentDescription);
      this.viewId = cleanText(viewId);
      this.className = cleanText(className);
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
      this.clickable = clickable;
    }

    public int getNodeId() {
      return nodeId;
    }

    public int getParentId() {
      return parentId;
    }

    public int getChildCount() {
      return childCount;
    }

    public int getDepth() {
      return depth;
    }

    public String getText() {
      return text;
    }

    public String getContentDescription() {
      return contentDescription;
    }

    public String getViewId() {
      return viewId;
    }

    public String getClassName() {
      return className;
    }

    public int getLeft() {
      return left;
    }

    public int getTop() {
      return top;
    }

    public int getRight() {
      return right;
    }

    public int getBottom() {
      return bottom;
    }

    public boolean isClickable() {
      return clickable;
    }

    /** Returns the string attribute with the given key, or an empty string for unknown keys. */
    public String getAttribute(String name) {
      // Keys use the snake_case forms; a switch on a null String throws NullPointerException.
      switch (name) {
        case "text":
          return text;
        case "content_description":
          return contentDescription;
        case "view_id":
          return viewId;
        case "class_name":
          return className;
        default:
          return "";
      }
    }

    @Override
    public String toString() {
      // Fields are never null, so empty ones show as adjacent colons: node 7 with only the content
      // description "Back" renders as 7::Back::.
      return nodeId + ":" + text + ":" + contentDescription + ":" + viewId + ":" + className;
    }
  }

  public ScreenSnapshot(
      String packageName,
      String activityName,
      int windowId,
      long timestamp,
      long duration,
      List<Node> nodes,
      List<String> labels) {
    this(
        packageName,
        activityName,
        windowId,
        timestamp,
        duration,
        Source.ACCESSIBILITY,
        0,
        nodes,
        labels);
  }

  public ScreenSnapshot(
      String packageName,
      String activityName,
      int windowId,
      long timestamp,
      long duration,
      Source source,
      int rotation,
      List<Node> nodes,
      List<String> labels) {
    // Title, locale and input method default to "" and full-screen to false; none of these enter
    // the hash.
    this(
        packageName,
        activityName,
        windowId,
        timestamp,
        duration,
        source,
        rotation,
        "",
        false,
        "",
        "",
        nodes,
        labels);
  }

  public ScreenSnapshot(
      String packageName,
      String activityName,
      int windowId,
      long timestamp,
      long duration,
      Source source,
      int rotation,
      String title,
      boolean fullScreen,
      String locale,
      String inputMethod,
      List<Node> nodes,
      List<String> labels) {
    this.packageName = cleanText(packageName);
    this.activityName = cleanText(activityName);
    this.windowId = windowId;
    this.timestamp = timestamp;
    this.duration = duration;
    // A null source falls back to ACCESSIBILITY, so source.name() in computeHash always has a
    // value.
    this.source = source == null ? Source.ACCESSIBILITY : source;
    this.rotation = rotation;
    this.title = cleanText(title);
    this.fullScreen = fullScreen;
    this.locale = cleanText(locale);
    this.inputMethod = cleanText(inputMethod);
    // Copying detaches the snapshot from later changes to the caller's list, and null becomes an
    // empty list. Null elements are copied too.
    this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes == null ? Collections.emptyList() : nodes));
    // Drops null and blank labels and keeps at most MAX_LIST_SIZE of them; kept labels are not
    // trimmed.
    this.labels = Collections.unmodifiableList(copyNonBlank(labels));
    // Runs last because it reads the cleaned and copied fields assigned above.
    this.hash = computeHash(this.packageName, this.activityName, this.windowId, this.source, this.nodes, this.labels);
  }

  public List<Node> getNodes() {
    return nodes;
  }

  public List<String> getLabels() {
    return labels;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getActivityName() {
    return activityName;
  }

  public int getWindowId() {
    return windowId;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public long getDuration() {
    return duration;
  }

  public Source getSource() {
    return source;
  }

  public int getRotation() {
    return rotation;
  }

  public String getTitle() {
    return title;
  }

  public boolean isFullScreen() {
    return fullScreen;
  }

  public String getLocale() {
    return locale;
  }

  public String getInputMethod() {
    return inputMethod;
  }

  public String getHash() {
    return hash;
  }

  public static String cleanText(String value) {
    return trimToEmpty(value);
  }

  public static List<String> collectLabels(List<Node> nodes) {
    List<String> labels = new ArrayList<>();
    if (nodes != null) {
      for (Node node : nodes) {
        if (node != null) {
          // Node text wins, and the content description is used only when the text is empty. Node
          // trims both, so a whitespace-only text already counts as empty here.
          addIfNotBlank(labels, node.getText(), node.getContentDescription());
        }
      }
    }
    return labels;
  }

  /** Adds the primary value, or the fallback when the primary is empty, if it is not blank and the list is under its limit. */
  public static void addIfNotBlank(List<String> labels, CharSequence primary, CharSequence fallback) {
    // Once the list holds MAX_LIST_SIZE entries, every later call does nothing, so collectLabels
    // keeps the first 100 qualifying nodes in list order.
    if (labels == null || labels.size() >= MAX_LIST_SIZE) {
      return;
    }
    // The fallback is chosen only for a null or zero-length primary. A primary of "  " is picked,
    // then rejected as blank, and the fallback is never tried.
    CharSequence value = primary == null || primary.length() == 0 ? fallback : primary;
    if (value != null && !value.toString().trim().isEmpty()) {
      // Stores the original text rather than the trimmed one, so " OK " stays " OK ".
      labels.add(value.toString());
    }
  }

  public static List<String> copyNonBlank(List<String> values) {
    List<String> output = new ArrayList<>();
    if (values != null) {
      for (String value : values) {
        // A null fallback means each value stands alone, and blank or null entries are skipped.
        addIfNotBlank(output, value, null);
      }
    }
    return output;
  }

  /** Hex-encoded SHA-256 over the identifying fields; falls back to a string hash code if hashing fails. */
  public static String computeHash(
      String packageName,
      String activityName,
      int windowId,
      Source source,
      List<Node> nodes,
      List<String> labels) {
    try {
      // Fields are fed in a fixed order, so reordering these calls changes every hash.
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      updateString(digest, packageName);
      updateString(digest, activityName);
      updateInt(digest, windowId);
      updateString(digest, source.name());
      // The count prefix marks where the node records end and the labels begin.
      updateInt(digest, nodes.size());
      for (Node node : nodes) {
        updateInt(digest, node.getNodeId());
        updateInt(digest, node.getParentId());
        updateInt(digest, node.getChildCount());
        updateInt(digest, node.getDepth());
        updateString(digest, node.getText());
        updateString(digest, node.getContentDescription());
        updateString(digest, node.getViewId());
        updateString(digest, node.getClassName());
        updateInt(digest, node.getLeft());
        updateInt(digest, node.getTop());
        updateInt(digest, node.getRight());
        updateInt(digest, node.getBottom());
        // One byte per flag: 1 for clickable, 0 otherwise.
        digest.update((byte) (node.isClickable() ? 1 : 0));
      }
      updateInt(digest, labels.size());
      for (String label : labels) {
        updateString(digest, label);
      }
      byte[] bytes = digest.digest();
      char[] hex = new char[bytes.length * 2];
      for (int i = 0; i < bytes.length; i++) {
        // Masking undoes sign extension: byte -85 becomes 171 (0xab), whose high nibble 10 gives
        // 'a' and low nibble 11 gives 'b'.
        int value = bytes[i] & 0xff;
        hex[i * 2] = HEX_DIGITS.charAt(value >>> 4);
        hex[i * 2 + 1] = HEX_DIGITS.charAt(value & 0x0f);
      }
      return new String(hex);
    } catch (Exception ignored) {
      // Reached if SHA-256 is unavailable or if a null node in the list throws in the loop above.
      // It yields at most 8 hex digits, taken from the hashCode of the concatenated fields.
      return Integer.toHexString((packageName + activityName + windowId + source + nodes + labels).hashCode());
    }
  }

  public static void updateString(MessageDigest digest, String value) {
    // The length in bytes, not chars, goes first, so "ab","c" and "a","bc" hash differently. For
    // example "é" writes length 2 and then its two UTF-8 bytes.
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    updateInt(digest, bytes.length);
    digest.update(bytes);
  }

  public static void updateInt(MessageDigest digest, int value) {
    // Writes four bytes, most significant first: 258 writes 00 00 01 02, and -1 writes ff ff ff
    // ff.
    digest.update((byte) (value >>> 24));
    digest.update((byte) (value >>> 16));
    digest.update((byte) (value >>> 8));
    digest.update((byte) value);
  }

  public static String trimToEmpty(String value) {
    // Null becomes "", so every stored string is non-null for the getters and for updateString.
    return value == null ? "" : value.trim();
  }
}
