/*
 * Turns per-package JSON rule definitions into an immutable, validated rule set, and evaluates
 * those rules against screen snapshots to pick pages and pull out field values such as amounts.
 * Parsing starts at parse or parseSections. Each rule goes through parseRule and then into helpers
 * for conditions, field matchers, waits, captures and defaults. Every helper rejects bad input by
 * throwing the exception built by ruleError. The parsed rules are grouped by package and sorted by
 * priority. At run time a caller uses PageMatch, FlowStep or Rule to test a ScreenSnapshot, then
 * evaluateFields or FieldExtractor.extract to read values from its nodes or labels.
 */
package rules;

import com.google.gson.Gson;

import app.util.RuleEvaluator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Once constructed, an instance is read-only: the constructor copies the package map and every
 * rule list into unmodifiable wrappers, so sorting or editing the caller's lists afterwards cannot
 * change the set.
 */
public final class RuleSet {
    /**
     * Upper limit, in chars, on a regex source string, checked by both parseTextMatcher and
     * validateRegex before compiling.
     */
    public static final int MAX_REGEX_LENGTH = 512;
    /**
     * Upper bound on nested sources inside a first_match extractor; parseExtractor also demands at
     * least two, so the allowed count is 2 to 16.
     */
    public static final int MAX_FIRST_MATCH_SOURCES = 16;
    /**
     * Counts positions inclusively, so a range 1..20 is the widest positive range allowed and
     * 1..21 is rejected.
     */
    public static final int MAX_OFFSET_SPAN = 20;
    /**
     * Matches a textual range such as "1..3" or "-3..-1", capturing each endpoint; it doesn't
     * check sign or order, which parseOffset does afterwards.
     */
    public static final Pattern OFFSET_RANGE_PATTERN = Pattern.compile("^(-?\\d+)\\.\\.(-?\\d+)$");
    /**
     * Accepts an optional minus sign and digits only, so "+5", " 5" or "1.0" fail while leading
     * zeros like "05" pass.
     */
    public static final Pattern INTEGER_PATTERN = Pattern.compile("^-?\\d+$");
    /**
     * Operator names accepted in page conditions; "c" and "nc" appear only here, not in the field
     * matcher operator set used by parseMatcher.
     */
    public static final Set<String> CONDITION_OPERATORS = Set.of(
            "c", "nc", "eq", "neq", "in", "sw", "ew", "reg", "regs", "a-regs");
    /**
     * Used only to turn a validated conditions JSON array into plain nested lists that
     * RuleEvaluator.evaluateRule consumes.
     */
    public static final Gson GSON = new Gson();

    public final String label;
    /**
     * Keys keep insertion order from parsing, and each list is already sorted by parseSections
     * when built through it.
     */
    public final Map<String, List<Rule>> rulesByPackage;
    /**
     * A separate read-only copy of the map's key set in the same order, so getPackageNames never
     * exposes the map itself.
     */
    public final Set<String> packageNames;

    /**
     * rulesByPackage must not be null, since its entries are iterated directly; a null label
     * becomes the empty string.
     */
    public RuleSet(final String label, final Map<String, List<Rule>> rulesByPackage) {
        this.label = label != null ? label : "";
        Map<String, List<Rule>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<Rule>> entry : rulesByPackage.entrySet()) {
            // Copying each list before wrapping it is what detaches the stored lists from the
            // caller's lists.
            copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        this.rulesByPackage = Collections.unmodifiableMap(copy);
        this.packageNames = Collections.unmodifiableSet(new LinkedHashSet<>(copy.keySet()));
    }

    /**
     * Pairs an activity-name test with an extra page condition; both must hold for a snapshot to
     * count as this page.
     */
    public static final class PageMatch {
        public final TextMatch activity;
        public final PageCondition when;

        public PageMatch(final TextMatch activity, final PageCondition when) {
            this.activity = activity;
            this.when = when;
        }

        public boolean matches(final ScreenSnapshot snapshot) {
            // The activity test runs first and short-circuits, so the page condition is only
            // evaluated on the right activity.
            return activity.matches(snapshot.getActivityName())
                    && when.matches(snapshot);
        }

        public String signature() {
            // Builds a text key from both parts, for example
            // "activity:equals:Main|when:conditions:[...]"; parseRule compares these keys to
            // detect two adjacent flow steps that would look identical.
            return "activity:" + activity.describe() + "|when:" + when.signature();
        }
    }

    /**
     * Lightweight result of findRule carrying only the display name and owning package of a rule.
     */
    public static final class RuleInfo {
        public final String name;
        public final String packageName;

        public RuleInfo(final String name, final String packageName) {
            this.name = name;
            this.packageName = packageName;
        }
    }

    public interface PageCondition {
        boolean matches(ScreenSnapshot snapshot);

        String signature();
    }

    /**
     * Used when a screen definition has no "when" entry, so the activity match alone decides.
     */
    public enum AlwaysCondition implements PageCondition {
        INSTANCE;

        @Override
        public boolean matches(final ScreenSnapshot snapshot) {
            return true;
        }

        @Override
        public String signature() {
            return "always";
        }
    }

    /**
     * With all set, every child must match; otherwise any one child is enough. An empty list
     * therefore matches under all and fails under any.
     */
    public static final class AllAnyCondition implements PageCondition {
        public final boolean all;
        public final List<PageCondition> conditions;

        public AllAnyCondition(final boolean all, final List<PageCondition> conditions) {
            this.all = all;
            this.conditions = Collections.unmodifiableList(new ArrayList<>(conditions));
        }

