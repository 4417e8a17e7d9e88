/*
 * Returns whatever Registry.getInstance yields rather than constructing a Registry; the injector
 * argument is unused.
 */
package app.di;

import app.core.Registry;
import app.inject.Injector;
import app.inject.Provider;

public final class FactoryCallProvider implements Provider {

    @Override
    public final Object provide(Injector injector) {
        return Registry.getInstance();
    }
}
