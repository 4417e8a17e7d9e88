/*
 * Matches the visible text of one accessibility window against page rules and turns a hit into a
 * bill analysis task. run looks up rules by a hash of the activity name, gathers up to 100 texts
 * breadth-first from the root node, and tries each rule for the same package. Multi-page rules
 * store each page's fields in a flow cache and merge them only once the last page arrives in
 * order. processResults then throttles hits to one per 3 seconds across all instances before
 * queueing a BillAnalyzeTask on the executor.
 */
package eltario.task;

import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import config.AppConfig;

import app.notification.FlowCache;
import app.notification.PageRule;

import util.AppExecutor;
import util.AppLogger;
import util.ValueParser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class
RuleMatchTask implements Runnable {

    public final List<String> texts = new ArrayList<>();

    public final static long Interval = 3000;
    /**
     * Static, so the 3-second throttle is shared by every task instance.
     */
    public static volatile long lastProcessTime = 0L;

    // 调试标志
    public static volatile long lastRunStart;
    /**
     * run sets the end stamp in finally, so it is recorded on early returns and failures too.
     */
    public static volatile long lastRunEnd;
    public static volatile int runCount = 0;

    public final AccessibilityNodeInfo root;
    public final String packageName;
    public final String activityName;

    public RuleMatchTask(final String packageName, final String activityName, final AccessibilityNodeInfo root) {
        this.root = root;
        this.packageName = packageName;
        this.activityName = activityName;
    }

    /**
     * 遍历节点并收集文本，最多收集100条
     *
     * @param node 根节点
     */
    public final void collectTexts(final AccessibilityNodeInfo node) {
        // A null node returns before clearing, so texts keep their previous contents.
        if (null == node) {
            return;
        }

        texts.clear();

        try {
            // 使用队列迭代遍历，不使用递归
            Queue<AccessibilityNodeInfo> queue = new LinkedList<>();
            queue.offer(node);

            // This grows once per processed node, so the logged figure is a node count.
            int maxDepth = 0;
            long start = System.currentTimeMillis();

            while (!queue.isEmpty()) {
                AccessibilityNodeInfo currentNode = queue.poll();

                if (currentNode == null) {
                    continue;
                }


                // 1. 尝试获取文本内容
                CharSequence text = currentNode.getText();
                if (text == null || text.length() == 0) {
                    // 2. 如果text为空，尝试获取描述内容
                    text = currentNode.getContentDescription();
                }

                // 3. 收集有效文本
                if (text != null && text.length() > 0) {
                    String textStr = text.toString().trim();
                    // Whitespace-only text is skipped, but kept entries are stored untrimmed.
                    if (!textStr.isEmpty()) {
                        texts.add(text.toString());
                        // Collection stops at 100 entries: once the size reaches 100, the current
                        // node and every queued node are recycled and traversal ends.
                        if (texts.size() > 99) {
                            currentNode.recycle();
                            for (AccessibilityNodeInfo pending : queue) {
                                pending.recycle();
                            }
                            queue.clear();
                            break;
                        }
                    }
                }

                // 4. 遍历子节点
                maxDepth++;
                for (int i = 0; i < currentNode.getChildCount(); i++) {
                    // Each child is copied with obtain and the original recycled at once; the copy
                    // is recycled when it is polled and processed.
                    AccessibilityNodeInfo child = currentNode.getChild(i);
                    if (child != null) {
                        // 使用obtain()创建副本，确保节点有效性
                        queue.offer(AccessibilityNodeInfo.obtain(child));
                        // 这里确保回收子节点
                        child.recycle();
                    }
                }
                // Every polled node is recycled here, including the node passed in, so the
                // caller's node should not be used afterwards.
                currentNode.recycle();
            }

            long spent = System.currentTimeMillis() - start;
            Log.d("自动记账", String.format("节点深度 %d 文本长度 %d 遍历时长 %d毫秒", maxDepth, texts.size(), spent));
        } catch (Exception e) {
            AppLogger.getInstance().error("遍历异常", e);
        }
    }

    public final void logTexts() {
        AppLogger.getInstance().log("package:%s\nactivity:%s\n节点文本：%s", this.packageName, this.activityName, String.join(",", this.texts));
    }

    // 提取处理结果的方法
    public final void processResults(Map<String, String> fields, Map<String, Object> extras) {
        try {
            if (null == fields || fields.isEmpty()) {
                return;
            }
            // A hit at 10 000 ms followed by one at 12 500 ms is skipped (2 500 < 3 000); the
            // stamp only advances on hits that pass.
            if ((System.currentTimeMillis() - lastProcessTime) < RuleMatchTask.Interval) {
                AppLogger.getInstance().log("距上次命中小于3秒，跳过");
                return;
            }
            lastProcessTime = System.currentTimeMillis();
            AppLogger.getInstance().log("提取字段：%s", fields);
            AppExecutor.execute(new BillAnalyzeTask(fields, extras));
        } catch (Exception e) {
            AppLogger.getInstance().error("processResults", e);
        }
    }

    @Override
    public void run() {
        try {
            lastRunStart = System.currentTimeMillis();
            runCount++;
            // Rules are keyed by the hashed activity name; with none for this page, the node tree
            // is never traversed.
            final String currentActivity = ValueParser.hash(this.activityName);
            List<PageRule> rules = (List<PageRule>) AppConfig.getInstance().getPageRules().get(currentActivity);
            if (null == rules || rules.isEmpty()) {
                return;
            }
            collectTexts(this.root);
            AppLogger.getInstance().log("页面: %s\n%s", this.activityName, this.texts);

            for (PageRule r : rules) {
                if (!r.getPackageName().equals(this.packageName)) {
                    continue;
                }
                // 检查是否使用的是子规则
                boolean isChild = r.hasChildren();
                // A rule with children is a multi-page flow, and the child for this page is found
                // by the same hash; no child means the rule is skipped.
                PageRule r1 = isChild ? r.findChild(currentActivity) : r;

                if (null != r1 && r1.matches(this.texts)) {
                    final Map<String, String> fields;
                    AppLogger.getInstance().log("匹配到%s规则【%s】\n节点文本：%s", isChild ? "子" : "", r1.getName(), this.texts);
                    fields = r1.parse(this.texts);
                    // Fields that parse to nothing skip the rule unless it allows empty results.
                    if (fields.isEmpty() && !r1.allowEmpty()) {
                        AppLogger.getInstance().log("未解析到字段");
                        continue;
                    }

                    Map<String, String> data = null;
                    // 如果是子规则，需要流程缓存处理
                    if (isChild) {
                        // The flow cache is keyed by the parent's flow id and holds each page's
                        // fields under the child's flow id.
                        FlowCache fc = FlowCache.get(r.getFlowId());
                        fc.put(r1.getFlowId(), fields);
                        // A page arriving out of the parent's page order resets the whole flow.
                        if (!fc.checkOrder(r.getPageOrder())) {
                            // 顺序不正确，清理缓存
                            AppLogger.getInstance().log("页面顺序不正确，清空流程缓存");
                            FlowCache.remove(r.getFlowId());
                            continue;
                        }
                        // Until the last page matches, fields stay cached and nothing is reported.
                        if (!r.isLastPage(r1)) {
                            AppLogger.getInstance().log("继续等待 %s", fields);
                            continue;
                        }

                        // 获取处理后的数据
                        data = fc.merge(r.getExtras());
                        // 所有页面都处理完成，清理缓存
                        FlowCache.remove(r.getFlowId());
                    } else {
                        // 主规则直接使用解析的字段
                        data = r1.parse(this.texts);
                    }
                    // Extras always come from the parent rule, for both single-page and multi-page
                    // matches.
                    processResults(data, r.getExtras());
                }
            }
        } catch (Exception e) {
            AppLogger.getInstance().error("RuleFilterTask", e);
        } finally {
            lastRunEnd = System.currentTimeMillis();
        }
    }
}
