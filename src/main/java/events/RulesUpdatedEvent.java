package events;

/** Posted on EventBus when a new rule set has been applied; the accessibility service refreshes its package filter on it. */
public final class RulesUpdatedEvent {
}
