/*
 * Wraps the Repository resolved by the injector in a new Wrapper each time provide is called.
 */
package app.di;

import app.core.Repository;
import app.inject.Injector;
import app.inject.Provider;
import app.service.Wrapper;

public final class ServiceWrapperProvider implements Provider {

    @Override
    public final Object provide(Injector injector) {
        return new Wrapper(injector.get(Repository.class));
    }
}
