/*
 * Counts synchronous requests in an atomic counter and reports when they, added to the executor's
 * active threads, reach a limit. Each synchronousRequestStarted must be paired with
 * synchronousRequestEnded, or the count stays raised.
 */
package com.welvitro.ready.testserver.resource;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestThrottler {
    private final AtomicInteger activeRequests;
    private final ThreadPoolExecutor executor;
    private final int limit;

    public RequestThrottler(ThreadPoolExecutor executor, int limit) throws IOException {
        this.executor = executor;
        this.limit = limit;
        activeRequests = new AtomicInteger(0);
    }

    public void synchronousRequestStarted() throws IOException {
        activeRequests.incrementAndGet();
    }

    public boolean limitReached() {
        // getActiveCount is an approximation, so the result is a snapshot; with limit 5, 2
        // synchronous requests and 3 busy threads give true.
        return activeRequests.get() + executor.getActiveCount() >= limit;
    }

    public void synchronousRequestEnded() {
        activeRequests.decrementAndGet();
    }
}
