/*
 * SLF4J message templates for execution log lines; each {} takes the next logger argument in
 * order, so callers must pass as many arguments as there are placeholders.
 */
package com.welvitro.ready.testserver.resource;

public class LogMessages {

    /**
     * Package-private, unlike the other templates, so only classes in this package can use it.
     */
    final static String RECIPE_RECEIVED =
            "JSON Test Recipe posted by user {} from remote host {}, ExecutionID = {}";

    public final static String RECIPE_EXECUTION_STARTED =
            "Starting execution of JSON Test Recipe with ExecutionID {}";

    public final static String PROJECT_RECEIVED =
            "Project posted by user {} from remote host {}, ExecutionID = {}, file size = {}, number of TestCases = {}";

    public final static String PROJECT_EXECUTION_STARTED =
            "Starting Project execution with ExecutionID {}";

    public final static String EXECUTION_FINISHED =
            "Execution with ExecutionID {} executed {} test cases with {} test steps in {} ms";

    /**
     * Private constructor: the class only holds constants.
     */
    private LogMessages() {
    }
}