        @Override
        public boolean matches(final ScreenSnapshot snapshot) {
            if (all) {
                for (PageCondition condition : conditions) {
                    if (!condition.matches(snapshot)) {
                        return false;
                    }
                }
                return true;
            }
            for (PageCondition condition : conditions) {
                if (condition.matches(snapshot)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String signature() {
            // The signature lists child signatures in order, each ending in ';', e.g.
            // "all[always;not(...);]", so reordered children give a different key.
            StringBuilder sb = new StringBuilder(all ? "all[" : "any[");
            for (PageCondition condition : conditions) {
                sb.append(condition.signature()).append(';');
            }
            return sb.append(']').toString();
        }
    }

    /**
     * Holds conditions already converted to plain Java lists by GSON, plus the original JSON text
     * used as its signature.
     */
    public static final class ConditionList implements PageCondition {
        public final List<?> conditions;
        public final String conditionSignature;

        public ConditionList(final List<?> conditions, final String conditionSignature) {
            // A null list becomes an empty one, so matches never passes null on to the evaluator.
            this.conditions = conditions != null ? Collections.unmodifiableList(new ArrayList<>(conditions)) : Collections.emptyList();
            this.conditionSignature = conditionSignature;
        }

        @Override
        public boolean matches(final ScreenSnapshot snapshot) {
            // Matching is delegated wholly to RuleEvaluator.evaluateRule, which receives the
            // snapshot's label list, not its node tree.
            return RuleEvaluator.evaluateRule(snapshot.getLabels(), conditions);
        }

        @Override
        public String signature() {
            return "conditions:" + conditionSignature;
        }
    }

    /**
     * Acts as a page condition ("some node exists") and as a node selector for field sources; the
     * attribute is one of text, content_description, view_id or class_name, as checked by
     * parseNodeSelector.
     */
    public static final class NodeMatch implements PageCondition {
        public final String attribute;
        public final TextMatch matcher;

        public NodeMatch(final String attribute, final TextMatch matcher) {
            this.attribute = attribute;
            this.matcher = matcher;
        }

        @Override
        public boolean matches(final ScreenSnapshot snapshot) {
            // Scans nodes in snapshot order and stops at the first whose attribute satisfies the
            // matcher.
            for (ScreenSnapshot.Node node : snapshot.getNodes()) {
                if (matchesNode(node)) {
                    return true;
                }
            }
            return false;
        }

        public boolean matchesNode(final ScreenSnapshot.Node node) {
            // If the node returns null for the attribute, TextMatch.matches yields false, so such
            // nodes never match.
            return matcher.matches(node.getAttribute(attribute));
        }

        public String readAttribute(final ScreenSnapshot.Node node) {
            return node.getAttribute(attribute);
        }

        @Override
        public String signature() {
            return "exists(" + attribute + ":" + matcher.describe() + ")";
        }
    }

    public static final class NotCondition implements PageCondition {
        public final PageCondition inner;

        public NotCondition(final PageCondition inner) {
            this.inner = inner;
        }

        @Override
        public boolean matches(final ScreenSnapshot snapshot) {
            // Simply inverts the inner result; a NotCondition around AlwaysCondition never
            // matches.
            return !inner.matches(snapshot);
        }

        @Override
        public String signature() {
            return "not(" + inner.signature() + ")";
        }
    }

    /**
     * FIELDS means values come from field extractors; OCR is only accepted by parseOutput together
     * with an explicit confirmation flag.
     */
    public enum OutputType {
        FIELDS,
        OCR
    }

    /**
     * Tells which kind of snapshot a flow step expects; FlowStep.matches maps it onto
     * ScreenSnapshot.Source.
     */
    public enum SourceKind {
        ACCESSIBILITY,
        OCR
    }

    /**
     * For OCR output, parseOutput always sets requiresConfirmation to true, keeps snoozeMinutes
     * within 0 to 1440, and defaults reuseCapture to true.
     */
    public static final class OutputConfig {
        public final OutputType type;

        public final boolean requiresConfirmation;

        public final int snoozeMinutes;

        public final boolean reuseCapture;

        public OutputConfig(
                final OutputType type,
                final boolean requiresConfirmation,
                final int snoozeMinutes,
                final boolean reuseCapture) {
            this.type = type;
            this.requiresConfirmation = requiresConfirmation;
            this.snoozeMinutes = snoozeMinutes;
            this.reuseCapture = reuseCapture;
        }

        /**
         * Default used when a rule has no output block or its type is "fields": no confirmation,
         * no snooze and no capture reuse.
         */
        public static OutputConfig fieldsOnly() {
            return new OutputConfig(OutputType.FIELDS, false, 0, false);
        }
    }

    /**
     * Describes what a flow step waits for before the next step; parseWait limits timeoutMs to
     * 100–300000 and minDelayMs to 0–5000.
     */
    public static final class WaitSpec {
        public final String event;

        public final long timeoutMs;

        public final long minDelayMs;

        public final boolean sourceRequired;

        /**
         * Never null after construction; an empty list means no class restriction in
         * isSatisfiedBy.
         */
        public final List<String> eventClasses;

        public WaitSpec(
                final String event,
                final long timeoutMs,
                final long minDelayMs,
                final boolean sourceRequired,
                final List<String> eventClasses) {
            this.event = event;
            this.timeoutMs = timeoutMs;
            this.minDelayMs = minDelayMs;
            this.sourceRequired = sourceRequired;
            this.eventClasses = eventClasses != null ? eventClasses : Collections.emptyList();
        }

        /**
         * The empty event marks this as not configured; parseRule relies on that to demand a wait
         * before an OCR step.
         */
        public static WaitSpec none() {
            return new WaitSpec("", 0L, 0L, false, Collections.emptyList());
        }

        public boolean isConfigured() {
            return !event.isEmpty();
        }

        public boolean isSatisfiedBy(final ScreenSnapshot snapshot, final long stepStartedAt) {
            // Checks run in a fixed order and any failure returns false: the event type comes from
            // getRotation and must fit event, and the gap between getDuration and stepStartedAt
            // must reach minDelayMs.
            if (!matchesEventType(snapshot.getRotation())) {
                return false;
            }
            // For example, with minDelayMs 300 and stepStartedAt 1000, a snapshot whose
            // getDuration is 1200 is too early (200 < 300) and one at 1300 passes.
            if (snapshot.getDuration() - stepStartedAt < minDelayMs) {
                return false;
            }
            // When sourceRequired is set, the snapshot must report isFullScreen as true.
            if (sourceRequired && !snapshot.isFullScreen()) {
                return false;
            }
            if (eventClasses.isEmpty()) {
                return true;
            }
            // The class to test is getTitle, falling back to getLocale when that is empty; it must
            // appear exactly (case-sensitive) in eventClasses.
            String actual = snapshot.getTitle();
            if (actual.isEmpty()) {
                actual = snapshot.getLocale();
            }
            return eventClasses.contains(actual);
        }

        public boolean matchesEventType(final int eventType) {
            // Event names map onto Android AccessibilityEvent type constants; "window_changed"
            // accepts both window state and windows changes.
            if ("view_clicked".equals(event)) {
                return eventType == android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED;
            }
            if ("window_changed".equals(event)) {
                return eventType == android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                        || eventType == android.view.accessibility.AccessibilityEvent.TYPE_WINDOWS_CHANGED;
            }
            // Any other event, including "timeout" which parseWait accepts, returns false here, so
            // isSatisfiedBy never holds for it.
            return false;
        }
    }

    /**
     * A rule is either simple (one page match and its fields, no steps) or a flow (ordered steps,
     * with match null and fields empty); callers must check hasSteps before using match.
     */
    public static final class Rule {
        public final String ruleId;

        public final String name;

        public final String packageName;

        public final int priority;

        public final PageMatch match;

        public final Map<String, FieldExtractor> fields;

        public final Map<String, Object> defaults;

        public final OutputConfig output;

        public final List<FlowStep> steps;

        /**
         * Flow rules built by parseRule always get 90000 ms here and 300000 ms in maxDurationMs;
         * simple rules get 0 for both.
         */
        public final long timeoutMs;

        public final long maxDurationMs;

        public Rule(
                final String ruleId,
                final String name,
                final String packageName,
                final int priority,
                final PageMatch match,
                final Map<String, FieldExtractor> fields,
                final Map<String, Object> defaults,
                final OutputConfig output,
                final List<FlowStep> steps,
                final long timeoutMs,
                final long maxDurationMs) {
            this.ruleId = ruleId;
            this.name = name;
            this.packageName = packageName;
            this.priority = priority;
            this.match = match;
            this.fields = fields;
            this.defaults = defaults;
            this.output = output;
            this.steps = steps;
            this.timeoutMs = timeoutMs;
            this.maxDurationMs = maxDurationMs;
        }

        public static Rule createFlow(
                final String ruleId,
                final String name,
                final String packageName,
                final int priority,
                final List<FlowStep> steps,
                final Map<String, Object> defaults,
                final OutputConfig output,
                final long timeoutMs,
                final long maxDurationMs) {
            // Flow rules carry no top-level page match; each FlowStep has its own pageMatch
            // instead.
            return new Rule(ruleId, name, packageName, priority, null, Collections.emptyMap(),
                    defaults, output, steps, timeoutMs, maxDurationMs);
        }

        public static Rule createSimple(
                final String ruleId,
                final String name,
                final String packageName,
                final int priority,
                final PageMatch match,
                final Map<String, FieldExtractor> fields,
                final Map<String, Object> defaults,
                final OutputConfig output) {
            // Simple rules have an empty step list, which is what makes hasSteps return false.
            return new Rule(ruleId, name, packageName, priority, match, fields, defaults,
                    output, Collections.emptyList(), 0L, 0L);
        }

        public boolean hasSteps() {
            return !steps.isEmpty();
        }

        /**
         * Answers whether the rule could apply to an activity: a simple rule tests its single
         * activity, while a flow rule accepts any step's activity, so a flow matches on its later
         * pages too.
         */
        public boolean matchesActivity(final String activityName) {
            if (!hasSteps()) {
                return match.activity.matches(activityName);
            }
            for (FlowStep step : steps) {
                if (step.pageMatch.activity.matches(activityName)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A simple rule has no steps and so always returns false.
         */
        public boolean hasOcrStep() {
            for (FlowStep step : steps) {
                if (step.source == SourceKind.OCR) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Says how an OCR step captures the screen: delays before capture attempts and how many
     * attempts to make. parseCapture keeps one or two delays of 0–5000 ms and 1–2 attempts, never
     * more than the delays given.
     */
    public static final class CaptureSpec {
        public final List<Long> delaysMs;

        public final int maxAttempts;

        public CaptureSpec(final List<Long> delaysMs, final int maxAttempts) {
            this.delaysMs = delaysMs;
            this.maxAttempts = maxAttempts;
        }

        /**
         * Used for accessibility steps, which never capture.
         */
        public static CaptureSpec none() {
            return new CaptureSpec(Collections.emptyList(), 0);
        }
    }

    /**
     * One page of a flow rule. parseRule names steps "step_1", "step_2", …, links each to the next
     * by name, leaves nextStepName empty and isLast true on the final step.
     */
    public static final class FlowStep {
        public final String stepName;

        public final PageMatch pageMatch;

        public final Map<String, FieldExtractor> fields;

        public final String nextStepName;

        public final boolean isLast;

        public final SourceKind source;

        public final WaitSpec wait;

        public final CaptureSpec capture;

        public FlowStep(
                final String stepName,
                final PageMatch pageMatch,
                final Map<String, FieldExtractor> fields,
                final String nextStepName,
                final boolean isLast,
                final SourceKind source,
                final WaitSpec wait,
                final CaptureSpec capture) {
            this.stepName = stepName;
            this.pageMatch = pageMatch;
            this.fields = fields;
            this.nextStepName = nextStepName;
            this.isLast = isLast;
            this.source = source;
            this.wait = wait;
            this.capture = capture;
        }

        /**
         * The snapshot must come from the step's expected source before the page match is tried,
         * so an OCR snapshot never advances an accessibility step even when the page matches.
         */
        public boolean matches(final ScreenSnapshot snapshot) {
            ScreenSnapshot.Source expected = source == SourceKind.OCR
                    ? ScreenSnapshot.Source.OCR
                    : ScreenSnapshot.Source.ACCESSIBILITY;
            return snapshot.getSource() == expected && pageMatch.matches(snapshot);
        }
    }

    /**
     * When ok is false, values is always an empty map; when ok is true it holds only the fields
     * that produced a value.
     */
    public static final class ExtractResult {
        public final boolean ok;
        public final Map<String, String> values;

        public ExtractResult(final boolean ok, final Map<String, String> values) {
            this.ok = ok;
            this.values = values;
        }
    }

    /**
     * Has two forms. The first constructor builds a node-source extractor with sources, parser and
     * cardinality. The second builds a label matcher form with a name and FieldMatcher, leaving
     * sources empty. extract picks the path by whether matcher is set.
     */
    public static final class FieldExtractor {
        public final boolean required;
        public final String cardinality;
        public final List<SourceSpec> sources;
        public final String parserKind;
        public final AmountParser.ParseOptions moneyOptions;
        public final boolean absolute;
        public final String name;
        public final FieldMatcher matcher;

        public FieldExtractor(
                final boolean required,
                final String cardinality,
                final List<SourceSpec> sources,
                final String parserKind,
                final AmountParser.ParseOptions moneyOptions,
                final boolean absolute) {
            this.required = required;
            this.cardinality = cardinality;
            this.sources = sources;
            this.parserKind = parserKind;
            this.moneyOptions = moneyOptions;
            this.absolute = absolute;
            this.name = null;
            this.matcher = null;
        }

        /**
         * The matcher form fixes cardinality "first" and parser "text", but extract never reads
         * those fields on this path.
         */
        public FieldExtractor(final String name, final boolean required, final FieldMatcher matcher) {
            this.required = required;
            this.cardinality = "first";
            this.sources = Collections.emptyList();
            this.parserKind = "text";
            this.moneyOptions = null;
            this.absolute = false;
            this.name = name;
            this.matcher = matcher;
        }

        public static FieldExtractor create(final String name, final boolean required, final FieldMatcher matcher) {
            return new FieldExtractor(name, required, matcher);
        }

        public boolean isRequired() {
            return required;
        }

        public String extract(final ScreenSnapshot snapshot) {
            if (matcher != null) {
                // In the matcher form the field name changes behaviour: "amount" uses the
                // amount-aware extractValue, "remark" de-duplicates repeated values, and any other
                // name collects values without de-duplication.
                if ("amount".equals(name)) {
                    return matcher.extractValue(snapshot.getLabels());
                }
                return matcher.collectValues(snapshot.getLabels(), "remark".equals(name));
            }
            // In the source form, sources are tried in order and the first non-null result wins;
            // this is how a first_match extractor falls back from one source to the next.
            for (SourceSpec source : sources) {
                String value = extractFromSource(snapshot, source);
                if (value != null) {
                    return value;
                }
            }
            return null;
        }

        public String extractFromSource(
                final ScreenSnapshot snapshot,
                final SourceSpec source) {
            List<String> values = new ArrayList<>();
            // A "node" source collects the value attribute of every node matching the selector; a
            // relative source instead finds anchor nodes and reads from a node next to each one.
            if ("node".equals(source.kind)) {
                for (ScreenSnapshot.Node node : snapshot.getNodes()) {
                    if (source.selector.matchesNode(node)) {
                        addTrimmed(values, node.getAttribute(source.valueAttribute));
                    }
                }
            } else {
                List<ScreenSnapshot.Node> nodes = snapshot.getNodes();
                for (int i = 0; i < nodes.size(); i++) {
                    ScreenSnapshot.Node anchor = nodes.get(i);
                    if (!source.anchor.matchesNode(anchor)) {
                        continue;
                    }
                    // The related node is found from the anchor's position in the flat node list,
                    // so "next" and "previous" mean list order, not screen layout.
                    ScreenSnapshot.Node related = findRelativeNode(nodes, i, source.relation);
                    if (related == null) {
                        continue;
                    }
                    // A relative source without a selector takes whatever related node was found;
                    // with a selector, the related node must also match it.
                    if (source.selector == null || source.selector.matchesNode(related)) {
                        addTrimmed(values, related.getAttribute(source.valueAttribute));
                    }
                }
            }
            // Normalizing may drop values, e.g. text a money parser cannot read, so cardinality is
            // judged on what survives, not on raw node count.
            List<String> normalized = new ArrayList<>();
            for (String value : values) {
                String item = normalize(value);
                if (item != null && !item.isEmpty()) {
                    normalized.add(item);
                }
            }
            if (normalized.isEmpty()) {
                return null;
            }
            // For example, two matching nodes giving "12.00" and "13.00" yield null under
            // exactly_one but the first value under first.
            if ("exactly_one".equals(cardinality) && normalized.size() != 1) {
                return null;
            }
            return normalized.get(0);
        }

        public String normalize(final String value) {
            if ("money".equals(parserKind)) {
                // moneyOptions is null when the parser block had no selection, and is then passed
                // on as null. A null result drops this value, not the whole field.
                BigDecimal amount = AmountParser.parseWithOptions(value, moneyOptions);
                if (amount == null) {
                    return null;
                }
                if (absolute) {
                    amount = amount.abs();
                }
                // toPlainString avoids exponent notation, so a value is written out in full digits
                // rather than as e.g. 1E+2.
                return amount.toPlainString();
            }
            return value.trim();
        }

        // Walks from the anchor towards the relation's direction until a node with text or description.
        public ScreenSnapshot.Node findRelativeNode(
                final List<ScreenSnapshot.Node> nodes,
                final int anchorIndex,
                final String relation) {
            // "self" returns the anchor itself, "previous_text" walks backwards, and any other
            // relation walks forwards.
            if ("self".equals(relation)) {
                return nodes.get(anchorIndex);
            }
            int direction = "previous_text".equals(relation) ? -1 : 1;
            int cursor = anchorIndex + direction;
            while (cursor >= 0 && cursor < nodes.size()) {
                ScreenSnapshot.Node node = nodes.get(cursor);
                // Nodes whose text and content description are both empty are skipped. For
                // example, with nodes ["Total", "", "9.99"] and the anchor at index 0, next_text
                // skips index 1 and returns "9.99". It relies on getText and getContentDescription
                // never returning null.
                if (!node.getText().isEmpty() || !node.getContentDescription().isEmpty()) {
                    return node;
                }
                cursor += direction;
            }
            // Reaching either end of the list without a node that has text gives null, and the
            // caller skips that anchor.
            return null;
        }

        public void addTrimmed(final List<String> values, final String value) {
            // Blank or null values are dropped and the kept value is stored trimmed.
            if (value != null && !value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
    }

    /**
     * kind is "node" (selector set, anchor null) or "relative_node" (anchor set, selector
     * optional); relation and valueAttribute are restricted by parseSource.
     */
    public static final class SourceSpec {
        public final String kind;
        public final String relation;
        public final NodeMatch selector;
        public final NodeMatch anchor;
        public final String valueAttribute;

        public SourceSpec(
                final String kind,
                final String relation,
                final NodeMatch selector,
                final NodeMatch anchor,
                final String valueAttribute) {
            this.kind = kind;
            this.relation = relation;
            this.selector = selector;
            this.anchor = anchor;
            this.valueAttribute = valueAttribute;
        }
    }

    /**
     * Combines one or more ValueSpecs for a label-based field: isOr means the first alternative
     * that yields something wins; otherwise alternatives are collected together.
     */
    public static final class FieldMatcher {
        public final boolean isOr;
        public final List<ValueSpec> alternatives;

        public FieldMatcher(final boolean isOr, final List<ValueSpec> alternatives) {
            this.isOr = isOr;
            this.alternatives = alternatives;
        }

        public String extractValue(final List<String> values) {
            // Amount mode applies with "|" or a single alternative. Each alternative is tried in
            // turn, and a value is returned only when that alternative is unambiguous.
            if (isOr || alternatives.size() <= 1) {
                for (ValueSpec spec : alternatives) {
                    Map<BigDecimal, String> unique = new LinkedHashMap<>();
                    Map<BigDecimal, String> negatives = new LinkedHashMap<>();
                    // All amount matches in all extracted strings are pooled for one alternative;
                    // for example, matches valued 12.50 and 12.5 collapse to the single key 12.5
                    // through stripTrailingZeros, so the text of the first one found is returned.
                    for (String value : spec.extract(values)) {
                        for (AmountParser.AmountMatch match : AmountParser.findAllMatches(value)) {
                            // signed-unique ignores non-negative matches entirely, so it can only
                            // ever pick a negative amount.
                            if (spec.isSignedUnique() && !match.isNegative()) {
                                continue;
                            }
                            unique.putIfAbsent(match.getValue().stripTrailingZeros(), match.getText());
                            if (spec.isAutoMoney() && match.isNegative()) {
                                negatives.putIfAbsent(match.getValue().stripTrailingZeros(), match.getText());
                            }
                        }
                    }
                    // More than one distinct amount means the alternative is ambiguous and the
                    // next alternative is tried rather than guessing.
                    if (unique.size() == 1) {
                        return unique.values().iterator().next();
                    }
                    // auto mode falls back to a single distinct negative amount when the full set
                    // is ambiguous; e.g. values -12.5, 12.5 and 3 give three keys but one
                    // negative, so the negative's text is returned.
                    if (spec.isAutoMoney() && negatives.size() == 1) {
                        return negatives.values().iterator().next();
                    }
                }
                return null;
            }
            // With "&" or several alternatives and no operator, amount parsing is skipped and the
            // first value of each alternative is joined.
            return extractValues(values);
        }

        public String extractValues(final List<String> values) {
            return collectValues(values, false);
        }

        public String collectValues(final List<String> values, final boolean uniqueAcrossAlternatives) {
            List<String> inOrder = new ArrayList<>();
            // De-duplication applies only when asked and not in "|" mode; for alternatives
            // yielding "A", "B", "A" the result is "A,B" with it and "A,B,A" without.
            Set<String> seen = uniqueAcrossAlternatives && !isOr ? new LinkedHashSet<>() : null;
            for (ValueSpec spec : alternatives) {
                List<String> extracted = spec.extract(values);
                if (!extracted.isEmpty()) {
                    // Only the first extracted value of each alternative is used, even when an
                    // alternative matched several lines.
                    String valueText = extracted.get(0);
                    if (seen == null || seen.add(valueText)) {
                        inOrder.add(valueText);
                    }
                    // In "|" mode the loop stops at the first alternative that produced anything.
                    if (isOr) {
                        break;
                    }
                }
            }
            if (inOrder.isEmpty()) {
                return null;
            }
            return String.join(",", inOrder);
        }
    }

    /**
     * One matching rule for label values. It takes one of three shapes: an index (ofIndex), an
     * a-money mode (ofMoneyMode), or an operator with text, optional pattern and offset
     * (ofPattern). Only the pattern shape has a non-null offset.
     */
    public static final class ValueSpec {
        public final Integer index;
        public final String mode;
        public final String text;
        public final Pattern pattern;
        public final OffsetSpec offset;
        public final String moneyMode;

        public ValueSpec(
                final Integer index,
                final String mode,
                final String text,
                final Pattern pattern,
                final OffsetSpec offset,
                final String moneyMode) {
            this.index = index;
            this.mode = mode;
            this.text = text;
            this.pattern = pattern;
            this.offset = offset;
            this.moneyMode = moneyMode;
        }

        public static ValueSpec ofIndex(final int index) {
            return new ValueSpec(index, "", "", null, null, "");
        }

        public static ValueSpec ofMoneyMode(final String moneyMode) {
            return new ValueSpec(null, "", "", null, null, moneyMode);
        }

        public static ValueSpec ofPattern(
                final String mode,
                final String text,
                final Pattern pattern,
                final OffsetSpec offset) {
            return new ValueSpec(null, mode, text, pattern, offset, "");
        }

        // Negative indexes count from the end of the list.
        public static String valueAt(final List<String> values, final int targetIndex) {
            // Negative indexes count from the end: with 5 values, -1 resolves to 4 and -6 to -1,
            // which is out of range and gives null.
            long resolved = targetIndex >= 0 ? targetIndex : values.size() + (long) targetIndex;
            if (resolved < 0 || resolved >= values.size()) {
                return null;
            }
            // A blank value at a valid index also gives null, via trimToNull.
            return trimToNull(values.get((int) resolved));
        }

        public boolean isAutoMoney() {
            return "auto".equals(moneyMode);
        }

        public boolean isSignedUnique() {
            return "signed-unique".equals(moneyMode);
        }

        public boolean hasMoneyMode() {
            return !moneyMode.isEmpty();
        }

        public static String trimToNull(final String value) {
            if (value == null) {
                return null;
            }
            String trimmed = value.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }

        public List<String> extract(final List<String> values) {
            // Null or empty input always yields an empty list, whichever shape the spec has.
            if (values == null || values.isEmpty()) {
                return Collections.emptyList();
            }
            if (index != null) {
                String valueText = valueAt(values, index);
                return valueText == null ? Collections.emptyList() : Collections.singletonList(valueText);
            }
            // An a-money spec returns every non-blank line trimmed, in order;
            // FieldMatcher.extractValue then finds the amounts in them.
            if (hasMoneyMode()) {
                List<String> inOrder = new ArrayList<>();
                for (String value : values) {
                    String text = trimToNull(value);
                    if (text != null) {
                        inOrder.add(text);
                    }
                }
                return inOrder;
            }
            if ("a-regs".equals(mode)) {
                // a-regs joins all trimmed lines with no separator and searches the whole text
                // once; e.g. lines "Pay" and "12.50" become "Pay12.50", so a pattern
                // "Pay(\d+\.\d+)" yields "12.50".
                StringBuilder joined = new StringBuilder();
                for (String value : values) {
                    if (value != null) {
                        joined.append(value.trim());
                    }
                }
                Matcher matcher = pattern.matcher(joined);
                // Only capture group 1 is used; a pattern without groups yields nothing even when
                // it matches.
                if (matcher.find() && matcher.groupCount() >= 1) {
                    String value = trimToNull(matcher.group(1));
                    return value == null ? Collections.emptyList() : Collections.singletonList(value);
                }
                return Collections.emptyList();
            }
            List<String> inOrder = new ArrayList<>();
            for (int lineIndex = 0; lineIndex < values.size(); lineIndex++) {
                String line = values.get(lineIndex);
                if (!matchesLine(line)) {
                    continue;
                }
                for (int current = offset.start; ; current++) {
                    long target = lineIndex + current;
                    // Targets outside the list are skipped silently, while the loop still runs on
                    // to end.
                    if (target >= 0 && target < values.size()) {
                        String valueText = null;
                        // For regs at offset 0 the value is group 1 of the matching line itself,
                        // not the whole line; at any other offset the neighbouring line is taken
                        // as is.
                        if ("regs".equals(mode) && current == 0) {
                            Matcher matcher = pattern.matcher(line);
                            if (matcher.matches() && matcher.groupCount() >= 1) {
                                valueText = trimToNull(matcher.group(1));
                            }
                        } else {
                            valueText = trimToNull(values.get((int) target));
                        }
                        if (valueText != null) {
                            inOrder.add(valueText);
                        }
                    }
                    if (current == offset.end) {
                        break;
                    }
                }
            }
            return inOrder;
        }

        public boolean matchesLine(final String line) {
            if (line == null) {
                return false;
            }
            // Unlike TextMatch, "reg" and "regs" require the whole line to match, since they use
            // matches() rather than find(). a-regs and unknown modes fall to false; a-regs is
            // handled before this method is reached.
            switch (mode) {
                case "eq" -> {
                    return line.equals(text);
                }
                case "neq" -> {
                    return !line.equals(text);
                }
                case "in" -> {
                    return line.contains(text);
                }
                case "sw" -> {
                    return line.startsWith(text);
                }
                case "ew" -> {
                    return line.endsWith(text);
                }
                case "reg", "regs" -> {
                    return pattern.matcher(line).matches();
                }
                default -> {
                    return false;
                }
            }
        }

        /**
         * Reports specs that parseFieldMatchers only allows alone or behind "|": a-money specs and
         * offset ranges.
         */
        public boolean usesOffset() {
            return hasMoneyMode() || offset != null && offset.isRange;
        }
    }

    /**
     * For a single offset, start equals end and isRange is false; ranges from parseOffset never
     * include 0 and never span more than MAX_OFFSET_SPAN positions.
     */
    public static final class OffsetSpec {
        public final int start;
        public final int end;
        public final boolean isRange;

        public OffsetSpec(final int start, final int end, final boolean isRange) {
            this.start = start;
            this.end = end;
            this.isRange = isRange;
        }

        public static OffsetSpec single(final int offset) {
            return new OffsetSpec(offset, offset, false);
        }

        public static OffsetSpec range(final int start, final int end) {
            return new OffsetSpec(start, end, true);
        }
    }

    /**
     * Tests one string against an operator and value; used for activity names and node attributes.
     * For "regex", the pattern was compiled and checked by parseTextMatcher.
     */
    public static final class TextMatch {
        public final String operator;
        public final String value;
        public final Pattern pattern;

        public TextMatch(final String operator, final String value, final Pattern pattern) {
            this.operator = operator;
            this.value = value;
            this.pattern = pattern;
        }

        public boolean matches(final String actual) {
            // A missing value never matches, whatever the operator.
            if (actual == null) {
                return false;
            }
            switch (operator) {
                case "equals": return actual.equals(value);
                case "contains": return actual.contains(value);
                case "starts_with": return actual.startsWith(value);
                case "ends_with": return actual.endsWith(value);
                // Regex here succeeds on a match anywhere in the string (find), so a pattern must
                // be anchored to test the whole value.
                case "regex": return pattern.matcher(actual).find();
                default: return false;
            }
        }

        /**
         * Gives "operator:value", e.g. "equals:Main"; signatures are built from this, so two
         * matchers with equal operator and value are indistinguishable.
         */
        public String describe() {
            return operator + ":" + value;
        }
    }

    public String getLabel() {
        return label;
    }

    /**
     * True if any rule of the package has an OCR step; an unknown package has no rules and gives
     * false.
     */
    public boolean hasOcrRule(final String packageName) {
        for (Rule rule : getRules(packageName)) {
            if (rule.hasOcrStep()) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getPackageNames() {
        return packageNames;
    }

    /**
     * Never returns null: unknown packages get an empty list. The list returned is unmodifiable.
     */
    public List<Rule> getRules(final String packageName) {
        List<Rule> rules = rulesByPackage.get(packageName);
        return rules == null ? Collections.emptyList() : rules;
    }

    /**
     * Uses Rule.matchesActivity, so any step activity of a flow rule counts.
     */
    public boolean matchesRule(final String packageName, final String activityName) {
        for (Rule rule : getRules(packageName)) {
            if (rule.matchesActivity(activityName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every package in order and returns the first rule with an equal id; null or empty ids
     * return null without scanning.
     */
    public RuleInfo findRule(final String ruleId) {
        if (ruleId == null || ruleId.isEmpty()) {
            return null;
        }
        for (List<Rule> rules : rulesByPackage.values()) {
            for (Rule rule : rules) {
                if (rule.ruleId.equals(ruleId)) {
                    return new RuleInfo(rule.name, rule.packageName);
                }
            }
        }
        return null;
    }

    /**
     * Despite its name, the result maps each package to the comma-joined distinct rule names in
     * sorted rule order; e.g. names "Pay", "Pay" and "Refund" give "Pay,Refund".
     */
    public Map<String, String> ruleIdsByPackage() {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<Rule>> entry : rulesByPackage.entrySet()) {
            Set<String> names = new LinkedHashSet<>();
            for (Rule rule : entry.getValue()) {
                names.add(rule.name);
            }
            result.put(entry.getKey(), String.join(",", names));
        }
        return result;
    }

    /**
     * Runs extractors in map order; the first required field with no value stops evaluation and
     * returns a failed result with no values.
     */
    public static ExtractResult evaluateFields(
            final Map<String, FieldExtractor> extractors,
            final ScreenSnapshot snapshot) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, FieldExtractor> entry : extractors.entrySet()) {
            String value = entry.getValue().extract(snapshot);
            if (value == null) {
                if (entry.getValue().isRequired()) {
                    return new ExtractResult(false, Collections.emptyMap());
                }
                // An optional field that yields nothing is left out of the map instead of being
                // stored as null.
                continue;
            }
            values.put(entry.getKey(), value);
        }
        return new ExtractResult(true, Collections.unmodifiableMap(values));
    }

    public static RuleSet empty() {
        return new RuleSet("", Collections.emptyMap());
    }

    /**
     * Parses only the default partition; no OCR flow rules are accepted this way.
     */
    public static RuleSet parse(
            final String label,
            final Map<String, JsonObject> defaultRules) {
        return parseSections(label, defaultRules, Collections.emptyMap());
    }

    public static RuleSet parseSections(
            final String label,
            final Map<String, JsonObject> defaultRules,
            final Map<String, JsonObject> ocrFlowRules) {
        Map<String, List<Rule>> ruleMap = new LinkedHashMap<>();
        // Both sections null is the only case that skips parsing; one null section is treated as
        // having no rules.
        if (defaultRules == null && ocrFlowRules == null) {
            return empty();
        }
        // A rule id present in both sections is rejected before any rule is parsed.
        if (defaultRules != null && ocrFlowRules != null) {
            for (String ruleId : defaultRules.keySet()) {
                if (ocrFlowRules.containsKey(ruleId)) {
                    throw ruleError("同一 rule_id 不能同时存在于 fields 与 ocr 分区: " + ruleId);
                }
            }
        }
        // Default rules go in before OCR rules, but the sort below sets the final order, so
        // insertion order only matters for package key order.
        addRules(ruleMap, defaultRules, false);
        addRules(ruleMap, ocrFlowRules, true);
        // Higher priority first, ties broken by rule id.
        for (List<Rule> rules : ruleMap.values()) {
            // For example, rules with priorities 5, 10 and 10 and ids "b…" and "a…" for the tens
            // come out as 10/a, 10/b, 5.
            rules.sort((a, b) -> {
                int compare = Integer.compare(b.priority, a.priority);
                return compare != 0 ? compare : a.ruleId.compareTo(b.ruleId);
            });
        }
        return new RuleSet(label, ruleMap);
    }

    /**
     * Any invalid rule throws out of this loop, so one bad entry aborts the whole set instead of
     * being skipped.
     */
    public static void addRules(
            final Map<String, List<Rule>> target,
            final Map<String, JsonObject> sourceRules,
            final boolean mustContainRequiredOcrPartition) {
        if (sourceRules == null) {
            return;
        }
        for (Map.Entry<String, JsonObject> entry : sourceRules.entrySet()) {
            Rule rule = parseRule(entry.getKey(), entry.getValue(), mustContainRequiredOcrPartition);
            // Rules are grouped by their own package_name, not by the section they came from.
            List<Rule> packageRules = target.computeIfAbsent(rule.packageName, key -> new ArrayList<>());
            packageRules.add(rule);
        }
    }

    /**
     * Builds a page match from an "activity" matcher object and an optional "when" condition; a
     * missing or JSON-null "when" means always.
     */
    public static PageMatch parseScreen(final JsonObject screen) {
        TextMatch activity = parseTextMatcher(requireObject(screen, "activity"));
        JsonElement when = screen.get("when");
        PageCondition pageCondition = when == null || when.isJsonNull()
                ? AlwaysCondition.INSTANCE
                : parsePageCondition(when);
        return new PageMatch(activity, pageCondition);
    }

    public static OutputConfig parseOutput(final JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return OutputConfig.fieldsOnly();
        }
        if (!element.isJsonObject()) {
            throw ruleError("output 必须是对象");
        }
        JsonObject output = element.getAsJsonObject();
        // A missing or non-string type counts as "fields".
        String type = getString(output, "type", "fields");
        if ("fields".equals(type)) {
            return OutputConfig.fieldsOnly();
        }
        if (!"ocr".equals(type)) {
            throw ruleError("output.type 只能是 fields 或 ocr");
        }
        // snooze_minutes defaults to 5 and must stay within one day (0–1440).
        int snooze = getInt(output, "snooze_minutes", 5);
        if (snooze < 0 || snooze > 24 * 60) {
            throw ruleError("output.snooze_minutes 必须在 0 到 1440 之间");
        }
        JsonElement confirmation = output.get("confirmation");
        // Confirmation must be present as the boolean true; false, a missing key or a string like
        // "true" are all rejected.
        if (confirmation == null || !confirmation.isJsonPrimitive()
                || !confirmation.getAsJsonPrimitive().isBoolean()
                || !confirmation.getAsBoolean()) {
            throw ruleError("OCR Flow 必须显式开启 output.confirmation");
        }
        return new OutputConfig(
                OutputType.OCR,
                true,
                snooze,
                getBoolean(output, "reuse_capture", true));
    }

    /**
     * The activity is always matched with "equals"; conditions are validated first so the GSON
     * conversion only ever sees a well-formed structure.
     */
    public static PageMatch parseActivityMatch(final String activity, final JsonArray conditions) {
        validateConditions(conditions, 0);
        List<?> parsedConditions = GSON.fromJson(conditions, List.class);
        // The raw JSON text of the conditions becomes the signature, so conditions differing only
        // in formatting inside strings count as different.
        return new PageMatch(new TextMatch("equals", activity, null), new ConditionList(parsedConditions, conditions.toString()));
    }

    public static NodeMatch parseNodeSelector(final JsonObject object) {
        String attribute = requireString(object, "attribute");
        // The same object supplies the attribute and the operator/value pair read by
        // parseTextMatcher.
        if (!Set.of("text", "content_description", "view_id", "class_name").contains(attribute)) {
            throw ruleError("不支持的节点属性: " + attribute);
        }
        return new NodeMatch(attribute, parseTextMatcher(object));
    }

    public static PageCondition parsePageCondition(final JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            throw ruleError("页面条件必须是对象");
        }
        JsonObject object = element.getAsJsonObject();
        // Exactly one key is allowed, so an object combining "all" with "not" is rejected rather
        // than half-read.
        if (object.size() != 1) {
            throw ruleError("页面条件必须且只能包含 all/any/not/exists 之一");
        }
        if (object.has("all") || object.has("any")) {
            boolean all = object.has("all");
            JsonArray array = requireArray(object, all ? "all" : "any");
            List<PageCondition> children = new ArrayList<>();
            // Children are parsed recursively; an empty "all" or "any" array is accepted and
            // behaves as AllAnyCondition describes.
            for (JsonElement child : array) {
                children.add(parsePageCondition(child));
            }
            return new AllAnyCondition(all, children);
        }
        if (object.has("not")) {
            return new NotCondition(parsePageCondition(object.get("not")));
        }
        if (object.has("exists")) {
            return parseNodeSelector(requireObject(object, "exists"));
        }
        throw ruleError("未知页面条件");
    }

    public static TextMatch parseTextMatcher(final JsonObject object) {
        // requireString trims and rejects blanks, so the match value never has leading or trailing
        // spaces and is never empty.
        String operator = requireString(object, "operator");
        String value = requireString(object, "value");
        Pattern pattern = null;
        // Regex values are checked for length, then portability, then syntax, and the first
        // failure decides the message.
        if ("regex".equals(operator)) {
            if (value.length() > MAX_REGEX_LENGTH) {
                throw ruleError("正则表达式过长");
            }
            String unsupported = findUnsupportedRegex(value);
            if (unsupported != null) {
                throw ruleError("正则表达式不可跨端使用: " + unsupported);
            }
            try {
                pattern = Pattern.compile(value);
            } catch (PatternSyntaxException e) {
                throw ruleError("正则表达式无效: " + e.getDescription());
            }
        } else if (!Set.of("equals", "contains", "starts_with", "ends_with").contains(operator)) {
            throw ruleError("不支持的匹配操作: " + operator);
        }
        return new TextMatch(operator, value, pattern);
    }

    public static FieldExtractor parseExtractor(final JsonObject object) {
        boolean required = getBoolean(object, "required", false);
        // "first" takes the first surviving value; "exactly_one" demands a single one.
        String cardinality = getString(object, "cardinality", "first");
        if (!Set.of("first", "exactly_one").contains(cardinality)) {
            throw ruleError("不支持的 cardinality: " + cardinality);
        }
        JsonObject source = requireObject(object, "source");
        List<SourceSpec> sourceSpecs = new ArrayList<>();
        // A first_match source holds 2–16 nested plain sources, tried in order at extraction time;
        // any other kind is parsed as one source.
        if ("first_match".equals(getString(source, "kind", "node"))) {
            JsonArray sources = requireArray(source, "sources");
            if (sources.size() < 2 || sources.size() > MAX_FIRST_MATCH_SOURCES) {
                throw ruleError("first_match.sources 必须包含 2-16 个来源");
            }
            for (JsonElement nested : sources) {
                if (!nested.isJsonObject()) {
                    throw ruleError("first_match.sources 的每一项必须是对象");
                }
                sourceSpecs.add(parseSource(nested.getAsJsonObject()));
            }
        } else {
            sourceSpecs.add(parseSource(source));
        }
        // A missing parser block behaves as {"kind": "text"}.
        JsonObject parser = object.has("parser") ? requireObject(object, "parser") : new JsonObject();
        String fieldType = getString(parser, "kind", "text");
        if (!Set.of("text", "money").contains(fieldType)) {
            throw ruleError("不支持的 parser.kind: " + fieldType);
        }
        AmountParser.ParseOptions moneyOptions = null;
        boolean absolute = false;
        if ("money".equals(fieldType)) {
            JsonObject selection = parser.has("selection") ? requireObject(parser, "selection") : null;
            absolute = getBoolean(parser, "absolute", false);
            if (selection != null) {
                String occurrence = getString(selection, "occurrence", "nearest");
                if (!Set.of("first", "last", "nearest").contains(occurrence)) {
                    throw ruleError("不支持的金额 occurrence: " + occurrence);
                }
                // Without a selection block moneyOptions stays null; occurrence defaults to
                // "nearest" and the literals to empty strings.
                moneyOptions = new AmountParser.ParseOptions(
                        getString(selection, "after_literal", ""),
                        getString(selection, "before_literal", ""),
                        occurrence,
                        false);
            }
        }
        return new FieldExtractor(
                required,
                cardinality,
                Collections.unmodifiableList(sourceSpecs),
                fieldType,
                moneyOptions,
                absolute);
    }

    public static SourceSpec parseSource(final JsonObject source) {
        String kind = getString(source, "kind", "node");
        // Rejected here so a first_match entry can't contain another first_match.
        if ("first_match".equals(kind)) {
            throw ruleError("first_match 不能嵌套");
        }
        String relation = getString(source, "relation", "self");
        NodeMatch selector;
        NodeMatch anchor;
        // A node source reads from the matching node itself, so only relation "self" is allowed
        // and an anchor is never parsed.
        if ("node".equals(kind)) {
            if (!"self".equals(relation)) {
                throw ruleError("node source 的 relation 只能是 self");
            }
            selector = parseNodeSelector(requireObject(source, "selector"));
            anchor = null;
        } else if ("relative_node".equals(kind)) {
            anchor = parseNodeSelector(requireObject(source, "anchor"));
            if (!Set.of("self", "next_text", "previous_text").contains(relation)) {
                throw ruleError("不支持的节点关系: " + relation);
            }
            // For relative sources the selector is optional and, when present, filters the related
            // node.
            selector = source.has("selector") ? parseNodeSelector(requireObject(source, "selector")) : null;
        } else {
            throw ruleError("不支持的 source.kind: " + kind);
        }
        String valueAttribute = getString(source, "value_attribute", "text");
        if (!Set.of("text", "content_description", "view_id", "class_name").contains(valueAttribute)) {
            throw ruleError("不支持的 value_attribute: " + valueAttribute);
        }
        return new SourceSpec(kind, relation, selector, anchor, valueAttribute);
    }

    /**
     * Unlike parseFields, a present but non-object element is an error here rather than an empty
     * map.
     */
    public static Map<String, FieldExtractor> parseExtracts(final JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return Collections.emptyMap();
        }
        if (!element.isJsonObject()) {
            throw ruleError("extract 必须是对象");
        }
        Map<String, FieldExtractor> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                throw ruleError("字段提取器必须是对象: " + entry.getKey());
            }
            result.put(entry.getKey(), parseExtractor(entry.getValue().getAsJsonObject()));
        }
        return Collections.unmodifiableMap(result);
    }

    public static Map<String, FieldExtractor> parseFields(final JsonElement element) {
        // A non-object element is quietly treated as having no fields.
        if (element == null || element.isJsonNull() || !element.isJsonObject()) {
            return Collections.emptyMap();
        }
        Map<String, FieldExtractor> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            if (!entry.getValue().isJsonArray()) {
                throw ruleError("fields." + entry.getKey() + " 必须是数组");
            }
            FieldMatcher matcher = parseFieldMatchers(entry.getKey(), entry.getValue().getAsJsonArray());
            // The "amount" field is always made required, so any step with an amount matcher
            // satisfies the flow's amount check.
            result.put(entry.getKey(), FieldExtractor.create(
                    entry.getKey(),
                    "amount".equals(entry.getKey()),
                    matcher));
        }
        return Collections.unmodifiableMap(result);
    }

    public static Rule parseRule(
            final String ruleId,
            final JsonObject rule,
            final boolean requiredOcrPartition) {
        if (rule == null) {
            throw ruleError("规则不能为空");
        }
        try {
            // Only checks that the id parses as a UUID; the parsed value is discarded.
            UUID.fromString(ruleId);
        } catch (IllegalArgumentException e) {
            throw ruleError("rule_id 必须是 UUID: " + ruleId);
        }
        String name = requireString(rule, "name");
        String packageName = requireString(rule, "package_name");
        int priority = getInt(rule, "priority", 0);
        JsonElement defaultFields = rule.get("default_fields");
        // Tracked separately from parseDefaults because OCR flows must not rely on a default
        // amount.
        boolean hasDefaultAmount = defaultFields != null
                && defaultFields.isJsonObject()
                && defaultFields.getAsJsonObject().has("amount");
        Map<String, Object> defaultValues = parseDefaults(defaultFields);
        OutputConfig output = parseOutput(rule.get("output"));
        JsonElement flowArray = rule.get("flow_sequence");
        // A flow rule needs a non-empty flow_sequence; a missing, null or empty array makes this a
        // simple rule, and any other value reaches the type error below.
        if (flowArray != null && !flowArray.isJsonNull()
                && (!flowArray.isJsonArray() || flowArray.getAsJsonArray().size() != 0)) {
            if (!flowArray.isJsonArray()) {
                throw ruleError("flow_sequence 必须是数组");
            }
            JsonArray steps = flowArray.getAsJsonArray();
            if (steps.size() < 2) {
                throw ruleError("流程至少需要两个步骤");
            }
            List<FlowStep> flowSteps = new ArrayList<>();
            for (int i = 0; i < steps.size(); i++) {
                JsonElement stepElement = steps.get(i);
                if (!stepElement.isJsonObject()) {
                    throw ruleError("流程步骤必须是对象");
                }
                JsonObject step = stepElement.getAsJsonObject();
                String stepName = "step_" + (i + 1);
                // Each step needs its own activity and conditions, parsed the same way as a simple
                // rule's page.
                PageMatch pageMatch = parseActivityMatch(
                        requireString(step, "activity"),
                        requireArray(step, "conditions"));
                Map<String, FieldExtractor> fields = parseFields(step.get("fields"));
                SourceKind source = parseSourceKind(step);
                WaitSpec wait = parseWait(step.get("wait"));
                CaptureSpec capture = parseCapture(step.get("capture"), source);
                // The last step gets an empty next name; for three steps the names run
                // step_1→step_2→step_3→"".
                String nextName = i + 1 < steps.size() ? "step_" + (i + 2) : "";
                flowSteps.add(new FlowStep(
                        stepName,
                        pageMatch,
                        fields,
                        nextName,
                        i == steps.size() - 1,
                        source,
                        wait,
                        capture));
            }
            // Two neighbouring steps with the same source and identical page signature could never
            // be told apart, so such a flow is rejected.
            for (int i = 1; i < flowSteps.size(); i++) {
                FlowStep previous = flowSteps.get(i - 1);
                FlowStep current = flowSteps.get(i);
                if (previous.source == current.source
                        && previous.pageMatch.signature().equals(current.pageMatch.signature())) {
                    throw ruleError("相邻流程步骤的页面与条件完全相同，客户端无法安全推进");
                }
            }
            int firstOcrStep = -1;
            int ocrStepCount = 0;
            for (int i = 0; i < flowSteps.size(); i++) {
                if (flowSteps.get(i).source == SourceKind.OCR) {
                    if (firstOcrStep < 0) {
                        firstOcrStep = i;
                    }
                    ocrStepCount++;
                }
            }
            boolean hasOcrStep = ocrStepCount > 0;
            // OCR-containing flows must live in the OCR section and the OCR section may hold only
            // such flows; a mismatch either way throws.
            if (requiredOcrPartition != hasOcrStep) {
                throw ruleError(requiredOcrPartition
                        ? "ocr_flow_rules 只允许包含 source=o 的流程"
                        : "包含 source=o 的流程必须发布到 ocr_flow_rules");
            }
            if (hasOcrStep) {
                // Exactly one OCR step is allowed and it must be the last, e.g. sources a, a, o
                // pass while a, o, a or a, o, o fail.
                if (ocrStepCount != 1 || firstOcrStep != flowSteps.size() - 1) {
                    throw ruleError("混合 OCR 流程只允许最后一步使用 source=o");
                }
                // The step just before the OCR step must declare a wait, since
                // WaitSpec.isConfigured is what decides when capture may start.
                if (firstOcrStep == 0 || !flowSteps.get(firstOcrStep - 1).wait.isConfigured()) {
                    throw ruleError("进入 OCR 步骤前必须配置 wait");
                }
            }
            // A FIELDS flow must get an amount somewhere: from a default amount or from any step's
            // required amount extractor.
            if (output.type == OutputType.FIELDS) {
                boolean hasRequiredAmount = defaultValues.containsKey("amount");
                for (FlowStep step : flowSteps) {
                    FieldExtractor amount = step.fields.get("amount");
                    if (amount != null && amount.isRequired()) {
                        hasRequiredAmount = true;
                        break;
                    }
                }
                if (!hasRequiredAmount) {
                    throw ruleError("流程必须包含 required 金额提取器");
                }
            } else {
                if (ocrStepCount != 1 || firstOcrStep != flowSteps.size() - 1) {
                    throw ruleError("OCR Flow 只允许最后一步使用 source=o");
                }
                if (flowSteps.get(flowSteps.size() - 1).source != SourceKind.OCR) {
                    throw ruleError("OCR Flow 的最后一步必须使用 source=o");
                }
                // OCR flows must find their amount from candidates, so a default amount is
                // refused.
                if (hasDefaultAmount) {
                    throw ruleError("OCR Flow 不允许使用 default_fields.amount 绕过金额候选校验");
                }
            }
            return Rule.createFlow(ruleId, name, packageName, priority,
                    Collections.unmodifiableList(flowSteps), defaultValues, output,
                    90000L, 300000L);
        }
        // Reached only for simple rules, which can neither produce OCR output nor sit in the OCR
        // section.
        if (output.type == OutputType.OCR) {
            throw ruleError("ocr 输出只能用于混合流程规则");
        }
        if (requiredOcrPartition) {
            throw ruleError("ocr_flow_rules 只允许包含 source=o 的混合流程规则");
        }
        PageMatch pageMatch = parseActivityMatch(
                requireString(rule, "activity"),
                requireArray(rule, "conditions"));
        Map<String, FieldExtractor> fields = parseFields(rule.get("fields"));
        // A simple rule needs either a default amount or a required amount field; parseFields
        // makes any "amount" field required.
        requireAmountExtractor(fields, defaultValues, "单页规则");
        return Rule.createSimple(ruleId, name, packageName, priority,
                pageMatch, fields, defaultValues, output);
    }

    public static FieldMatcher parseFieldMatchers(
            final String fieldName,
            final JsonArray matchers) {
        if (matchers == null || matchers.size() == 0) {
            throw ruleError("fields." + fieldName + " 不能为空");
        }
        String operator = "";
        int position = 0;
        // An optional leading "&" or "|" string sets the combinator; any other leading string is
        // treated as the first matcher itself.
        if (matchers.get(0).isJsonPrimitive() && matchers.get(0).getAsJsonPrimitive().isString()) {
            operator = matchers.get(0).getAsString();
            if ("&".equals(operator) || "|".equals(operator)) {
                position = 1;
            } else {
                operator = "";
            }
        }
        if (position >= matchers.size()) {
            throw ruleError("fields." + fieldName + " 缺少匹配项");
        }
        // With an explicit operator at least two matchers must follow, e.g. ["|", "eq,A,1"] is
        // rejected.
        if (!operator.isEmpty() && matchers.size() - position < 2) {
            throw ruleError("fields." + fieldName + " 的 & 或 | 后至少需要两个匹配项");
        }
        List<ValueSpec> alternatives = new ArrayList<>();
        int moneyFallbackCount = 0;
        int moneyFallbackIndex = -1;
        boolean usesOffset = false;
        for (; position < matchers.size(); position++) {
            ValueSpec spec = parseMatcher(fieldName, matchers.get(position));
            alternatives.add(spec);
            usesOffset |= spec.usesOffset();
            if (spec.hasMoneyMode()) {
                moneyFallbackCount++;
                moneyFallbackIndex = alternatives.size() - 1;
            }
        }
        boolean isAnd = "&".equals(operator);
        boolean isOr = "|".equals(operator);
        // No operator with several matchers is flagged here for the offset check; at extraction
        // such a matcher behaves like "&", since isOr stays false.
        boolean implicitOr = operator.isEmpty() && alternatives.size() > 1;
        // Offset ranges and a-money specs are only allowed alone or behind an explicit "|".
        if (usesOffset && (isAnd || implicitOr)) {
            throw ruleError("fields." + fieldName + " 的偏移区间和 a-money 仅支持单项或 | 回退");
        }
        // At most one a-money spec, and only as the final fallback; e.g. ["|", "a-money,auto",
        // "eq,A,1"] is rejected.
        if (moneyFallbackCount > 1
                || moneyFallbackCount == 1 && moneyFallbackIndex != alternatives.size() - 1) {
            throw ruleError("a-money 最多一个且必须是最后的回退项");
        }
        return new FieldMatcher(isOr, Collections.unmodifiableList(alternatives));
    }

    public static ValueSpec parseMatcher(
            final String fieldName,
            final JsonElement matcher) {
        if (matcher == null || matcher.isJsonNull() || !matcher.isJsonPrimitive()) {
            throw ruleError("fields." + fieldName + " 匹配项必须是节点序号或字符串");
        }
        // A JSON number is a label index, checked by parseStrictInt against its string form.
        if (matcher.getAsJsonPrimitive().isNumber()) {
            return ValueSpec.ofIndex(parseStrictInt(matcher.getAsString(), "节点序号"));
        }
        if (!matcher.getAsJsonPrimitive().isString()) {
            throw ruleError("fields." + fieldName + " 匹配项必须是节点序号或字符串");
        }
        String value = matcher.getAsString();
        String[] parts = value.split(",", -1);
        // "a-money,mode" has exactly two comma parts, so "a-money,unique,1" is refused for
        // carrying an offset.
        if (parts.length > 0 && "a-money".equals(parts[0].trim())) {
            if (!"amount".equals(fieldName)) {
                throw ruleError("a-money 只能用于 amount 字段");
            }
            if (parts.length != 2) {
                throw ruleError("a-money 不允许设置偏移量");
            }
            String mode = parts[1].trim();
            if (!Set.of("unique", "signed-unique", "auto").contains(mode)) {
                throw ruleError("a-money 模式只能是 unique、signed-unique 或 auto");
            }
            return ValueSpec.ofMoneyMode(mode);
        }
        // The operator runs up to the first comma and the offset follows the last, so the matched
        // text may contain commas; e.g. "reg,(\d+),(\d+),0" gives operator "reg", text
        // "(\d+),(\d+)" and offset "0".
        int first = value.indexOf(',');
        int last = value.lastIndexOf(',');
        // A leading comma (empty operator) or only one comma (no offset part) is rejected.
        if (first <= 0 || last <= first) {
            throw ruleError("fields." + fieldName + " 匹配项格式无效");
        }
        String operator = value.substring(0, first).trim();
        String raw = value.substring(first + 1, last).trim();
        if (!Set.of("eq", "neq", "in", "sw", "ew", "reg", "regs", "a-regs").contains(operator)) {
            throw ruleError("fields." + fieldName + " 不支持匹配方式: " + operator);
        }
        if (raw.isEmpty()) {
            throw ruleError("fields." + fieldName + " 匹配内容不能为空");
        }
        OffsetSpec spec = parseOffset(fieldName, value.substring(last + 1));
        Pattern pattern = null;
        if (Set.of("reg", "regs", "a-regs").contains(operator)) {
            // Regex text goes through the same length, portability and syntax checks as page
            // regexes before being compiled.
            validateRegex(raw);
            pattern = Pattern.compile(raw);
        }
        // a-regs searches the joined text once and never reads offsets, so ranges are refused.
        if ("a-regs".equals(operator) && spec.isRange) {
            throw ruleError("a-regs 不支持偏移区间");
        }
        return ValueSpec.ofPattern(operator, raw, pattern, spec);
    }

    // Accepts a single integer offset, or a same-signed range like "1..3" for amount fields.
    public static OffsetSpec parseOffset(final String fieldName, final String rawOffset) {
        String offset = rawOffset == null ? "" : rawOffset.trim();
        try {
            // parseStrictInt reports failure with the same exception type ruleError builds, so
            // this catch turns a non-integer into an attempt to read a range instead.
            return OffsetSpec.single(parseStrictInt(offset, "偏移量"));
        } catch (IllegalArgumentException ignored) {
        }
        var matcher = OFFSET_RANGE_PATTERN.matcher(offset);
        if (!matcher.matches()) {
            throw ruleError("fields." + fieldName + " 偏移量必须是整数或同号区间");
        }
        // Ranges are limited to the amount field; other fields only take single offsets.
        if (!"amount".equals(fieldName)) {
            throw ruleError("偏移区间只能用于 amount 字段");
        }
        int start = parseStrictInt(matcher.group(1), "偏移区间端点");
        int end = parseStrictInt(matcher.group(2), "偏移区间端点");
        // Both endpoints must be non-zero and share a sign, so "-3..-1" and "1..3" pass while
        // "-1..1" and "0..2" fail.
        if (start == 0 || end == 0) {
            throw ruleError("偏移区间端点不能为 0");
        }
        if ((start < 0) != (end < 0)) {
            throw ruleError("偏移区间不能跨越 0");
        }
        if (start > end) {
            throw ruleError("偏移区间不能倒序");
        }
        // The span is computed in long; e.g. 1..21 covers 21 positions and exceeds
        // MAX_OFFSET_SPAN.
        if ((long) end - start + 1 > MAX_OFFSET_SPAN) {
            throw ruleError("偏移区间最多包含 " + MAX_OFFSET_SPAN + " 个位置");
        }
        return OffsetSpec.range(start, end);
    }

    public static SourceKind parseSourceKind(final JsonObject step) {
        // A missing source means accessibility; only the exact strings "a" and "o" are accepted.
        String source = getString(step, "source", "a");
        if ("a".equals(source)) {
            return SourceKind.ACCESSIBILITY;
        }
        if ("o".equals(source)) {
            return SourceKind.OCR;
        }
        throw ruleError("source 只能是 a 或 o");
    }

    public static WaitSpec parseWait(final JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return WaitSpec.none();
        }
        if (!element.isJsonObject()) {
            throw ruleError("wait 必须是对象");
        }
        JsonObject wait = element.getAsJsonObject();
        // Unknown keys are rejected outright, so a misspelt key can't be silently ignored.
        for (String key : wait.keySet()) {
            if (!Set.of("event", "timeout_ms", "min_delay_ms", "source_required", "event_classes").contains(key)) {
                throw ruleError("wait 不支持字段: " + key);
            }
        }
        String event = requireString(wait, "event");
        if (!Set.of("view_clicked", "window_changed", "timeout").contains(event)) {
            throw ruleError("wait.event 不支持: " + event);
        }
        // timeout_ms defaults to 15000; getWaitLong rejects non-integral numbers instead of
        // truncating them.
        long timeout = getWaitLong(wait, "timeout_ms", 15000L);
        if (timeout < 100L || timeout > 300000L) {
            throw ruleError("wait.timeout_ms 必须在 100 到 300000 之间");
        }
        long minDelay = getWaitLong(wait, "min_delay_ms", 0L);
        if (minDelay < 0L || minDelay > 5000L) {
            throw ruleError("wait.min_delay_ms 必须在 0 到 5000 之间");
        }
        // source_required must be an actual boolean; getBoolean alone would have fallen back to
        // false on a string.
        if (wait.has("source_required")
                && (!wait.get("source_required").isJsonPrimitive()
                || !wait.getAsJsonPrimitive("source_required").isBoolean())) {
            throw ruleError("wait.source_required 必须是布尔值");
        }
        boolean sourceRequired = getBoolean(wait, "source_required", false);
        List<String> eventClasses = new ArrayList<>();
        if (wait.has("event_classes")) {
            JsonElement classesElement = wait.get("event_classes");
            if (!classesElement.isJsonArray()) {
                throw ruleError("wait.event_classes 必须是数组");
            }
            JsonArray classes = classesElement.getAsJsonArray();
            if (classes.size() == 0 || classes.size() > 8) {
                throw ruleError("wait.event_classes 必须包含 1 到 8 项");
            }
            Set<String> seen = new LinkedHashSet<>();
            for (JsonElement classElement : classes) {
                if (!classElement.isJsonPrimitive()
                        || !classElement.getAsJsonPrimitive().isString()) {
                    throw ruleError("wait.event_classes 只能包含字符串");
                }
                // Class names are trimmed before the length and duplicate checks, so " A" and "A"
                // count as duplicates.
                String className = classElement.getAsString().trim();
                if (className.isEmpty() || className.length() > 200) {
                    throw ruleError("wait.event_classes 项不能为空且最多 200 字符");
                }
                if (!seen.add(className)) {
                    throw ruleError("wait.event_classes 不能重复");
                }
            }
            eventClasses.addAll(seen);
        }
        // min_delay_ms, source_required and event_classes only make sense for clicks and are
        // rejected with any other event.
        if ((wait.has("min_delay_ms")
                || wait.has("source_required")
                || wait.has("event_classes")) && !"view_clicked".equals(event)) {
            throw ruleError("点击保护字段只能用于 wait.event=view_clicked");
        }
        return new WaitSpec(event, timeout, minDelay, sourceRequired,
                Collections.unmodifiableList(eventClasses));
    }

    public static CaptureSpec parseCapture(
            final JsonElement element,
            final SourceKind source) {
        if (element == null || element.isJsonNull()) {
            // An OCR step without a capture block gets one attempt with the list List.of(400L)
            // builds; accessibility steps get CaptureSpec.none().
            if (source == SourceKind.OCR) {
                return new CaptureSpec(List.of(400L), 1);
            }
            return CaptureSpec.none();
        }
        // A capture block on an accessibility step, or one that isn't an object, is rejected.
        if (source != SourceKind.OCR || !element.isJsonObject()) {
            throw ruleError("capture 只能配置在 source=o 的步骤上");
        }
        JsonObject capture = element.getAsJsonObject();
        JsonArray delays = requireArray(capture, "delays_ms");
        if (delays.size() < 1 || delays.size() > 2) {
            throw ruleError("capture.delays_ms 必须包含 1 到 2 项");
        }
        List<Long> delayValues = new ArrayList<>();
        for (JsonElement delay : delays) {
            if (!delay.isJsonPrimitive() || !delay.getAsJsonPrimitive().isNumber()) {
                throw ruleError("capture.delays_ms 必须是数字");
            }
            long value = delay.getAsLong();
            if (value < 0L || value > 5000L) {
                throw ruleError("capture 延迟必须在 0 到 5000 毫秒之间");
            }
            delayValues.add(value);
        }
        // max_attempts defaults to the number of delays, e.g. [200, 800] gives 2; an explicit 2
        // with a single delay is rejected.
        int maxAttempts = getInt(capture, "max_attempts", delayValues.size());
        if (maxAttempts < 1 || maxAttempts > 2 || maxAttempts > delayValues.size()) {
            throw ruleError("capture.max_attempts 必须在 1 到 delays_ms 数量之间，且最多为 2");
        }
        return new CaptureSpec(Collections.unmodifiableList(delayValues), maxAttempts);
    }

    public static Map<String, Object> parseDefaults(final JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return Collections.emptyMap();
        }
        if (!element.isJsonObject()) {
            throw ruleError("defaults 必须是对象");
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            JsonElement value = entry.getValue();
            // JSON nulls are skipped, so a null default is treated as absent.
            if (value.isJsonNull()) {
                continue;
            }
            if (!value.isJsonPrimitive()) {
                throw ruleError("defaults 仅支持字符串、数字和布尔值");
            }
            if (value.getAsJsonPrimitive().isBoolean()) {
                values.put(entry.getKey(), value.getAsBoolean());
            } else if (value.getAsJsonPrimitive().isNumber()) {
                values.put(entry.getKey(), value.getAsNumber());
            } else {
                values.put(entry.getKey(), value.getAsString());
            }
        }
        Object direction = values.get("direction");
        if (direction != null && !(direction instanceof String)) {
            throw ruleError("defaults.direction 必须是字符串");
        }
        Integer incomeFromDirection = null;
        // direction is matched ignoring case and maps income/expense/transfer to 1/2/3; any other
        // text is an error even when income is also given.
        if (direction instanceof String revenueDirection) {
            incomeFromDirection = switch (revenueDirection.toLowerCase(Locale.ROOT)) {
                case "income" -> 1;
                case "expense" -> 2;
                case "transfer" -> 3;
                default -> throw ruleError("未知 direction: " + direction);
            };
        }
        // An explicit income wins over the one derived from direction; e.g. {"direction":
        // "expense"} alone sets income to 2.
        if (!values.containsKey("income") && incomeFromDirection != null) {
            values.put("income", incomeFromDirection);
        }
        Object income = values.get("income");
        // Whether given or derived, income must be a whole number from 1 to 3.
        if (income != null && !isValidIncomeType(income)) {
            throw ruleError("defaults.income 只能是整数 1、2 或 3");
        }
        for (String key : Set.of("account", "to_account", "remark", "discount")) {
            Object stringValue = values.get(key);
            if (stringValue != null && !(stringValue instanceof String)) {
                throw ruleError("defaults." + key + " 必须是字符串");
            }
        }
        // Only checked when the key exists; null amounts were already dropped above.
        if (values.containsKey("amount") && !isValidAmount(values.get("amount"))) {
            throw ruleError("defaults.amount 必须是最多两位小数的有效金额");
        }
        return Collections.unmodifiableMap(values);
    }

    /**
     * A missing key and a value of another type give the same error.
     */
    public static JsonArray requireArray(final JsonObject object, final String name) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonArray()) {
            throw ruleError("缺少数组字段: " + name);
        }
        return value.getAsJsonArray();
    }

    public static int requireInt(final JsonObject object, final String name) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isNumber()) {
            throw ruleError("缺少数字字段: " + name);
        }
        return value.getAsInt();
    }

    public static JsonObject requireObject(final JsonObject object, final String name) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonObject()) {
            throw ruleError("缺少对象字段: " + name);
        }
        return value.getAsJsonObject();
    }

