/*
 * Each time an instance is constructed, it sends one Started action under the server name, with
 * the server version under the key version.
 */
package com.welvitro.ready.testserver.analytics;

import com.welvitro.analytics.Analytics;
import com.welvitro.ready.testserver.server.ReadyApiTestServerModule;

import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Created eagerly with the injector: reports that this server has started.
 */
public class ReadyApiTestServerAnalyticsInitializer {

    @Inject
    public ReadyApiTestServerAnalyticsInitializer(@Named("serverProperties") Properties serverProperties) {
        Analytics.trackAction(ReadyApiTestServerModule.READY_API_SERVER_NAME, "Started",
                "version", ReadyApiTestServerModule.READY_API_SERVER_VERSION);
    }
}
