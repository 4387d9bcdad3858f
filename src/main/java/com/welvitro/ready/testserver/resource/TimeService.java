/*
 * Clock abstraction; FileTimestampsProvider takes its timestamps and day-change times from it.
 */
package com.welvitro.ready.testserver.resource;

public interface TimeService {
    long getCurrentTime();
}
