package app.event;

/**
 * Handler that {@link EventBus} subscribes for one event type: it receives each event of that type.
 *
 * @param <T> event payload type
 */
public interface CashAdapter<T> {

    void handle(Event<T> event);
}
