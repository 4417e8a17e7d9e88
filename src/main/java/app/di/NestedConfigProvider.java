/*
 * Constructs the nested Settings.Config class around the Registry obtained from the injector, once
 * per provide call.
 */
package app.di;

import app.core.Registry;
import app.core.Settings;
import app.inject.Injector;
import app.inject.Provider;

public final class NestedConfigProvider implements Provider {

    @Override
    public final Object provide(Injector injector) {
        return new Settings.Config(injector.get(Registry.class));
    }
}
