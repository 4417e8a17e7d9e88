package app.event;

/**
 * Event Listener interface.
 */
public interface EventListener {

    /**
     * On event callback.
     *
     * @param event Event to be received
     */
    void onEvent(final Event<?> event);
}
