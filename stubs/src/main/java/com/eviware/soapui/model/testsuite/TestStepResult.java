// Stand-in for the test engine: the outcome of one step run.
package com.eviware.soapui.model.testsuite;

public interface TestStepResult {
    enum TestStepStatus { OK, FAILED, UNKNOWN, CANCELED }

    TestStep getTestStep();

    TestStepStatus getStatus();

    String[] getMessages();

    long getTimeTaken();

    // Unique within a run: it names the step's HAR file and is its transaction id.
    long getTimeStamp();

    boolean isDiscarded();
}
