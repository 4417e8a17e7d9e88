package events;

/** Posted on EventBus to call a Dart method: MainActivity relays it over the method channel. */
public final class InvokeEvent {
    private final String method;
    private final Object arguments;

    public InvokeEvent(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public String getMethod() {
        return method;
    }

    public Object getArguments() {
        return arguments;
    }
}
