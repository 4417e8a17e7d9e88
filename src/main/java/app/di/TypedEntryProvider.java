/*
 * Produces one SetCollector.Handler2 entry pairing the CustomRemoteModel class with the injector's
 * getLazy result for Holder.
 */
package app.di;

import app.inject.Injector;
import app.inject.Provider;
import app.model.Holder;
import mlmodel.CustomRemoteModel;
import mlmodel.SetCollector;

public final class TypedEntryProvider implements Provider {

    @Override
    public final Object provide(Injector injector) {
        return new SetCollector.Handler2(CustomRemoteModel.class, injector.getLazy(Holder.class));
    }
}
