/*
 * Walks a tree of accessibility-style nodes breadth-first under limits on node count, depth and
 * time, recording each visited node's details and its non-blank text and content description.
 * searchTree does the work; the AccessibilityNodeInfo overloads fill in defaults and delegate to
 * it with the system uptime clock and ACCESSIBILITY_ADAPTER, while NodeAdapter lets any tree type
 * be walked. Each dequeued node is recycled once read, and anything still queued is recycled when
 * the walk stops. With a progress consumer, each visited node extends a linked NodePath chain and
 * an IN_PROGRESS SearchResult is emitted. The final result copies the collected lists and carries
 * a SearchStatus saying why the walk ended.
 */
package rules;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import rules.ScreenSnapshot.Node;

public final class NodeSearch {
    /**
     * Holds either eagerly copied lists or a NodePath chain from which the lists are built on
     * first access.
     */
    public static final class SearchResult {
        public final NodePath path;
        /**
         * Volatile so the double-checked read in getLists sees a fully built NodeLists; it is null
         * only when the result was made from a path.
         */
        public volatile NodeLists lists;
        public final boolean textFound;
        public final int nodeCount;
        public final long elapsedMs;
        public final SearchStatus status;

        public static SearchResult empty() {
            return new SearchResult(Collections.emptyList(), Collections.emptyList(), false, 0, 0, SearchStatus.ROOT_NULL);
        }

        /**
         * Copies the given lists into unmodifiable lists, so later changes by the caller do not
         * show through; path stays null and getLists never consults it.
         */
        public SearchResult(List<Node> nodes, List<String> texts, boolean textFound, int nodeCount, long elapsedMs, SearchStatus status) {
            this.path = null;
            this.lists = new NodeLists(
                    Collections.unmodifiableList(new ArrayList<>(nodes)), Collections.unmodifiableList(new ArrayList<>(texts)));
            this.textFound = textFound;
            this.nodeCount = nodeCount;
            this.elapsedMs = elapsedMs;
            this.status = status;
        }

        /**
         * Leaves lists null; getLists builds them from the path the first time they are asked for.
         */
        public SearchResult(NodePath path, boolean textFound, int nodeCount, long elapsedMs, SearchStatus status) {
            this.path = path;
            this.textFound = textFound;
            this.nodeCount = nodeCount;
            this.elapsedMs = elapsedMs;
            this.status = status;
        }

        public long getElapsedMs() {
            return elapsedMs;
        }

        public List<String> getTexts() {
            return getLists().texts;
        }

        public List<Node> getNodes() {
            return getLists().nodes;
        }

        public int getNodeCount() {
            return nodeCount;
        }

        public SearchStatus getStatus() {
            return status;
        }

        /**
         * Only read and child failures count as failed; cancellation, time, node and depth limits
         * do not.
         */
        public boolean isFailed() {
            return status == SearchStatus.NODE_INVALID
                    || status == SearchStatus.NODE_READ_ERROR
                    || status == SearchStatus.CHILD_UNAVAILABLE;
        }

        public boolean isTextFound() {
            return textFound;
        }

        public boolean hasText() {
            return textFound;
        }

        /**
         * Double-checked locking: the volatile read avoids the lock once lists exist, and the
         * second check under the lock makes the path conversion happen at most once.
         */
        public final NodeLists getLists() {
            NodeLists localLists = lists;
            if (localLists != null) {
                return localLists;
            }
            synchronized (this) {
                if (lists == null) {
                    lists = path.toNodeLists();
                }
                return lists;
            }
        }

        public boolean isTextAbsent() {
            return !textFound;
        }
    }

    /**
     * Immutable link in a chain from the newest visited node back to the root. depth counts the
     * links, so the third link has depth 3; textIndex is how many texts had been collected when
     * the link was made.
     */
    public static final class NodePath {
        public final NodePath parent;
        public final Node node;
        public final String text;
        public final int depth;
        public final int textIndex;

        public NodePath(NodePath parent, Node node, String text, int textIndex) {
            this.parent = parent;
            this.node = node;
            this.text = text;
            this.depth = parent != null ? parent.depth + 1 : 1;
            this.textIndex = textIndex;
        }

