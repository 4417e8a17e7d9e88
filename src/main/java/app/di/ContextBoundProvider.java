/*
 * Builds a new Holder on each provide call, handing it the Repository that the injector resolves.
 */
package app.di;

import app.core.Repository;
import app.inject.Injector;
import app.inject.Provider;
import app.model.Holder;

public final class ContextBoundProvider implements Provider {

    @Override
    public final Object provide(Injector injector) {
        return new Holder(injector.get(Repository.class));
    }
}
