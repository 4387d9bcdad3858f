/*
 * Guice module that exposes the server properties under the name serverProperties and creates the
 * analytics initializer as an eager singleton, as soon as the injector is built, even if nothing
 * requests it.
 */
package com.welvitro.ready.testserver.server;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.welvitro.ready.testserver.analytics.ReadyApiTestServerAnalyticsInitializer;

import java.util.Properties;

public class ReadyApiTestServerAnalyticsModule extends AbstractModule {

    private final Properties properties;

    public ReadyApiTestServerAnalyticsModule(Properties properties) {
        this.properties = properties;
    }

    @Override
    protected void configure() {
        bind(Properties.class).annotatedWith(Names.named("serverProperties")).toInstance(properties);
        bind(ReadyApiTestServerAnalyticsInitializer.class).asEagerSingleton();
    }
}
