/*
 * Associates each of the two execution kinds with a fixed data-type string ("xml" for PROJECT,
 * "json" for RECIPE) and a LogMessages constant, exposed through read-only getters.
 */
package com.welvitro.ready.testserver.resource.execution;

import com.welvitro.ready.testserver.resource.LogMessages;

enum ExecutionType {

    PROJECT("xml", LogMessages.PROJECT_EXECUTION_STARTED),
    RECIPE("json", LogMessages.RECIPE_EXECUTION_STARTED);

    private String dataType;
    private String logMessage;

    ExecutionType(String dataType, String logMessage) {
        this.dataType = dataType;
        this.logMessage = logMessage;
    }

    public String getDataType() {
        return dataType;
    }

    public String getLogMessage() {
        return logMessage;
    }
}
