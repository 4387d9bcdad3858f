/*
 * Clock that returns milliseconds since the epoch from System.currentTimeMillis.
 */
package com.welvitro.ready.testserver.resource;

public class SystemTickTimeService implements TimeService {
    @Override
    public long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