        /**
         * Fills the arrays backwards along the parent links: each node goes to slot depth-1 and
         * each carried text to slot textIndex-1. If a node added more than one text, only the last
         * one's slot is filled and the earlier ones stay null; a link with no text leaves no
         * entry.
         */
        public NodeLists toNodeLists() {
            Node[] nodes = new Node[depth];
            String[] texts = new String[textIndex];
            NodePath current = this;
            while (current != null) {
                nodes[current.depth - 1] = current.node;
                if (current.text != null) {
                    texts[current.textIndex - 1] = current.text;
                }
                current = current.parent;
            }
            return new NodeLists(
                    Collections.unmodifiableList(Arrays.asList(nodes)), Collections.unmodifiableList(Arrays.asList(texts)));
        }
    }

    public static final class NodeLists {
        public final List<Node> nodes;
        public final List<String> texts;

        public NodeLists(List<Node> nodes, List<String> texts) {
            this.nodes = nodes;
            this.texts = texts;
        }
    }

    /**
     * Each status carries a lower-case label string.
     */
    public enum SearchStatus {
        COMPLETE("complete"),
        IN_PROGRESS("in_progress"),
        ROOT_NULL("root_null"),
        MAX_NODES("max_nodes"),
        MAX_DEPTH("max_depth"),
        TIME_LIMIT("time_limit"),
        CANCELLED("cancelled"),
        CHILD_UNAVAILABLE("child_unavailable"),
        NODE_INVALID("node_invalid"),
        NODE_READ_ERROR("node_read_error");

        public final String label;

