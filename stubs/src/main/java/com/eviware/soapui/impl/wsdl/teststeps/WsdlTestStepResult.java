// Stand-in for the test engine: the result of a step run; its timestamp is unique in this process.
package com.eviware.soapui.impl.wsdl.teststeps;

import com.eviware.soapui.model.testsuite.TestStep;
import com.eviware.soapui.model.testsuite.TestStepResult;

import java.util.concurrent.atomic.AtomicLong;

public class WsdlTestStepResult implements TestStepResult {
    private static final AtomicLong LAST_TIMESTAMP = new AtomicLong();

    private final TestStep testStep;
    /**
     * Moved one past the last stamp when the clock has not advanced; SoapUI's result just records
     * the clock.
     */
    private final long timeStamp = LAST_TIMESTAMP.accumulateAndGet(System.currentTimeMillis(), (last, now) -> Math.max(last + 1, now));
    private final long startNanos = System.nanoTime();
    private TestStepStatus status = TestStepStatus.UNKNOWN;
    private String[] messages = new String[0];
    private long timeTaken;

    public WsdlTestStepResult(TestStep testStep) {
        this.testStep = testStep;
    }

    // Sets the outcome and the time taken since this result was made.
    public WsdlTestStepResult finish(TestStepStatus status, String... messages) {
        this.status = status;
        this.messages = messages;
        this.timeTaken = (System.nanoTime() - startNanos) / 1_000_000;
        return this;
    }

    @Override
    public TestStep getTestStep() {
        return testStep;
    }

    @Override
    public TestStepStatus getStatus() {
        return status;
    }

    @Override
    public String[] getMessages() {
        return messages;
    }

    @Override
    public long getTimeTaken() {
        return timeTaken;
    }

    @Override
    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public boolean isDiscarded() {
        // Fixed false; SoapUI's result reports true after discard().
        return false;
    }
}
