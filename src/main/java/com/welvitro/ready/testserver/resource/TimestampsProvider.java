/*
 * Storage contract for the daily execution count: read it, record one more execution, and test it
 * against the quota.
 */
package com.welvitro.ready.testserver.resource;

import java.io.IOException;

public interface TimestampsProvider {

    int readExecutionsCount() throws IOException;

    void writeNewTimestamp() throws IOException;

    boolean dailyQuotaExceeded() throws IOException;
}
