package com.welvitro.ready.testserver;

import com.eviware.soapui.model.testsuite.TestRunner;
import com.welvitro.ready.core.event.ReadyApiMessage;

/**
 * Event bus message carrying the runner and id of a finished project execution.
 */
public class ProjectExecutionFinishedMessage implements ReadyApiMessage {

    /**
     * Both fields are set only in the constructor, and there are no setters, so a message does not
     * change after construction.
     */
    private TestRunner testRunner;
    private String executionId;

    public ProjectExecutionFinishedMessage(TestRunner testRunner, String executionId){
        this.testRunner = testRunner;
        this.executionId = executionId;
    }

    public TestRunner getTestRunner() {
        return testRunner;
    }

    public String getExecutionID() {
        return executionId;
    }
}
