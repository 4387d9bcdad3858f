// Stand-in, analytics library: actions are logged at debug level, nothing is sent.
package com.welvitro.analytics;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Analytics {
    private static final Logger LOG = LoggerFactory.getLogger(Analytics.class);

    private Analytics() {
    }

    public static void trackAction(String category, String action, String... keyValues) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Action {} / {} {}", category, action, Arrays.toString(keyValues));
        }
    }
}
