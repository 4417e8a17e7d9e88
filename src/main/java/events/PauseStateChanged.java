package events;

/** Posted on EventBus when recognition is paused or resumed. */
public final class PauseStateChanged {
    public final boolean paused;

    public PauseStateChanged(boolean paused) {
        this.paused = paused;
    }
}
