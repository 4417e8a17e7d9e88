package events;

/** Posted on EventBus when a rule recording (PrisaTo) starts or stops. */
public final class RecordingStateChangedEvent {
}
