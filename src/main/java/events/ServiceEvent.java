package events;

/** Posted on EventBus to a running service; code 2 asks ScreenshotService to stop. */
public final class ServiceEvent {
    private final int code;

    public ServiceEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