    /**
     * Falls back silently when the value is missing or not a boolean, so a wrong type is never
     * reported.
     */
    public static boolean getBoolean(
            final JsonObject object,
            final String name,
            final boolean fallback) {
        JsonElement value = object.get(name);
        if (value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isBoolean()) {
            return value.getAsBoolean();
        }
        return fallback;
    }

    /**
     * Falls back silently when the value is missing or not numeric.
     */
    public static int getInt(final JsonObject object, final String name, final int fallback) {
        JsonElement value = object.get(name);
        if (value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isNumber()) {
            return value.getAsInt();
        }
        return fallback;
    }

    public static long getLong(final JsonObject object, final String name, final long fallback) {
        JsonElement value = object.get(name);
        if (value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isNumber()) {
            return value.getAsLong();
        }
        return fallback;
    }

    /**
     * Unlike getLong, a present non-numeric or fractional value throws; e.g. 1500.0 passes as 1500
     * since longValueExact only fails on a non-zero fraction, while 1500.5 is rejected.
     */
    public static long getWaitLong(
            final JsonObject object,
            final String name,
            final long fallback) {
        JsonElement value = object.get(name);
        if (value == null) {
            return fallback;
        }
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw ruleError("wait." + name + " 必须是整数");
        }
        try {
            return value.getAsBigDecimal().longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw ruleError("wait." + name + " 必须是整数");
        }
    }

    public static int parseStrictInt(final String value, final String description) {
        String raw = value == null ? "" : value;
        // Format is checked before parsing, so "+1" or "1.0" fail at the pattern, while "05"
        // passes and parses as 5.
        if (!INTEGER_PATTERN.matcher(raw).matches()) {
            throw ruleError(description + "必须是规范整数");
        }
        try {
            // BigInteger lets values past the 32-bit range, e.g. "2147483648", give a clear range
            // error instead of a parse failure.
            BigInteger parsed = new BigInteger(raw);
            if (parsed.compareTo(BigInteger.valueOf(Integer.MIN_VALUE)) < 0
                    || parsed.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0) {
                throw ruleError(description + "超出 32 位整数范围");
            }
            return parsed.intValue();
        } catch (NumberFormatException e) {
            throw ruleError(description + "必须是整数");
        }
    }

    public static String getString(
            final JsonObject object,
            final String name,
            final String fallback) {
        JsonElement value = object.get(name);
        if (value != null && !value.isJsonNull()
                && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isString()) {
            // Strings are trimmed, so stored names, operators and values never keep outer spaces.
            return value.getAsString().trim();
        }
        return fallback;
    }

    public static String requireString(final JsonObject object, final String name) {
        // Missing, non-string and blank-after-trim values are all treated as missing.
        String value = getString(object, name, "");
        if (value.isEmpty()) {
            throw ruleError("缺少字符串字段: " + name);
        }
        return value;
    }

    public static void requireAmountExtractor(
            final Map<String, FieldExtractor> fields,
            final Map<String, Object> defaults,
            final String ruleType) {
        FieldExtractor amount = fields.get("amount");
        // A default amount makes the extractor optional; without it the "amount" field must exist
        // and be required.
        if (!defaults.containsKey("amount") && (amount == null || !amount.isRequired())) {
            throw ruleError(ruleType + "必须包含 required 金额提取器");
        }
    }

    public static boolean isValidIncomeType(final Object value) {
        if (!(value instanceof Number)) {
            return false;
        }
        try {
            // The text form is read as a BigDecimal so integral values pass and fractional ones
            // fail intValueExact.
            int type = new BigDecimal(value.toString()).intValueExact();
            return type >= 1 && type <= 3;
        } catch (ArithmeticException | NumberFormatException e) {
            return false;
        }
    }

    public static boolean isValidAmount(final Object value) {
        if (value instanceof Number) {
            try {
                // Trailing zeros are removed before checking scale, so 12.50 (scale 1) and 100
                // (scale -2) pass, while 1.005 (scale 3) fails.
                return new BigDecimal(value.toString()).stripTrailingZeros().scale() <= 2;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // A string amount only has to be accepted by AmountParser.parseFirst; no decimal-place
        // check is applied to it.
        return value instanceof String
                && AmountParser.parseFirst((String) value) != null;
    }

    public static void validateConditions(final JsonArray conditions, final int depth) {
        // Every group must be non-empty and at most 12 levels deep, counting from depth 0 at the
        // top.
        if (conditions.size() == 0 || depth > 12) {
            throw ruleError("conditions 不能为空且嵌套不能超过 12 层");
        }
        int start = 0;
        // A one-item group needs no operator; a longer group must start with "&" or "|" followed
        // by at least two items.
        if (conditions.size() > 1) {
            String operator = conditions.get(0).isJsonPrimitive()
                    ? conditions.get(0).getAsString()
                    : "";
            if (!"&".equals(operator) && !"|".equals(operator)) {
                throw ruleError("多个 conditions 的首项必须是 & 或 |");
            }
            if (conditions.size() < 3) {
                throw ruleError("& 或 | 后至少需要两个条件");
            }
            start = 1;
        }
        for (int i = start; i < conditions.size(); i++) {
            JsonElement element = conditions.get(i);
            if (element.isJsonArray()) {
                validateConditions(element.getAsJsonArray(), depth + 1);
                continue;
            }
            if (!element.isJsonPrimitive()
                    || !element.getAsJsonPrimitive().isString()) {
                throw ruleError("condition 必须是字符串或条件组");
            }
            String condition = element.getAsString();
            // A literal "true" in any letter case is a valid condition with no further checks.
            if ("true".equalsIgnoreCase(condition)) {
                continue;
            }
            // The split is limited to three parts so the value may contain commas; e.g. "0,eq,a,b"
            // gives index "0", operator "eq" and value "a,b".
            String[] parts = condition.split(",", 3);
            if (parts.length != 3) {
                throw ruleError("condition 格式无效: " + condition);
            }
            try {
                // The index only has to parse as an int; its sign and range are not checked here.
                Integer.parseInt(parts[0].trim());
            } catch (NumberFormatException e) {
                throw ruleError("condition 节点序号无效: " + condition);
            }
            String match = parts[1].trim();
            if (!CONDITION_OPERATORS.contains(match)) {
                throw ruleError("condition 不支持匹配方式: " + match);
            }
            if (Set.of("reg", "regs", "a-regs").contains(match)) {
                validateRegex(parts[2].trim());
            }
        }
    }

    /**
     * Runs the same three checks as parseTextMatcher: length, portability, then compilation.
     */
    public static void validateRegex(final String pattern) {
        if (pattern.length() > MAX_REGEX_LENGTH) {
            throw ruleError("正则表达式过长");
        }
        String unsupported = findUnsupportedRegex(pattern);
        if (unsupported != null) {
            throw ruleError("正则表达式不可跨端使用: " + unsupported);
        }
        try {
            Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            throw ruleError("正则表达式无效: " + e.getDescription());
        }
    }

    // Returns the reason a pattern uses syntax that is not portable across clients, or null.
    public static String findUnsupportedRegex(final String pattern) {
        boolean inCharacterClass = false;
        for (int i = 0; i < pattern.length(); i++) {
            char current = pattern.charAt(i);
            // An escape consumes the next char, so "\\(" or "\\]" never trips the group,
            // quantifier or class checks. A trailing lone backslash returns null here and is left
            // to Pattern.compile to reject.
            if (current == '\\') {
                i++;
                if (i >= pattern.length()) {
                    return null;
                }
                char escaped = pattern.charAt(i);
                // Numbered back references like "\1" and the "\g" and "\k" escapes are refused.
                if (escaped >= '1' && escaped <= '9' || escaped == 'g' || escaped == 'k') {
                    return "不允许反向引用";
                }
                if (escaped == 'p' || escaped == 'P') {
                    return "不允许 Unicode property 转义（\\p/\\P）";
                }
                if (escaped == 'Q' || escaped == 'E') {
                    return "不允许 Java 引号转义（\\Q/\\E）";
                }
                continue;
            }
            // Class tracking doesn't nest: inside a class a second "[" is ignored and the first
            // unescaped "]" ends it.
            if (current == '[' && !inCharacterClass) {
                inCharacterClass = true;
                continue;
            }
            if (current == ']' && inCharacterClass) {
                inCharacterClass = false;
                continue;
            }
            // Inside a class only escapes are still checked, so "[\p{L}]" is refused while "[*+]"
            // is allowed.
            if (inCharacterClass) {
                continue;
            }
            // Any "(?" other than "(?:" is refused, which covers lookarounds, named groups and
            // inline flags.
            if (current == '(' && i + 1 < pattern.length() && pattern.charAt(i + 1) == '?') {
                if (i + 2 >= pattern.length() || pattern.charAt(i + 2) != ':') {
                    return "不支持 (?...) 正则扩展；只允许 (?:...) 非捕获分组";
                }
            }
            // A "+" right after "*", "+" or "?" makes the quantifier possessive, e.g. "a*+".
            if ((current == '*' || current == '+' || current == '?')
                    && i + 1 < pattern.length() && pattern.charAt(i + 1) == '+') {
                return "不允许 possessive 量词（如 *+、++、?+、{m,n}+）";
            }
            if (current == '{') {
                // A brace counts only if its body reads as a count, so "{2,5}+" is refused while
                // "{x}+" is left alone.
                int close = pattern.indexOf('}', i + 1);
                if (close >= 0 && isCountRange(pattern, i + 1, close)
                        && close + 1 < pattern.length()
                        && pattern.charAt(close + 1) == '+') {
                    return "不允许 possessive 量词（如 *+、++、?+、{m,n}+）";
                }
            }
        }
        return null;
    }

    // Checks whether the text between braces is a {n} or {n,m} quantifier body.
    public static boolean isCountRange(final String pattern, final int start, final int end) {
        // Accepts a body of digits, optionally followed by a comma and more digits. For example
        // "3", "2,5" and "2," pass, while ",5", "" and "a" fail.
        if (start >= end) {
            return false;
        }
        int cursor = start;
        while (cursor < end && pattern.charAt(cursor) >= '0' && pattern.charAt(cursor) <= '9') {
            cursor++;
        }
        if (cursor == start) {
            return false;
        }
        if (cursor == end) {
            return true;
        }
        if (pattern.charAt(cursor) != ',') {
            return false;
        }
        cursor++;
        while (cursor < end && pattern.charAt(cursor) >= '0' && pattern.charAt(cursor) <= '9') {
            cursor++;
        }
        return cursor == end;
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw ruleError(...)". Each
     * message gets the same fixed prefix, and the type is IllegalArgumentException, which
     * parseOffset's catch depends on.
     */
    public static IllegalArgumentException ruleError(final String message) {
        return new IllegalArgumentException("V3 规则无效: " + message);
    }

    public static long checkRange(
            final long value,
            final String name,
            final long min,
            final long max) {
        // Both bounds are inclusive, and the value is returned unchanged when within them.
        if (value < min || value > max) {
            throw ruleError(name + " 超出允许范围");
        }
        return value;
    }
}
