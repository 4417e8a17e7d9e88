package app.event;

import java.util.Objects;

/**
 * App Event.
 *
 * @param <T> event payload type
 */
public class Event<T> {

    /** event type */
    public final Class<T> type;
    /** event payload */
    public final T        payload;

    /**
     * Both type and payload pass through Checks.checkNotNull before being stored.
     */
    public Event(final Class<T> type, final T payload) {

        this.type = Objects.requireNonNull(type);
        this.payload = Objects.requireNonNull(payload);
    }

    /** Gets the event payload. */
    public T getPayload() {

        return this.payload;
    }

    /** Gets the event type. */
    public Class<T> getType() {

        return this.type;
    }

    @Override
    public String toString() {

        // The payload is printed with its own toString, so output varies by payload type.
        return String.format("Event{type: %s, payload: %s}", this.type, this.payload);
    }
}
