/*
 * Collects the set of SetCollector.Handler2 bindings the injector's getAll returns and builds one
 * SetCollector from that set.
 */
package app.di;

import app.inject.Injector;
import app.inject.Provider;
import mlmodel.SetCollector;

import java.util.Set;

public final class SetBoundProvider implements Provider {

    @Override
    public final Object provide(Injector injector) {
        Set<SetCollector.Handler2> bindings = injector.getAll(SetCollector.Handler2.class);
        return new SetCollector(bindings);
    }
}
