/*
 * Wraps a TimestampsProvider in test-case terms: starting a test case records a new timestamp, and
 * the quota and count queries pass straight through. The no-argument constructor takes the
 * provider from GuiceResourceProvider, the other lets package code supply one.
 */
package com.welvitro.ready.testserver.resource;

import com.welvitro.ready.testserver.GuiceResourceProvider;

import java.io.IOException;

public class TestCaseExecutionThrottler  {
    private final TimestampsProvider timestampsProvider;

    public TestCaseExecutionThrottler() throws IOException {
        this(GuiceResourceProvider.getTimestampsProvider());
    }

    TestCaseExecutionThrottler(TimestampsProvider timestampsProvider) throws IOException {
        this.timestampsProvider = timestampsProvider;
    }

    public void testCaseExecutionStarted() throws IOException {
        timestampsProvider.writeNewTimestamp();
    }

    public boolean quotaExceeded() throws IOException {
        return timestampsProvider.dailyQuotaExceeded();
    }

    public int readExecutionsCount() throws IOException {
        return timestampsProvider.readExecutionsCount();
    }
}
