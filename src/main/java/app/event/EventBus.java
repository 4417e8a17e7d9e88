package app.event;

import java.util.concurrent.Executor;

/**
 * Event Bus.
 */
public interface EventBus {

    /**
     * Subscribe an event listener <code>listener</code> to listen for events of type <code>eventType</code>.
     *
     * @param eventType event type class
     * @param listener  consumer to receive the events
     *
     * @param <T> event payload type
     */
    <T> void subscribe(Class<T> eventType, CashAdapter<? super T> listener);

    /**
     * Unsubscribes subscriber <code>listener</code> from listening for events of type <code>eventType</code>.
     *
     * @param eventType event type class
     * @param listener  consumer to un-register
     *
     * @param <T> event payload type
     */
    <T> void unsubscribe(Class<T> eventType, CashAdapter<? super T> listener);

    /**
     * Subscribes listener <code>listener</code> to events of class <code>eventType</code>. The listener itself is
     * invoked within <code>executor</code>.
     *
     * @param eventType event type class
     * @param executor  executor to execute the listener on
     * @param listener  consumer to register
     *
     * @param <T> event payload type
     */
    <T> void subscribeOn(Class<T> eventType, Executor executor, CashAdapter<? super T> listener);
}
