// Stand-in, core library: its Guice module and the process-wide event bus.
package com.welvitro.ready.core;

import com.google.inject.AbstractModule;
import com.welvitro.ready.core.event.ReadyApiMessage;

import net.engio.mbassy.bus.MBassador;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadyApiCoreModule extends AbstractModule {
    private static final Logger LOG = LoggerFactory.getLogger(ReadyApiCoreModule.class);
    private static final EventBus EVENT_BUS = new EventBus();

    public static EventBus getEventBus() {
        return EVENT_BUS;
    }

    /** One bus for the process; registered objects get posted messages in their {@code @Handler} methods. */
    public static final class EventBus {
        private final MBassador<ReadyApiMessage> bus = new MBassador<>(
                error -> LOG.warn("Event handler failed: {}", error.getMessage(), error.getCause()));

        public void register(Object listener) {
            bus.subscribe(listener);
        }

        public void postAsync(ReadyApiMessage message) {
            bus.publishAsync(message);
        }
    }
}