        SearchStatus(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Lets searchTree read text, children and details from any node type; recycle is called for
     * every node taken from or left in the queue.
     */
    public interface NodeAdapter<T> {
        CharSequence getText(T node);

        CharSequence getContentDescription(T node);

        int getChildCount(T node);

        T getChild(T node, int index);

        Node createNodeDetails(T node, int nodeIndex, int parentIndex, int depth, int childIndex, String text, String contentDesc);

        void recycle(T node);
    }

    /**
     * Caps nodes recorded; child expansion also counts queued nodes against it.
     */
    public static final int MAX_NODES = 300;
    /**
     * Nodes at this depth or deeper are recorded but not expanded; the root is depth 0.
     */
    public static final int MAX_DEPTH = 30;
    /**
     * Time budget used by the overloads that take no explicit budget, and the default deadline
     * offset.
     */
    public static final long DEFAULT_TIMEOUT_MS = 200L;
    /**
     * Upper clamp for any requested time budget.
     */
    public static final long MAX_TIMEOUT_MS = 350L;

    public static final NodeAdapter<AccessibilityNodeInfo> ACCESSIBILITY_ADAPTER = new NodeAdapter<AccessibilityNodeInfo>() {
        @Override public CharSequence getText(AccessibilityNodeInfo node) { return node.getText(); }
        @Override public CharSequence getContentDescription(AccessibilityNodeInfo node) { return node.getContentDescription(); }
        @Override public int getChildCount(AccessibilityNodeInfo node) { return node.getChildCount(); }
        @Override public AccessibilityNodeInfo getChild(AccessibilityNodeInfo node, int index) { return node.getChild(index); }
        @Override public void recycle(AccessibilityNodeInfo node) { node.recycle(); }

        @Override
        public Node createNodeDetails(AccessibilityNodeInfo node, int nodeIndex, int parentIndex, int depth, int childIndex, String text, String contentDesc) {
            // Screen-coordinate bounds are copied into the Node along with id, class name and
            // visibility.
            Rect bounds = new Rect();
            node.getBoundsInScreen(bounds);
            return new Node(nodeIndex, parentIndex, depth, childIndex,
                    text, contentDesc, toText(node.getViewIdResourceName()), toText(node.getClassName()),
                    bounds.left, bounds.top, bounds.right, bounds.bottom, node.isVisibleToUser());
        }
    };

    /**
     * index is the parent's position in the result node list, -1 for the root; childIndex is the
     * position among the parent's children.
     */
    public static final class VisitItem<T> {
        public final T node;
        public final int depth;
        public final int index;
        public final int childIndex;

        public VisitItem(T node, int index, int depth, int childIndex) {
            this.node = node;
            this.depth = depth;
            this.index = index;
            this.childIndex = childIndex;
        }
    }

    public static SearchResult searchNode(AccessibilityNodeInfo root) {
        // Deadline is current uptime plus 200 ms, on the same clock searchTree uses.
        return searchNode(root, SystemClock.elapsedRealtime() + DEFAULT_TIMEOUT_MS);
    }

    public static SearchResult searchNode(AccessibilityNodeInfo root, long deadlineMs) {
        // A null cancellation supplier means the walk is never cancelled.
        return searchNode(root, deadlineMs, null);
    }

    public static SearchResult searchNode(AccessibilityNodeInfo root, long deadlineMs, BooleanSupplier cancelled) {
        return searchNodeProgress(root, deadlineMs, cancelled, null);
    }

    public static SearchResult searchNodeProgress(
            AccessibilityNodeInfo root, long deadlineMs, BooleanSupplier cancelled, Consumer<SearchResult> progress) {
        return searchNodeProgress(root, deadlineMs, cancelled, progress, DEFAULT_TIMEOUT_MS);
    }

    public static SearchResult searchNodeProgress(
            AccessibilityNodeInfo root,
            long deadlineMs,
            BooleanSupplier cancelled,
            Consumer<SearchResult> progress,
            long maxDurationMs) {
        // Uses SystemClock.elapsedRealtime so deadlines given by callers must be on that clock.
        return searchTree(root, deadlineMs, cancelled, SystemClock::elapsedRealtime, ACCESSIBILITY_ADAPTER, progress, maxDurationMs);
    }

    public static <T> SearchResult searchTree(
            T root,
            long deadlineMs,
            BooleanSupplier cancelled,
            LongSupplier clock,
            NodeAdapter<T> adapter) {
        return searchTree(root, deadlineMs, cancelled, clock, adapter, null);
    }

    public static <T> SearchResult searchTree(
            T root,
            long deadlineMs,
            BooleanSupplier cancelled,
            LongSupplier clock,
            NodeAdapter<T> adapter,
            Consumer<SearchResult> progress) {
        return searchTree(root, deadlineMs, cancelled, clock, adapter, progress, DEFAULT_TIMEOUT_MS);
    }

    public static <T> SearchResult searchTree(
            T root,
            long deadlineMs,
            BooleanSupplier cancelled,
            LongSupplier clock,
            NodeAdapter<T> adapter,
            Consumer<SearchResult> progress,
            long maxDurationMs) {
        // A null root yields an empty ROOT_NULL result and nothing is recycled.
        if (root == null) {
            return SearchResult.empty();
        }
        long startedAt = clock.getAsLong();
        // Clamps the budget to between 1 and 350 ms: 1000 becomes 350, and 0 or negative becomes
        // 1.
        long maxDurationMillis = Math.max(1L, Math.min(maxDurationMs, MAX_TIMEOUT_MS));
        // A non-positive deadline means none was given; otherwise the earlier of the two wins.
        // With startedAt 1000, deadline 1500 and budget 200, the effective deadline is 1200.
        long effectiveDeadlineMs = deadlineMs > 0 ? Math.min(deadlineMs, startedAt + maxDurationMillis) : startedAt + maxDurationMillis;
        List<Node> nodes = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        ArrayDeque<VisitItem<T>> queue = new ArrayDeque<>();
        // The root has no parent, so parent index -1, depth 0 and child index 0.
        queue.add(new VisitItem<>(root, -1, 0, 0));
        SearchStatus status = SearchStatus.COMPLETE;
        int textLeafCount = 0;
        boolean textFound = false;
        boolean depthLimited = false;
        boolean traversalFailed = false;
        NodePath currentPath = null;
        try {
            traversal:
            while (!queue.isEmpty()) {
                if (cancelled != null && cancelled.getAsBoolean()) {
                    // After a child failure the CHILD_UNAVAILABLE status is kept rather than
                    // replaced by CANCELLED; the time check below does the same.
                    status = traversalFailed ? status : SearchStatus.CANCELLED;
                    break;
                }
                if (nodes.size() >= MAX_NODES) {
                    status = SearchStatus.MAX_NODES;
                    break;
                }
                if (clock.getAsLong() >= effectiveDeadlineMs) {
                    status = traversalFailed ? status : SearchStatus.TIME_LIMIT;
                    break;
                }
                VisitItem<T> currentItem = queue.removeFirst();
                T current = currentItem.node;
                try {
                    // The node's index equals its position in nodes, and its children store this
                    // value as their parent index.
                    int nodeIndex = nodes.size();
                    CharSequence rawText = adapter.getText(current);
                    CharSequence rawContentDesc = adapter.getContentDescription(current);
                    String text = toText(rawText);
                    String contentDesc = toText(rawContentDesc);
                    ScreenSnapshot.addIfNotBlank(texts, rawText, rawContentDesc);
                    // A node counts as a text leaf when either its text or its description is
                    // non-blank after trimming; this count becomes the result's nodeCount.
                    if (!text.trim().isEmpty() || !contentDesc.trim().isEmpty()) {
                        textLeafCount++;
                        textFound = true;
                    }
                    Node details = adapter.createNodeDetails(
                            current, nodeIndex, currentItem.index, currentItem.depth, currentItem.childIndex, text, contentDesc);
                    nodes.add(details);
                    if (progress != null) {
                        int extendedTextIndex = currentPath == null ? 0 : currentPath.textIndex;
                        // Only the last text added since the previous link is carried on the new
                        // link, so it lands in its own slot.
                        String extendedText = texts.size() > extendedTextIndex ? texts.get(texts.size() - 1) : null;
                        // textIndex is the total text count so far, so toNodeLists sizes its text
                        // array to every text collected up to this node.
                        currentPath = new NodePath(currentPath, nodes.get(nodeIndex), extendedText, texts.size());
                        progress.accept(new SearchResult(
                                currentPath,
                                textFound,
                                textLeafCount, Math.max(0, clock.getAsLong() - startedAt), SearchStatus.IN_PROGRESS));
                    }
                    // Once a child could not be read, the queued nodes are still recorded but no longer expanded.
                    if (traversalFailed) {
                        continue;
                    }
                    // The child count is read even at the depth limit so pruning is only flagged
                    // when children were actually skipped.
                    int childCount = adapter.getChildCount(current);
                    if (currentItem.depth >= MAX_DEPTH) {
                        depthLimited |= childCount > 0;
                        continue;
                    }
                    for (int i = 0; i < childCount; i++) {
                        // Cancellation and the deadline are checked per child as well, and the
                        // labeled break ends the whole walk, not just this node's expansion.
                        if (cancelled != null && cancelled.getAsBoolean()) {
                            status = SearchStatus.CANCELLED;
                            break traversal;
                        }
                        if (clock.getAsLong() >= effectiveDeadlineMs) {
                            status = SearchStatus.TIME_LIMIT;
                            break traversal;
                        }
                        // Counting queued nodes keeps the total visited under MAX_NODES; the plain
                        // break only stops expanding this node, queued nodes are still recorded,
                        // and later expansions stop at once because each dequeue is matched by a
                        // record.
                        if (nodes.size() + queue.size() >= MAX_NODES) {
                            status = SearchStatus.MAX_NODES;
                            break;
                        }
                        T child = null;
                        // An exception from getChild is treated like a null child.
                        try {
                            child = adapter.getChild(current, i);
                        } catch (RuntimeException ignored) {
                        }
                        if (child != null) {
                            queue.addLast(new VisitItem<>(child, nodeIndex, currentItem.depth + 1, i));
                        } else {
                            // Stops expanding this node; nodes already queued are still recorded
                            // by later iterations but not expanded.
                            status = SearchStatus.CHILD_UNAVAILABLE;
                            traversalFailed = true;
                            break;
                        }
                    }
                } catch (IllegalStateException stale) {
                    // IllegalStateException is caught before the general RuntimeException handler,
                    // so a stale node is reported as NODE_INVALID rather than NODE_READ_ERROR.
                    status = SearchStatus.NODE_INVALID;
                    break;
                } catch (RuntimeException failed) {
                    status = SearchStatus.NODE_READ_ERROR;
                    break;
                } finally {
                    // The current node is recycled whether or not reading succeeded; its details
                    // were already copied into a Node.
                    recycleNode(current, adapter);
                }
            }
        } finally {
            // Runs on every exit path, including exceptions from the progress consumer, so
            // unvisited queued nodes are recycled too.
            while (!queue.isEmpty()) {
                recycleNode(queue.removeFirst().node, adapter);
            }
        }
        // MAX_DEPTH is reported only when no other condition ended the walk.
        if (status == SearchStatus.COMPLETE && depthLimited) {
            status = SearchStatus.MAX_DEPTH;
        }
        long elapsedMs = Math.max(0, clock.getAsLong() - startedAt);
        // nodeCount receives the text leaf count, not the number of recorded nodes.
        return new SearchResult(nodes, texts, textFound, textLeafCount, elapsedMs, status);
    }

    /**
     * Any Throwable from recycling is swallowed so cleanup of the remaining queue continues.
     */
    public static <T> void recycleNode(T node, NodeAdapter<T> adapter) {
        if (node == null) {
            return;
        }
        try {
            adapter.recycle(node);
        } catch (Throwable ignored) {
        }
    }

    public static String toText(CharSequence value) {
        // Null becomes an empty string, so callers can trim and compare without null checks.
        return value == null ? "" : value.toString();
    }
}
