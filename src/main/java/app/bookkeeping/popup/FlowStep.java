/*
 * Describes an app's payment flow as a tree of steps that Gson reads from and writes to JSON. A
 * top-level step names the app package and holds child steps, each identified by an id and
 * carrying text conditions and field-extraction rules. matchesConditions and extractFields pass
 * recognised texts to RuleEvaluator together with this step's conditions or field rules. The
 * getters substitute empty values for unset members, so absent keys and the short constructor both
 * read as empty.
 */
package app.bookkeeping.popup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

import app.util.MiscUtils;
import app.util.RuleEvaluator;

public class FlowStep {
    @SerializedName("conditions")
    private List<Object> conditions;
    @SerializedName("activity_name")
    private String activityName;
    @SerializedName("package_name")
    private String packageName;
    @SerializedName("id")
    private String id;
    @SerializedName("default_fields")
    private Map<String, Object> defaultFields;
    @SerializedName("fields")
    private Map<String, List<Object>> fields;
    @SerializedName("flow_sequence")
    private List<FlowStep> children;
    @SerializedName("name")
    private String name;

    /**
     * This constructor leaves conditions, fields, default fields and children null; the getters
     * cover that case.
     */
    public FlowStep(String name, String activityName, String packageName, String id) {
        this.name = name;
        this.activityName = activityName;
        this.packageName = packageName;
        this.id = id;
    }

    public FlowStep(String name, String activityName, String packageName, String id, Map<String, List<Object>> fields, List<Object> conditions, Map<String, Object> defaultFields) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.name = name;
        this.id = id;
        this.fields = fields;
        this.conditions = conditions;
        this.defaultFields = defaultFields;
    }

    public static FlowStep buildTaobaoFlow() {
        // This initial id is replaced at the end of the method by a hash of the child ids.
        FlowStep taobaoApp = new FlowStep("淘宝支付", "淘宝支付", "com.taobao.taobao", "com.taobao.android.purchase.aura.TBBuyActivity,com.taobao.android.tbabilitykit.pop.StdPopContainerActivity");

        FlowStep flowInit = new FlowStep("", "确认订单", "", "com.taobao.android.purchase.aura.TBBuyActivity");
        flowInit.setConditions(Collections.emptyList());
        FlowStep flowInit0 = new FlowStep("", "支付完成", "", "com.taobao.android.tbabilitykit.pop.StdPopContainerActivity");
        flowInit0.setConditions(Collections.emptyList());
        FlowStep flowInit3 = new FlowStep("", "支付完成", "", "com.taobao.android.sku.widget.SkuDialogFragment$1");
        flowInit3.setConditions(Collections.emptyList());
        FlowStep flowInit2 = new FlowStep("", "支付完成", "", "com.taobao.android.detail.alittdetail.TTDetailActivity");
        flowInit2.setConditions(Collections.emptyList());
        FlowStep flowInit4 = new FlowStep("", "支付", "", "com.taobao.weex.weexv2.page.WeexV2Activity");
        flowInit4.setConditions(Collections.emptyList());
        FlowStep flowInit5 = new FlowStep("", "支付", "", "com.alibaba.android.ultron.vfw.weex2.highPerformance.widget.UltronTradeHybridActivity");
        flowInit5.setConditions(Collections.emptyList());
        // listOf is backed by Arrays.asList, so the children list is fixed-size and cannot be
        // added to or removed from later.
        taobaoApp.setChildren(ObjectLists.listOf(flowInit, flowInit0, flowInit3, flowInit2, flowInit4, flowInit5));
        
        List<String> ids = new ArrayList<>();
        for (FlowStep child : taobaoApp.getChildren()) {
            ids.add(child.getId());
            // Each child's raw activity class name is kept in ids before the child id is replaced
            // by its MD5. Lookups through findChild must therefore use the hashed form.
            child.setId(MiscUtils.md5(child.getId()));
        }
        // The parent id is the MD5 of the raw child ids joined with commas, in list order.
        taobaoApp.setId(MiscUtils.md5(String.join(",", ids)));

        return taobaoApp;
    }

    public static String toJson(FlowStep flowStep) {
        return MiscUtils.createGson().toJson(flowStep);
    }

    public static FlowStep fromJson(String json) {
        FlowStep flowStep = MiscUtils.createGson().fromJson(json, FlowStep.class);
        return flowStep;
    }

    public static FlowStep buildPinduoduoFlow() {
        // This step has an empty id and no children, so getChildIds yields a single empty id.
        FlowStep pddApp = new FlowStep("拼多多", "拼多多", "com.xunmeng.pinduoduo", "");
        return pddApp;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public FlowStep findChild(String childId) {
        if (!hasChildren()) {
            return null;
        }
        // getId never returns null, so a null childId simply matches nothing and the method
        // returns null.
        return children.stream().filter(value -> value.getId().equals(childId)).findFirst().orElse(null);
    }

    public String resolveActivityName() {
        // Children built with an empty name rely on activityName here. A step with neither falls
        // back to getName, which may be null.
        if (activityName != null && !activityName.isEmpty()) {
            return activityName;
        }
        return getName();
    }

    public List<String> getChildIds() {
        if (!hasChildren()) {
            // A leaf reports its own id, so a step without children behaves as a one-step flow.
            return Collections.singletonList(getId());
        }
        List<String> ids = new ArrayList<>();
        for (FlowStep child : children) {
            ids.add(child.getId());
        }
        return ids;
    }

    public List<Object> getConditions() {
        return conditions != null ? conditions : Collections.emptyList();
    }

    public Map<String, Object> getDefaultFields() {
        return defaultFields != null ? defaultFields : Collections.emptyMap();
    }

    public Map<String, List<Object>> getFields() {
        return fields != null ? fields : Collections.emptyMap();
    }

    public List<FlowStep> getChildren() {
        return children != null ? children : Collections.emptyList();
    }

    public String getId() {
        return id != null ? id : "";
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName != null ? packageName : "";
    }

    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    public boolean hasTrueCondition() {
        List<Object> conditions = getConditions();
        // True only when there is exactly one condition whose text is "true" in any letter case.
        // This covers both a JSON boolean and the string form.
        return conditions.size() == 1 && "true".equalsIgnoreCase(conditions.get(0).toString());
    }

    public boolean isLastChild(FlowStep child) {
        if (!hasChildren() || child == null) {
            return false;
        }
        // The check compares ids, so a different step object carrying the last child's id also
        // counts as last.
        return children.get(children.size() - 1).getId().equals(child.getId());
    }

    public boolean matchesConditions(List<String> texts) {
        return RuleEvaluator.evaluateRule(texts, getConditions());
    }

    public Map<String, String> extractFields(List<String> texts) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, List<Object>> entry : getFields().entrySet()) {
            String key = entry.getKey();
            // Values found for one key are trimmed and comma-joined, so " 12 " and "元" become
            // "12,元". A rule with no matches leaves its key out rather than mapping it to "".
            List<String> values = RuleEvaluator.extractValues(texts, entry.getValue());
            if (!values.isEmpty()) {
                String joined = String.join(",", values.stream()
                        .map(String::trim)
                        .toArray(String[]::new));
                result.put(key, joined);
            }
        }
        return result;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public void setConditions(List<Object> conditions) {
        this.conditions = conditions;
    }

    public void setDefaultFields(Map<String, Object> defaultFields) {
        this.defaultFields = defaultFields;
    }

    public void setFields(Map<String, List<Object>> fields) {
        this.fields = fields;
    }

    public void setChildren(List<FlowStep> children) {
        this.children = children;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
