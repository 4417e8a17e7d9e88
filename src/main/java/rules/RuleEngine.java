/*
 * Matches screen snapshots against a RuleSet and drives multi-step flows, returning Result objects
 * that tell the caller what to do next (run OCR, ask for confirmation, report captured fields)
 * without doing it. Most entry points that evaluate or change state take the engine's monitor and
 * admit a strictly increasing sequence number first. evaluateInternal then prunes expired flows,
 * resolves due waits, drops consecutive duplicates, re-arms matching waits and collects candidates
 * from running flows or, failing that, from the package's rules. The highest-priority candidate is
 * applied, and a tie at the top yields a conflict. Changes to flows or their waits are followed by
 * rebuildWatches, which republishes the volatile indexes read by the lock-free queries.
 */
package rules;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * 规则匹配与流程状态机。不持有 Android 对象，不执行动作，不写数据库。
 */
public final class RuleEngine {
	/**
	 * Used both as the dedup window for completions (a repeat less than 10000 ms later is dropped)
	 * and as the age beyond which pruneExpired forgets a key.
	 */
	public static final long DEDUP_WINDOW_MS = 10_000L;

	/**
	 * Carries everything the caller needs to act on one evaluation; the constructor fixes identity
	 * and payload, and the factories then set kind and the mutable flow, confirmation and retry
	 * details.
	 */
	public static final class Result {
		public enum Kind { NO_MATCH, FLOW_PROGRESS, REQUEST_OCR, REQUEST_CONFIRMATION, COMPLETE_FIELDS, COMPLETE_OCR, CONFLICT, DEDUPLICATED }
		/**
		 * Failures keep this default, so a failed result reports NO_MATCH whatever its message.
		 */
		public Kind kind = Kind.NO_MATCH;
		public final boolean ocr;
		public final boolean conflict;
		public final boolean deduplicated;
		public final String packageName;
		public final String activityName;
		public final String nodeId;
		public long dueAt;
		public String waitType = "";
		public long waitGeneration;
		public final String text;
		public final List<String> conflictRules;
		public final Map<String, String> fields;
		public final Map<String, Object> fieldValues;
		public boolean needsConfirm;
		public int confirmTimeout;
		public boolean forceConfirm;
		public long flowGeneration;
		/**
		 * Stays empty unless requestOcr fills it from the capture spec.
		 */
		public List<Long> retryDelays = Collections.emptyList();
		public String requestKey = "";
		public int ocrRetries;
		public boolean consumed;
		/**
		 * -1 means there is no flow step to re-check; evaluate only fetches a fresh snapshot when
		 * this is at least 0 or the result failed.
		 */
		public int stepIndex = -1;
		public String fallbackReason = "";
		public String message = "";
		public final boolean success;
		/**
		 * The list and maps are copied into unmodifiable wrappers, so changes to the caller's
		 * collections afterwards do not show in the result.
		 */
		public Result(boolean success, boolean ocr, boolean conflict, boolean deduplicated,
		               String packageName, String activityName, String nodeId, String text, List<String> conflictRules,
		               Map<String, String> fields, Map<String, Object> fieldValues) {
			this.success = success; this.ocr = ocr; this.conflict = conflict; this.deduplicated = deduplicated;
			this.packageName = packageName; this.activityName = activityName; this.nodeId = nodeId; this.text = text;
			this.conflictRules = Collections.unmodifiableList(new ArrayList<String>(conflictRules));
			this.fields = Collections.unmodifiableMap(new LinkedHashMap<String, String>(fields));
			this.fieldValues = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(fieldValues));
		}
		public boolean isSuccess() { return success; }
		public boolean isConsumed() { return consumed; }
		public boolean isOcr() { return ocr; }
		public boolean isConflict() { return conflict; }
		public boolean isDeduplicated() { return deduplicated; }
		public Kind getKind() { return kind; }
		public String getPackageName() { return packageName; }
		public String getActivityName() { return activityName; }
		public String getNodeId() { return nodeId; }
		public long getDueAt() { return dueAt; }
		public String getWaitType() { return waitType; }
		public long getWaitGeneration() { return waitGeneration; }
		public boolean hasWaitType() { return !waitType.isEmpty(); }
		public String getText() { return text; }
		public List<String> getConflictRules() { return conflictRules; }
		public Map<String, String> getFields() { return fields; }
		public Map<String, Object> getFieldValues() { return fieldValues; }
		public boolean isNeedsConfirm() { return needsConfirm; }
		public int getConfirmTimeout() { return confirmTimeout; }
		public boolean isForceConfirm() { return forceConfirm; }
		public long getFlowGeneration() { return flowGeneration; }
		public List<Long> getRetryDelays() { return retryDelays; }
		public String getRequestKey() { return requestKey; }
		public int getOcrRetries() { return ocrRetries; }
		public String getMessage() { return message; }
		public String getFallbackReason() { return fallbackReason; }
		public boolean hasStepIndex() { return stepIndex >= 0; }
		public static long flowGenerationOf(Result result) { return result.flowGeneration; }
		public static boolean consumedOf(Result result) { return result.consumed; }
		public static String messageOf(Result result) { return result.message; }
		public static String packageOf(Result result) { return result.packageName; }
		public static int stepIndexOf(Result result) { return result.stepIndex; }
		public static void setFallbackReason(Result result, String reason) { result.fallbackReason = reason; }
		public static void setConsumed(Result result, boolean consumed) { result.consumed = consumed; }
		public static void setStepIndex(Result result, int stepIndex) { result.stepIndex = stepIndex; }
		/**
		 * Builds a failed result with empty identity; the message is the machine-readable reason,
		 * such as "stale_sequence" or "flow_missing".
		 */
		public static Result failure(String message) { Result r = new Result(false, false, false, false, "", "", "", "", Collections.<String>emptyList(), Collections.<String, String>emptyMap(), Collections.<String, Object>emptyMap()); r.message = message; return r; }
		public static Result flowProgress(String packageName, String packageLabel, String text) { Result result = new Result(true, false, false, false, packageName, packageLabel, "", text, Collections.<String>emptyList(), Collections.<String, String>emptyMap(), Collections.<String, Object>emptyMap()); result.kind = Kind.FLOW_PROGRESS; return result; }
		public static Result flowProgressWith(String packageName, String packageLabel, String nodeId, Map<String, String> fields) { Result result = new Result(true, false, false, false, packageName, packageLabel, nodeId, "", Collections.<String>emptyList(), fields, Collections.<String, Object>emptyMap()); result.kind = Kind.FLOW_PROGRESS; return result; }
		/**
		 * Flow factories put the rule id into the packageName slot and the rule name into the
		 * activity slot, while the real package goes to requestKey; evaluate relies on this when
		 * it looks a flow up by packageOf.
		 */
		public static Result completeFromFlow(RuleSet.Rule rule, String terminalNode, FlowState flow) {
			Result result = flowProgressWith(rule.ruleId, rule.name, terminalNode, flow.captured);
			result.requestKey = rule.packageName; result.flowGeneration = flow.generation; return result;
		}
		/**
		 * Field values come from the rule's defaults; confirmTimeout and forceConfirm are copied
		 * from the rule's output settings.
		 */
		public static Result requestConfirmation(RuleSet.Rule rule, Map<String, String> fields, long generation) {
			Result result = new Result(true, false, false, false, rule.ruleId, rule.name, "", "",
					Collections.<String>emptyList(), fields, rule.defaults);
			result.kind = Kind.REQUEST_CONFIRMATION; result.requestKey = rule.packageName;
			result.needsConfirm = true; result.confirmTimeout = rule.output.snoozeMinutes;
			result.forceConfirm = rule.output.reuseCapture; result.flowGeneration = generation;
			return result;
		}
		/**
		 * nodeId names the step just completed, while delays and attempt count come from the
		 * capture spec of the OCR step that follows.
		 */
		public static Result requestOcr(RuleSet.Rule rule, String nodeId, Map<String, String> fields,
				RuleSet.CaptureSpec capture, long generation) {
			Result result = new Result(true, false, false, false, rule.ruleId, rule.name, nodeId,
					"", Collections.<String>emptyList(), fields, rule.defaults);
			result.kind = Kind.REQUEST_OCR; result.requestKey = rule.packageName;
			result.retryDelays = Collections.unmodifiableList(new ArrayList<Long>(capture.delaysMs));
			result.ocrRetries = capture.maxAttempts; result.needsConfirm = rule.output.requiresConfirmation;
			result.confirmTimeout = rule.output.snoozeMinutes; result.forceConfirm = rule.output.reuseCapture;
			result.flowGeneration = generation; return result;
		}
		/**
		 * Exposes the wait's event type, due time and wait generation; a later resumeWait must
		 * pass that same waitGeneration or it fails.
		 */
		public static Result waitingResult(RuleSet.Rule rule, String nodeId, FlowState flow) {
			Result result = flowProgressWith(rule.ruleId, rule.name, nodeId, flow.captured);
			result.requestKey = rule.packageName; result.flowGeneration = flow.generation;
			result.waitType = flow.waitState.event; result.dueAt = flow.dueAt; result.waitGeneration = flow.waitGeneration; return result;
		}
		/**
		 * Unlike the other factories this sets the ocr flag, which isOcr reports.
		 */
		public static Result completeOcr(RuleSet.Rule rule, Map<String, String> fields, long generation) {
			Result result = new Result(true, true, false, false, rule.ruleId, rule.name, "", "",
					Collections.<String>emptyList(), fields, rule.defaults);
			result.kind = Kind.COMPLETE_OCR; result.requestKey = rule.packageName; result.forceConfirm = rule.output.reuseCapture;
			result.flowGeneration = generation; return result;
		}
		/**
		 * The only factory whose field values are passed in directly rather than taken from a
		 * rule.
		 */
		public static Result completeFields(String packageName, String packageLabel, Map<String, String> fields, Map<String, Object> values) {
			Result result = new Result(true, false, false, false, packageName, packageLabel, "", "",
					Collections.<String>emptyList(), fields, values); result.kind = Kind.COMPLETE_FIELDS; return result;
		}
		/**
		 * success is true even though nothing was applied; the tied rule ids travel in
		 * conflictRules.
		 */
		public static Result conflict(List<String> ruleIds) { Result result = new Result(true, false, true, false, "", "", "", "规则优先级冲突", ruleIds, Collections.<String, String>emptyMap(), Collections.<String, Object>emptyMap()); result.kind = Kind.CONFLICT; return result; }
		/**
		 * Marked successful so applyCandidate still removes the finished flow when its completion
		 * is suppressed as a duplicate.
		 */
		public static Result deduplicated(String packageName, String packageLabel) { Result r = new Result(true, false, false, true, packageName, packageLabel, "", "", Collections.<String>emptyList(), Collections.<String, String>emptyMap(), Collections.<String, Object>emptyMap()); r.kind = Kind.DEDUPLICATED; return r; }
	}

	/**
	 * Progress of one running flow, stored in flows under its rule id; stepIndex points at the
	 * step still to be matched.
	 */
	public static final class FlowState {
		public final RuleSet.Rule rule; public final String flowId; public final Map<String, String> captured = new LinkedHashMap<String, String>();
		/**
		 * generation is fixed at creation and identifies this run for confirm and cancel calls,
		 * while waitGeneration changes each time a wait is armed or re-armed; dueAt and
		 * waitStarted are 0 when no wait is set.
		 */
		public final long generation; public final long startedAt; public long lastSeenAt; public int stepIndex; public long waitStarted; public RuleSet.WaitSpec waitState; public long dueAt; public long waitGeneration; public long lastEventTime; public boolean awaitingConfirm;
		/**
		 * lastEventTime starts at the triggering snapshot's timestamp so the same snapshot cannot
		 * immediately match the flow's next step.
		 */
		public FlowState(RuleSet.Rule rule, String flowId, long startedAt, long eventTime, long generation) { this.rule = rule; this.flowId = flowId; this.startedAt = startedAt; this.lastSeenAt = startedAt; this.lastEventTime = eventTime; this.stepIndex = 0; this.generation = generation; }
	}

	/**
	 * One possible match for an event: a flow step (with pending set when the flow already runs)
	 * or, for rules without steps, only rule and captured fields.
	 */
	public static final class Candidate {
		public final RuleSet.Rule rule; public final RuleSet.FlowStep step; public final Map<String, String> captured; public final FlowState pending;
		public Candidate(RuleSet.Rule rule, RuleSet.FlowStep step, Map<String, String> captured, FlowState pending) { this.rule = rule; this.step = step; this.captured = captured; this.pending = pending; }
		public static Candidate of(RuleSet.Rule rule, RuleSet.FlowStep step, Map<String, String> captured, FlowState pending) { return new Candidate(rule, step, captured, pending); }
		public static Candidate ofRule(RuleSet.Rule rule, Map<String, String> captured) { return new Candidate(rule, null, captured, null); }
	}

	/** Pairing of the snapshot that actually drove an evaluation with its result. */
	public static final class Evaluation {
		public final ScreenSnapshot snapshot; public final Result result;
		public Evaluation(ScreenSnapshot snapshot, Result result) { this.snapshot = snapshot; this.result = result; }
	}

	/** Whether two snapshots describe the same event; used to check that a fallback
	 *  snapshot belongs to the event that was just evaluated. */
	public static boolean sameSnapshot(ScreenSnapshot a, ScreenSnapshot b) {
		// b is validated but a is not, so callers must pass a snapshot that already passed
		// isValidSnapshot as a; a null or invalid b simply compares unequal.
		return isValidSnapshot(b)
				&& a.getPackageName().equals(b.getPackageName()) && a.getActivityName().equals(b.getActivityName())
				&& a.getWindowId() == b.getWindowId() && a.getTimestamp() == b.getTimestamp()
				&& a.getDuration() == b.getDuration() && a.getSource() == b.getSource()
				&& a.getRotation() == b.getRotation() && a.getTitle().equals(b.getTitle())
				&& a.isFullScreen() == b.isFullScreen() && a.getLocale().equals(b.getLocale())
				&& a.getInputMethod().equals(b.getInputMethod());
	}
	/**
	 * A snapshot counts as usable only with a non-empty package and activity name; every
	 * evaluation path rejects anything else as "invalid_snapshot".
	 */
	public static boolean isValidSnapshot(ScreenSnapshot snapshot) {
		return snapshot != null && !snapshot.getPackageName().isEmpty() && !snapshot.getActivityName().isEmpty();
	}

	/**
	 * Held in an AtomicReference so getRuleSet and isKnownTarget can read it without the monitor;
	 * evaluate compares references to detect a replacement between its two locked sections.
	 */
	public final AtomicReference<RuleSet> ruleSet = new AtomicReference<RuleSet>(RuleSet.empty());
	/**
	 * Keyed by rule id, so at most one flow per rule runs at a time; only touched while holding
	 * the monitor.
	 */
	public final Map<String, FlowState> flows = new HashMap<String, FlowState>();
	/**
	 * Maps dedup keys to the time they were recorded, in the same clock as the snapshots'
	 * getDuration values.
	 */
	public final Map<String, Long> recentKeys = new HashMap<String, Long>();
	/**
	 * Hash of the last evaluated snapshot; isDuplicateEvent compares against it to drop
	 * back-to-back repeats.
	 */
	public String lastEvent = "";
	/**
	 * Highest sequence admitted so far; snapshot timestamps and the sequence arguments of the
	 * control calls share this one counter.
	 */
	public long lastSequence;
	/**
	 * Incremented for each new flow, giving FlowState.generation.
	 */
	public long generation;
	/**
	 * Incremented each time a wait is armed or re-armed, giving waitGeneration.
	 */
	public long eventCounter;
	/** Wait event-type flags of in-flight flows, per package. */
	public volatile FlagIndex flagIndex = FlagIndex.empty();
	/** Rule-level (non-flow) wait flags per package, consulted as a lookup fallback. */
	public volatile FlagIndex fallbackFlags = FlagIndex.empty();
	/** Text matchers of flows whose current step reads accessibility events; rebuilt on state change. */
	public volatile List<AccessWatch> accessWatches = Collections.emptyList();
	/**
	 * Pairs a package with the activity matcher of a flow step that expects an accessibility
	 * event.
	 */
	public static final class AccessWatch {
		public final String packageName; public final RuleSet.TextMatch matcher;
		public AccessWatch(String packageName, RuleSet.TextMatch matcher) { this.packageName = packageName; this.matcher = matcher; }
	}

	public RuleSet getRuleSet() { return ruleSet.get(); }

	/** Cheap, lock-free check of whether a flow is waiting on this activity (its step's activity matcher). */
	public boolean isWatching(String packageName, String text) {
		// Reads the volatile list once per iteration; rebuildWatches replaces the whole
		// unmodifiable list, so a reader never sees a half-built one.
		if (packageName == null || text == null) return false;
		for (AccessWatch watch : accessWatches)
			if (watch.packageName.equals(packageName) && watch.matcher.matches(text)) return true;
		return false;
	}

	/** Whether the active rules or a running flow cover this package and activity. */
	public boolean isKnownTarget(String packageName, String activityName) {
		// The rule set is checked first without the lock; only if it misses are the running flows
		// scanned under the monitor.
		if (ruleSet.get().matchesRule(packageName, activityName)) return true;
		synchronized (this) {
			for (FlowState flow : flows.values()) {
				if (flow.rule.packageName.equals(packageName) && flow.rule.matchesActivity(activityName)) return true;
			}
		}
		return false;
	}
	/** Lock-free check of whether an in-flight flow of this package waits for any of the given event-type bits. */
	public boolean hasFlag(String flag, int apiVersion) { return flagIndex.has(flag, apiVersion); }
	/** Same lookup as {@link #hasFlag}. */
	public boolean hasFlagIndexed(String flag, int apiVersion) { return flagIndex.has(flag, apiVersion); }

	/**
	 * Strictly increasing: a sequence equal to the last one is rejected, e.g. with lastSequence 7,
	 * 7 returns false and 8 is admitted. Callers hold the monitor.
	 */
	public boolean acceptSequence(long sequence) {
		if (sequence <= lastSequence) return false;
		lastSequence = sequence;
		return true;
	}

	/**
	 * Swaps in a new rule set and discards all flows and indexes; fallbackFlags is recomputed from
	 * every wait spec of the new rules.
	 */
	public void reset(RuleSet rules) {
		synchronized (this) {
			if (rules == null) rules = RuleSet.empty();
			ruleSet.set(rules); flows.clear();
			flagIndex = FlagIndex.empty();
			accessWatches = Collections.emptyList();
			fallbackFlags = FlagIndex.fromRules(rules);
			// Resetting lastSequence to 0 lets any positive sequence through again, unlike
			// resetIfNewer, which keeps it.
			lastEvent = ""; lastSequence = 0L;
		}
	}

	/** Replaces the rules only when the sequence is newer than the last accepted one. */
	public void resetIfNewer(RuleSet rules, long sequence) {
		synchronized (this) {
			// An old reload is ignored entirely, leaving the current rules and flows untouched.
			if (!acceptSequence(sequence)) return;
			if (rules == null) rules = RuleSet.empty();
			ruleSet.set(rules); flows.clear();
			flagIndex = FlagIndex.empty();
			accessWatches = Collections.emptyList();
			fallbackFlags = FlagIndex.fromRules(rules);
			lastEvent = "";
		}
	}

	public void resetAt(long sequence) {
		// Keeps the rules and fallbackFlags; rebuildWatches empties the flow-based indexes because
		// no flows remain.
		synchronized (this) { if (!acceptSequence(sequence)) return; flows.clear(); lastEvent = ""; rebuildWatches(); }
	}

	/**
	 * An empty flow id makes evaluateInternal consider every flow and rule of the snapshot's
	 * package.
	 */
	public Result evaluateLatest(ScreenSnapshot snapshot) {
		synchronized (this) { return evaluateChecked(snapshot, "", 0L); }
	}

	/**
	 * Only the flow stored under flowId is evaluated, and it fails unless its generation still
	 * equals expectedGeneration and it is not awaiting confirmation.
	 */
	public Result evaluateFlow(ScreenSnapshot snapshot, String flowId, long expectedGeneration) {
		synchronized (this) { return evaluateChecked(snapshot, flowId, expectedGeneration); }
	}

	/** Validates the snapshot and admits its sequence before evaluating it. */
	public Result evaluateChecked(ScreenSnapshot snapshot, String flowId, long expectedGeneration) {
		// The snapshot's timestamp serves as its sequence, so a snapshot not newer than the last
		// admitted one is refused.
		if (!isValidSnapshot(snapshot)) return Result.failure("invalid_snapshot");
		if (!acceptSequence(snapshot.getTimestamp())) return Result.failure("stale_sequence");
		return evaluateInternal(snapshot, flowId, expectedGeneration);
	}

	/**
	 * Evaluates a snapshot and, when the result failed or refers to a flow step,
	 * re-checks it against a snapshot supplied by `latest` outside the lock.
	 * The fallback is dropped when the rules or the sequence changed meanwhile.
	 */
	public Evaluation evaluate(ScreenSnapshot snapshot, Supplier<ScreenSnapshot> latest) {
		// The rule-set reference and lastEvent seen before the first evaluation are kept to detect
		// changes and to undo duplicate tracking in the second locked section.
		RuleSet beforeRules; String beforeEvent; Result result;
		synchronized (this) {
			if (!isValidSnapshot(snapshot)) return new Evaluation(snapshot, Result.failure("invalid_snapshot"));
			if (!acceptSequence(snapshot.getTimestamp())) return new Evaluation(snapshot, Result.failure("stale_sequence"));
			beforeRules = ruleSet.get(); beforeEvent = lastEvent;
			result = evaluateInternal(snapshot, "", 0L);
		}
		// A successful result with no step to re-check is final, as is any result when no supplier
		// is given.
		if ((result.isSuccess() && Result.stepIndexOf(result) < 0) || latest == null)
			return new Evaluation(snapshot, result);
		// The supplier runs without the monitor, so other calls may change the engine meanwhile;
		// the second section re-checks for that.
		ScreenSnapshot freshSnapshot = latest.get();
		synchronized (this) {
			// A replaced rule set or any newer admitted sequence makes the first result final;
			// failures are then flagged not consumed and tagged with why no retry happened.
			if (ruleSet.get() != beforeRules || lastSequence != snapshot.getTimestamp()) {
				Result.setStepIndex(result, -1);
				if (!result.isSuccess()) {
					Result.setConsumed(result, false);
					Result.setFallbackReason(result, ruleSet.get() != beforeRules ? "fallback_rule_set_changed" : "fallback_superseded");
				}
				return new Evaluation(snapshot, result);
			}
			FlowState pending = null;
			if (Result.stepIndexOf(result) >= 0) {
				// Flow results carry the rule id in their packageName slot, which is the flows
				// key.
				pending = flows.get(Result.packageOf(result));
				// The re-check applies only if that same run is still at the same step and has not
				// since armed a wait or begun awaiting confirmation.
				if (pending == null || pending.generation != Result.flowGenerationOf(result)
						|| pending.stepIndex != Result.stepIndexOf(result)
						|| pending.waitState != null || pending.awaitingConfirm) {
					Result.setStepIndex(result, -1);
					return new Evaluation(snapshot, result);
				}
			}
			// A fresh snapshot that differs in any compared field, or is missing, belongs to
			// another event, so the first result stands.
			if (!sameSnapshot(snapshot, freshSnapshot)) {
				if (!result.isSuccess())
					Result.setFallbackReason(result, freshSnapshot == null ? "fallback_unavailable" : "fallback_event_mismatch");
				return new Evaluation(snapshot, result);
			}
			// The fresh snapshot resumes the pending flow directly; its hash becomes lastEvent so
			// a repeat of it counts as a duplicate.
			if (pending != null) { lastEvent = freshSnapshot.getHash(); return new Evaluation(freshSnapshot, resumeFlow(pending, freshSnapshot, freshSnapshot.getDuration())); }
			// Restores the earlier lastEvent because the first evaluation recorded this same
			// event's hash, which would otherwise reject the fresh snapshot as
			// "consecutive_duplicate".
			lastEvent = beforeEvent;
			// Sequence admission is skipped on purpose: sameSnapshot guaranteed an equal
			// timestamp, which acceptSequence would reject.
			Result second = evaluateInternal(freshSnapshot, "", 0L);
			// When both attempts miss, consumed is true if either attempt consumed the event.
			if ("no_matching_candidate".equals(Result.messageOf(second)))
				Result.setConsumed(second, Result.consumedOf(second) | Result.consumedOf(result));
			return new Evaluation(freshSnapshot, second);
		}
	}

	/** Re-evaluates a flow's current step against the given snapshot. */
	public Result resumeFlow(FlowState flow, ScreenSnapshot event, long now) {
		// Needs flow.stepIndex to be a valid step; a match applies normally, otherwise the flow's
		// pending result is rebuilt and tagged with the step index so evaluate may retry it.
		RuleSet.FlowStep step = flow.rule.steps.get(flow.stepIndex);
		Candidate action = buildCandidate(flow.rule, step, event, flow);
		if (action != null) return applyCandidate(action, event, now);
		Result result = buildResult(flow); Result.setStepIndex(result, flow.stepIndex); return result;
	}

	/** Internal latest-state evaluation after public sequence admission. */
	public Result evaluateInternal(ScreenSnapshot event, String requestedFlowId, long requestedGeneration) {
		// getDuration of the event is the clock for all timeouts, due times and dedup ages in this
		// evaluation.
		long now = event.getDuration();
		// Drops flows whose wait or lifetime has expired, and old dedup keys.
		pruneExpired(now);
		// A targeted call fails early when the flow is gone, was restarted with another
		// generation, or waits for confirmation.
		boolean targetedFlow = requestedFlowId != null && !requestedFlowId.isEmpty();
		if (targetedFlow) {
			FlowState requested = flows.get(requestedFlowId);
			if (requested == null) return Result.failure("flow_missing");
			if (requested.generation != requestedGeneration) return Result.failure("flow_generation_changed");
			if (requested.awaitingConfirm) return Result.failure("flow_awaiting_confirmation");
		}
		// Flows of other packages lose their pending waits and OCR steps.
		pruneForPackage(event.getPackageName());
		// A resolved wait takes precedence over ordinary matching and records the event hash so a
		// repeat of it counts as a duplicate.
		Result timeoutResult = resolveTimeouts(event, now);
		if (timeoutResult != null) { lastEvent = event.getHash(); return timeoutResult; }
		// Runs after timeouts so a due wait is still resolved even by a repeated event; it also
		// updates lastEvent.
		if (isDuplicateEvent(event)) return Result.failure("consecutive_duplicate");
		// An accessibility event that re-matches a waiting flow's previous step restarts its wait.
		Result pending = matchPending(event, now);
		if (pending != null) return pending;
		// Running flows are tried first; rules are consulted only when no running flow of this
		// package matches and no flow was targeted.
		List<Candidate> candidates = new ArrayList<Candidate>();
		for (FlowState flow : flows.values()) {
			// An event not newer than the flow's last one is skipped so one snapshot cannot
			// advance a flow twice.
			if (!flow.rule.packageName.equals(event.getPackageName()) || event.getTimestamp() <= flow.lastEventTime || flow.awaitingConfirm) continue;
			if (targetedFlow && !flow.rule.ruleId.equals(requestedFlowId)) continue;
			RuleSet.FlowStep step = flow.rule.steps.get(flow.stepIndex);
			Candidate candidate = buildCandidate(flow.rule, step, event, flow);
			if (candidate != null) candidates.add(candidate);
		}
		boolean consumed = false;
		if (candidates.isEmpty() && !targetedFlow) {
			for (RuleSet.Rule rule : ruleSet.get().getRules(event.getPackageName())) {
				// Stepped rules may only start a flow by matching step 0, and are skipped while
				// their flow is running so it is not restarted.
				if (rule.hasSteps()) { if (flows.get(rule.ruleId) != null) continue; Candidate first = buildCandidate(rule, rule.steps.get(0), event, null); if (first != null) candidates.add(first); continue; }
				if (!rule.match.matches(event)) continue;
				RuleSet.ExtractResult extracted = RuleSet.evaluateFields(rule.fields, event);
				if (extracted.ok) candidates.add(Candidate.ofRule(rule, extracted.values));
				else consumed = true;
			}
		}
		if (candidates.isEmpty()) { Result miss = Result.failure("no_matching_candidate"); Result.setConsumed(miss, consumed); return miss; }
		// Orders by descending priority, then ascending rule id, so the order is stable for ties.
		candidates.sort(Comparator.comparingInt((Candidate c) -> c.rule.priority).reversed().thenComparing(c -> c.rule.ruleId));
		int priority = candidates.get(0).rule.priority;
		List<String> conflicts = new ArrayList<String>();
		// Collects the ids sharing the top priority; with priorities 5, 5 and 3 the two 5s are
		// collected and a conflict is returned instead of applying either.
		for (Candidate c : candidates) if (c.rule.priority == priority) conflicts.add(c.rule.ruleId); else break;
		if (conflicts.size() > 1) return Result.conflict(conflicts);
		return applyCandidate(candidates.get(0), event, now);
	}

	/**
	 * Re-arms the wait of a flow whose last matched step sees the same page again, returning null
	 * when nothing applies so normal matching continues.
	 */
	public Result matchPending(ScreenSnapshot event, long now) {
		// Only accessibility events can re-arm a wait.
		if (event.getSource() != ScreenSnapshot.Source.ACCESSIBILITY) return null;
		List<FlowState> matches = new ArrayList<FlowState>();
		for (FlowState flow : flows.values()) {
			RuleSet.WaitSpec wait = flow.waitState;
			// Timeout waits are never re-armed here; stepIndex must be above 0 because the
			// previous step is the one that armed the wait.
			if (wait == null || "timeout".equals(wait.event) || flow.awaitingConfirm
					|| !flow.rule.packageName.equals(event.getPackageName())
					|| event.getTimestamp() <= flow.lastEventTime
					|| flow.stepIndex <= 0) continue;
			RuleSet.FlowStep terminal = flow.rule.steps.get(flow.stepIndex - 1);
			if (terminal.source == RuleSet.SourceKind.ACCESSIBILITY && terminal.matches(event)) matches.add(flow);
		}
		if (matches.isEmpty()) return null;
		matches.sort(Comparator.comparingInt((FlowState f) -> f.rule.priority).reversed().thenComparing(f -> f.rule.ruleId));
		int priority = matches.get(0).rule.priority;
		// A tie at the top priority re-arms nothing and, unlike other paths, yields no conflict
		// result.
		if (matches.size() > 1 && matches.get(1).rule.priority == priority) return null;
		FlowState flow = matches.get(0);
		// The due time restarts from now and the new waitGeneration invalidates any resumeWait
		// scheduled for the old one.
		flow.dueAt = now + flow.waitState.timeoutMs; flow.waitGeneration = ++eventCounter;
		flow.lastSeenAt = now; flow.lastEventTime = event.getTimestamp();
		RuleSet.Rule rule = flow.rule;
		return Result.waitingResult(rule, rule.steps.get(flow.stepIndex - 1).stepName, flow);
	}

	/**
	 * Removes a flow that was awaiting confirmation once the caller confirms that exact run; any
	 * mismatch leaves it in place and returns false.
	 */
	public synchronized boolean confirmPending(String flowId, long expectedGeneration, long sequence) {
		if (!acceptSequence(sequence)) return false;
		FlowState flow = flows.get(flowId);
		if (flow == null || flow.generation != expectedGeneration || !flow.awaitingConfirm) return false;
		flows.remove(flowId); rebuildWatches(); return true;
	}

	/** Removes a flow when its generation still matches; a non-positive generation matches any. */
	public synchronized boolean cancelFlow(String flowId, long expectedGeneration, long sequence) {
		// The sequence is admitted even when flowId is null or the flow is not found.
		if (!acceptSequence(sequence) || flowId == null) return false;
		FlowState flow = flows.get(flowId);
		if (flow == null || (expectedGeneration > 0 && flow.generation != expectedGeneration)) return false;
		flows.remove(flowId); rebuildWatches(); return true;
	}

	public synchronized void clearPackage(String packageName, long sequence) {
		if (!acceptSequence(sequence)) return;
		// A null package becomes "" and so only removes flows whose rule package is empty.
		String target = packageName == null ? "" : packageName;
		flows.entrySet().removeIf(entry -> entry.getValue().rule.packageName.equals(target));
		rebuildWatches();
	}

	/** Resumes a flow whose timeout wait is due; other waits are dropped. */
	public synchronized Result resumeWait(String flowId, long expectedGeneration, long sequence, long now) {
		// A scheduled wakeup for a wait: it must carry the current waitGeneration and arrive at or
		// after dueAt.
		if (!acceptSequence(sequence)) return Result.failure("stale_sequence");
		FlowState flow = flows.get(flowId);
		if (flow == null || flow.waitState == null) return Result.failure("wait_missing");
		if (flow.waitGeneration != expectedGeneration) return Result.failure("wait_generation_changed");
		if (now < flow.dueAt) return Result.failure("wait_not_due");
		// Only timeout waits resume here; a due event-type wait means the expected event never
		// came, so the flow is dropped.
		if (!"timeout".equals(flow.waitState.event)) { flows.remove(flowId); rebuildWatches(); return Result.failure("wait_expired"); }
		// Clearing the wait and recording sequence as lastEventTime stops events up to that
		// sequence from matching the step now due.
		flow.waitState = null; flow.waitStarted = 0L; flow.waitGeneration = 0L; flow.dueAt = 0L;
		flow.lastSeenAt = now; flow.lastEventTime = sequence; rebuildWatches(); return buildResult(flow);
	}

	/**
	 * Timeout waits are exempt from the dueAt check because resolveTimeouts or resumeWait handle
	 * them, but they still fall under the idle and total limits.
	 */
	public void pruneExpired(long now) {
		flows.entrySet().removeIf(entry -> {
			FlowState flow = entry.getValue();
			boolean waitExpired = flow.waitState != null && !"timeout".equals(flow.waitState.event) && now > flow.dueAt;
			// e.g. with timeoutMs 30000 and lastSeenAt 1000, the flow is dropped once now exceeds
			// 31000, regardless of its wait.
			return waitExpired || now - flow.lastSeenAt > flow.rule.timeoutMs || now - flow.startedAt > flow.rule.maxDurationMs;
		});
		// A key recorded at 1000 survives at now 11000 and is removed at 11001.
		recentKeys.entrySet().removeIf(entry -> now - entry.getValue() > DEDUP_WINDOW_MS);
		rebuildWatches();
	}

	/**
	 * Leaving a package abandons its flows that wait or expect OCR next, while flows expecting an
	 * accessibility page on the other package are kept.
	 */
	public void pruneForPackage(String packageName) {
		flows.entrySet().removeIf(entry -> {
			FlowState flow = entry.getValue();
			if (flow.rule.packageName.equals(packageName)) return false;
			RuleSet.FlowStep step = flow.rule.steps.get(flow.stepIndex);
			return flow.waitState != null || step.source == RuleSet.SourceKind.OCR;
		});
		rebuildWatches();
	}

	/**
	 * Always stores the new hash, so only back-to-back repeats count, not an earlier event
	 * returning after another one.
	 */
	public boolean isDuplicateEvent(ScreenSnapshot event) {
		String hash = event.getHash(); boolean duplicate = hash.equals(lastEvent); lastEvent = hash; return duplicate;
	}

	/**
	 * Returns null when the step does not match or its fields fail to extract; pending is passed
	 * through so applyCandidate can tell a running flow from a new one.
	 */
	public Candidate buildCandidate(RuleSet.Rule rule, RuleSet.FlowStep step, ScreenSnapshot event, FlowState pending) {
		if (!step.matches(event)) return null;
		// For an OCR-output rule, the final step rejects an OCR snapshot whose labels contain no
		// amount as judged by AmountDetector.
		if (rule.output.type == RuleSet.OutputType.OCR && step.isLast && event.getSource() == ScreenSnapshot.Source.OCR && !AmountDetector.containsAmount(event.getLabels())) return null;
		RuleSet.ExtractResult extracted = RuleSet.evaluateFields(step.fields, event);
		return extracted.ok ? Candidate.of(rule, step, extracted.values, pending) : null;
	}

	/**
	 * Completes plain rules at once; for stepped rules it creates or advances the flow, then
	 * returns completion, a wait, an OCR request or plain progress.
	 */
	public Result applyCandidate(Candidate candidate, ScreenSnapshot event, long now) {
		if (!candidate.rule.hasSteps()) return completeFields(candidate.rule, candidate.captured, now);
		// A new flow gets the next generation and is stored under the rule id, so a later match of
		// step 0 skips this rule while it runs.
		FlowState flow = candidate.pending; if (flow == null) { flow = new FlowState(candidate.rule, ruleSet.get().getLabel(), now, event.getTimestamp(), ++generation); flows.put(candidate.rule.ruleId, flow); }
		// Fields captured by this step are merged, overwriting same-named fields of earlier steps.
		flow.captured.putAll(candidate.captured); flow.lastSeenAt = now; flow.lastEventTime = event.getTimestamp();
		RuleSet.FlowStep current = candidate.rule.steps.get(flow.stepIndex);
		// Every result from these completion paths is successful, so the flow is removed unless it
		// now awaits confirmation, in which case confirmPending or expiry ends it.
		if (current.isLast) { Result result = candidate.rule.output.type == RuleSet.OutputType.OCR ? completeOcr(candidate.rule, flow, event, now) : completeFields(candidate.rule, flow.captured, now); if (result.getKind() == Result.Kind.REQUEST_CONFIRMATION) flow.awaitingConfirm = true; else if (result.isSuccess()) flows.remove(candidate.rule.ruleId); rebuildWatches(); return result; }
		// Advanced before the wait is armed, so during a wait stepIndex already names the next
		// step and stepIndex - 1 the one that armed it.
		flow.stepIndex++;
		// A configured wait parks the flow; it resumes through resolveTimeouts, resumeWait or, for
		// page waits, the next matching event.
		if (current.wait.isConfigured()) { flow.waitState = current.wait; flow.waitStarted = now; flow.dueAt = now + current.wait.timeoutMs; flow.waitGeneration = ++eventCounter; rebuildWatches(); return Result.waitingResult(candidate.rule, current.stepName, flow); }
		rebuildWatches();
		RuleSet.FlowStep next = candidate.rule.steps.get(flow.stepIndex);
		// current is not the last step, so steps.get(flow.stepIndex) exists; an OCR next step asks
		// the caller to capture with that step's retry settings.
		if (next.source == RuleSet.SourceKind.OCR) return Result.requestOcr(candidate.rule, current.stepName, flow.captured, next.capture, flow.generation);
		return Result.completeFromFlow(candidate.rule, current.stepName, flow);
	}

	/**
	 * Picks the flow whose wait ended, either a timeout wait due at now or an event wait this
	 * snapshot satisfies, then continues it.
	 */
	public Result resolveTimeouts(ScreenSnapshot event, long now) {
		List<FlowState> expired = new ArrayList<FlowState>();
		for (FlowState flow : flows.values()) {
			// Only an accessibility event of the flow's own package can end its wait.
			if (flow.waitState == null || !flow.rule.packageName.equals(event.getPackageName()) || event.getSource() != ScreenSnapshot.Source.ACCESSIBILITY) continue;
			// e.g. with dueAt 5000, an event at 5000 ends a timeout wait while one at 4999 does
			// not.
			boolean timeout = "timeout".equals(flow.waitState.event) && now >= flow.dueAt;
			if (timeout || flow.waitState.isSatisfiedBy(event, flow.waitStarted)) expired.add(flow);
		}
		if (expired.isEmpty()) return null;
		expired.sort(Comparator.comparingInt((FlowState f) -> f.rule.priority).reversed().thenComparing(f -> f.rule.ruleId));
		int priority = expired.get(0).rule.priority; List<String> conflicts = new ArrayList<String>();
		for (FlowState flow : expired) if (flow.rule.priority == priority) conflicts.add(flow.rule.ruleId); else break;
		if (conflicts.size() > 1) return Result.conflict(conflicts);
		// A window-change wait whose next step reads an accessibility page lets this same event be
		// tried against that step at once.
		FlowState flow = expired.get(0); boolean resumePage = "window_changed".equals(flow.waitState.event) && flow.rule.steps.get(flow.stepIndex).source == RuleSet.SourceKind.ACCESSIBILITY;
		flow.waitState = null; flow.waitStarted = 0L; flow.dueAt = 0L; flow.waitGeneration = 0L; flow.lastSeenAt = now; flow.lastEventTime = event.getTimestamp(); rebuildWatches();
		// The wait is already cleared, so a non-matching page leaves the flow waiting for its next
		// step with no wait armed.
		if (resumePage) return resumeFlow(flow, event, now);
		return buildResult(flow);
	}

	/**
	 * Requires stepIndex of at least 1, since the reported node is the previous step; an OCR next
	 * step yields an OCR request, anything else flow progress.
	 */
	public Result buildResult(FlowState flow) { RuleSet.FlowStep step = flow.rule.steps.get(flow.stepIndex); return step.source == RuleSet.SourceKind.OCR ? Result.requestOcr(flow.rule, flow.rule.steps.get(flow.stepIndex - 1).stepName, flow.captured, step.capture, flow.generation) : Result.completeFromFlow(flow.rule, flow.rule.steps.get(flow.stepIndex - 1).stepName, flow); }
	/**
	 * Dedups by rule and snapshot hash rather than by captured fields, so the same OCR frame
	 * cannot complete the rule twice within the window.
	 */
	public Result completeOcr(RuleSet.Rule rule, FlowState flow, ScreenSnapshot event, long now) {
		String snapshotKey = rule.ruleId + ":ocr:" + event.getHash(); Long last = recentKeys.get(snapshotKey);
		// A duplicate does not refresh the stored time, so the window runs from the first
		// completion.
		if (last != null && now - last < DEDUP_WINDOW_MS) return Result.deduplicated(rule.ruleId, rule.name);
		recentKeys.put(snapshotKey, now);
		return rule.output.requiresConfirmation ? Result.requestConfirmation(rule, flow.captured, flow.generation) : Result.completeOcr(rule, flow.captured, flow.generation);
	}
	/**
	 * Requires an amount: a captured one wins, otherwise the rule's default must convert via
	 * toAmount, and a missing or invalid default yields a progress result with explanatory text
	 * instead.
	 */
	public Result completeFields(RuleSet.Rule rule, Map<String, String> captured, long now) {
		Map<String, String> fields = new LinkedHashMap<String, String>(captured);
		if (!fields.containsKey("amount")) { Object defaultAmount = rule.defaults.get("amount"); if (defaultAmount == null) return Result.flowProgress(rule.ruleId, rule.name, "缺少金额"); BigDecimal parsed = toAmount(defaultAmount); if (parsed == null) return Result.flowProgress(rule.ruleId, rule.name, "默认金额无效"); fields.put("amount", parsed.toPlainString()); }
		// The fingerprint covers rule id, fields and defaults, so a second completion with
		// identical values inside the window is reported as deduplicated.
		String key = fingerprint(rule.ruleId, fields, rule.defaults); Long last = recentKeys.get(key); if (last != null && now - last < DEDUP_WINDOW_MS) return Result.deduplicated(rule.ruleId, rule.name); recentKeys.put(key, now); return Result.completeFields(rule.ruleId, rule.name, fields, rule.defaults);
	}
	/**
	 * Returns null for anything that is not a usable amount with at most two decimals.
	 */
	public static BigDecimal toAmount(Object value) {
		// Trailing zeros are stripped before the scale test: 12.50 becomes 12.5 (scale 1, kept),
		// 1.234 has scale 3 and is rejected, and 100 becomes 1E+2 (scale -2), which toPlainString
		// later prints as 100.
		if (value instanceof Number) { try { BigDecimal parsed = new BigDecimal(value.toString()).stripTrailingZeros(); return parsed.scale() <= 2 ? parsed : null; } catch (NumberFormatException ignored) { return null; } }
		if (value instanceof String) return AmountParser.parseFirst((String) value); return null;
	}
	/**
	 * Builds a stable key that ignores map order: ruleId r1 with captured amount=5 and default
	 * note=x gives "r1|amount=5&note=x" before hashing; defaults shadowed by a captured key are
	 * left out.
	 */
	public static String fingerprint(String ruleId, Map<String, String> captured, Map<String, Object> defaults) {
		// If SHA-256 cannot be obtained, the shorter String.hashCode hex is used instead.
		List<String> parts = new ArrayList<String>(); for (Map.Entry<String, String> e : captured.entrySet()) parts.add(e.getKey() + "=" + e.getValue()); for (Map.Entry<String, Object> e : defaults.entrySet()) if (!captured.containsKey(e.getKey())) parts.add(e.getKey() + "=" + e.getValue()); Collections.sort(parts); String raw = ruleId + "|" + String.join("&", parts); try { byte[] hash = MessageDigest.getInstance("SHA-256").digest(raw.getBytes(StandardCharsets.UTF_8)); StringBuilder builder = new StringBuilder(hash.length * 2); for (byte b : hash) builder.append(String.format(Locale.US, "%02x", b & 0xff)); return builder.toString(); } catch (Exception ignored) { return Integer.toHexString(raw.hashCode()); }
	}

	/** Rebuilds the per-package wait-flag index and the accessibility watches from live flow state. */
	public void rebuildWatches() {
		// Built only from waits currently armed on running flows, unlike fallbackFlags, which
		// covers every wait spec in the rules.
		flagIndex = FlagIndex.fromFlows(flows);
		List<AccessWatch> watches = null;
		for (FlowState flow : flows.values()) {
			// Flows awaiting confirmation expect no further page, so they get no watch.
			if (flow.awaitingConfirm) continue;
			RuleSet.FlowStep step = flow.rule.steps.get(flow.stepIndex);
			if (step.source != RuleSet.SourceKind.ACCESSIBILITY) continue;
			if (watches == null) watches = new ArrayList<AccessWatch>();
			// The watch uses the step's activity matcher, which isWatching tests against the text
			// it is given.
			watches.add(new AccessWatch(flow.rule.packageName, step.pageMatch.activity));
		}
		// Published as one unmodifiable list so lock-free readers always see a complete set.
		accessWatches = watches == null ? Collections.<AccessWatch>emptyList()
				: Collections.unmodifiableList(watches);
	}

	/** Immutable per-package masks of the accessibility event types (1, 32, 4194304)
	 *  that waits react to, OR-ed together. */
	public static final class FlagIndex {
		/**
		 * Shared instance returned whenever no package has any flags.
		 */
		public static final FlagIndex EMPTY = new FlagIndex(Collections.<String, Integer>emptyMap());
		public final Map<String, Integer> flags;
		public FlagIndex(Map<String, Integer> flags) { this.flags = Collections.unmodifiableMap(new HashMap<String, Integer>(flags)); }
		public static FlagIndex empty() { return EMPTY; }
		/**
		 * apiVersion is tested as a bit mask against the package's bits: with stored bits 0x21, a
		 * query of 32 returns true and one of 4194304 returns false; a null flag looks up "".
		 */
		public boolean has(String flag, int apiVersion) { Integer bits = flags.get(flag == null ? "" : flag); return bits != null && (bits & apiVersion) != 0; }
		/**
		 * Each flow's package gets the OR of the event-type bits its armed wait accepts; flows
		 * without a wait add nothing.
		 */
		public static FlagIndex fromFlows(Map<String, FlowState> flows) {
			Map<String, Integer> flags = new HashMap<String, Integer>();
			for (FlowState flow : flows.values()) mergeFlags(flags, flow.rule.packageName, flow.waitState);
			return flags.isEmpty() ? EMPTY : new FlagIndex(flags);
		}
		/**
		 * Covers every step's wait spec of every rule, whether or not any flow runs.
		 */
		public static FlagIndex fromRules(RuleSet rules) {
			Map<String, Integer> flags = new HashMap<String, Integer>();
			for (String packageName : rules.getPackageNames()) for (RuleSet.Rule rule : rules.getRules(packageName)) for (RuleSet.FlowStep step : rule.steps) mergeFlags(flags, packageName, step.wait);
			return flags.isEmpty() ? EMPTY : new FlagIndex(flags);
		}
		public static void mergeFlags(Map<String, Integer> flags, String pkg, RuleSet.WaitSpec wait) {
			if (wait == null) return;
			// Only the three event types 1, 32 and 4194304 are probed; a wait accepting none of
			// them leaves the map untouched.
			int bits = (wait.matchesEventType(1) ? 1 : 0) | (wait.matchesEventType(32) ? 0x20 : 0) | (wait.matchesEventType(4194304) ? 0x400000 : 0);
			// Several waits for one package combine by OR, e.g. 0x1 and 0x20 give 0x21.
			if (bits != 0) flags.merge(pkg, bits, (a, b) -> a | b);
		}
	}

	/** Result of a flag lookup: whether a flow flag matched directly, else whether a rule-level flag matched, and the lookup key. */
	public static final class FlagLookup {
		/**
		 * inherited can be true only when direct is false.
		 */
		public final boolean direct, inherited; public final String key;
		public FlagLookup(boolean direct, boolean inherited, String key) { this.direct = direct; this.inherited = inherited; this.key = key; }
	}
	/**
	 * The rule-level index is consulted only when no running flow's flag matches.
	 */
	public FlagLookup lookupFlag(String flag, int apiVersion) {
			boolean direct = flagIndex.has(flag, apiVersion);
			boolean inherited = !direct && fallbackFlags.has(flag, apiVersion);

		// The key joins flag and apiVersion with a NUL character, e.g. "pkg" and 32 give "pkg",
		// NUL, "32".
		return new FlagLookup(direct, inherited,
				(flag == null ? "" : flag) + '\0' + apiVersion);
	}
}
