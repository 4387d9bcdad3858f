package com.welvitro.ready.testserver;

import com.welvitro.ready.core.event.ReadyApiMessage;

/**
 * Event bus message carrying the id of an expired test execution.
 */
public class ExpiredExecutionMessage implements ReadyApiMessage {

    /**
     * This is also the name of the execution's HAR index file in the execution log directory.
     */
    private final String executionId;

    public ExpiredExecutionMessage(String executionId) {
        this.executionId = executionId;
    }

    public String getExecutionId() {
        return executionId;
    }
}
