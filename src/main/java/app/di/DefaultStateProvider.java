/*
 * Returns a freshly constructed StateHolder on each call without asking the injector for anything.
 */
package app.di;

import app.core.StateHolder;
import app.inject.Injector;
import app.inject.Provider;

public final class DefaultStateProvider implements Provider {

    @Override
    public final Object provide(Injector injector) {
        return new StateHolder();
    }
}
