package events;

/** Posted on EventBus when the native config changes (EltaRioManager.updateConfig); also the state-change event MainActivity and the sheets listen to. */
public final class AppConfigChangedEvent {
}
