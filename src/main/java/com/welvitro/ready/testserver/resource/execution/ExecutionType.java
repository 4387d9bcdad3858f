package com.welvitro.ready.testserver.resource.execution;

/**
 * Each constant pairs a submitted data type with the log message used when its execution starts;
 * the message carries one placeholder for the execution ID.
 */
enum ExecutionType {

    PROJECT("xml", "Starting Project execution with ExecutionID {}"),
    RECIPE("json", "Starting execution of JSON Test Recipe with ExecutionID {}");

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
