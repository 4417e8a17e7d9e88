/*
 * Creates a Coordinator from the injector's getLazy result for StateHolder instead of a direct get
 * of it.
 */
package app.di;

import app.core.Coordinator;
import app.core.StateHolder;
import app.inject.Injector;
import app.inject.Provider;

public final class ListenerProvider implements Provider {

    @Override
    public final Object provide(Injector injector) {
        return new Coordinator(injector.getLazy(StateHolder.class));
    }
}
