// Stand-in for the test engine: what the project, suite and case runners share.
package com.eviware.soapui.impl.wsdl.testcase;

import com.eviware.soapui.model.testsuite.TestRunner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractRunner implements TestRunner {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractRunner.class);

    protected final WsdlTestRunContext context;
    private volatile Status status = Status.INITIALIZED;
    private volatile long startTime;
    private volatile long timeTaken;

    AbstractRunner(WsdlTestRunContext context) {
        this.context = context;
    }

    // Runs the children in order and tells whether one of them failed.
    protected abstract boolean runChildren();

    @Override
    public void start(boolean async) {
        if (async) {
            new Thread(this::run).start();
        } else {
            run();
        }
    }

    private void run() {
        startTime = System.currentTimeMillis();
        status = Status.RUNNING;
        boolean failed = true;
        try {
            failed = runChildren();
        } catch (RuntimeException e) {
            LOG.error("Run failed", e);
        } finally {
            timeTaken = System.currentTimeMillis() - startTime;
            status = context.isCanceled() ? Status.CANCELED : failed ? Status.FAILED : Status.FINISHED;
        }
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getTimeTaken() {
        return status == Status.RUNNING ? System.currentTimeMillis() - startTime : timeTaken;
    }

    @Override
    public void cancel(String reason) {
        context.cancel(reason);
    }

    @Override
    public WsdlTestRunContext getRunContext() {
        return context;
    }
}
