/*
 * Each constant pairs the action name that is reported with a category shared by related actions:
 * Execution for requests about executions, Limits for licensed-limit events, Error for error
 * responses.
 */
package com.welvitro.ready.testserver.analytics;

/**
 * The actions the server reports to analytics, each with its category and action name.
 */
public enum AnalyticsAction {
    TEST_EXECUTION_REQUEST_SUBMITTED("Execution", "TestExecutionRequestSubmitted"),
    EXECUTION_LIST_REQUEST("Execution", "ExecutionListRequest"),
    EXECUTION_STATUS_REQUEST("Execution", "ExecutionStatusRequest"),
    EXECUTION_CANCELED_REQUEST("Execution", "ExecutionCanceledRequest"),
    MESSAGE_EXCHANGE_REQUEST("Execution", "MessageExchangeRequest"),
    /**
     * These four cover the concurrent-execution limit being reached and the daily quota being
     * reached, nearly reached, or too small for the project to be run.
     */
    CONCURRENT_REQUEST_COUNT_EXCEEDED("Limits", "ConcurrentRequestCountExceeded"),
    DAILY_QUOTA_EXCEEDED("Limits", "DailyQuotaExceeded"),
    DAILY_QUOTA_ABOUT_TO_BE_EXCEEDED("Limits", "DailyQuotaAboutToBeExceeded"),
    NOT_ENOUGH_DAILY_QUOTA_TO_EXECUTE_PROJECT("Limits", "NotEnoughDailyQuotaToExecuteProject"),
    READY_API_TEST_SERVER_ERROR_RESPONSE("Error", "ReadyApiTestServerErrorResponse");

    private final String category;
    private final String actionName;

    AnalyticsAction(String category, String actionName) {
        this.category = category;
        this.actionName = actionName;
    }

    public String getCategory() {
        return category;
    }

    public String getActionName() {
        return actionName;
    }
}
