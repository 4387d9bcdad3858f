/*
 * Tracks test executions in three stores: live runners keyed by execution ID, a capacity-bounded
 * map of finished result reports, and a list of pending executions waiting on file dependencies.
 * Runners are added through registerRunner and moved to the finished map by markFinished; pending
 * entries are added and removed by callers. Status, listing and cancel requests look an ID up in
 * these stores in a fixed order and turn the result into an HTTP Response, often JSON from the
 * shared ObjectMapper. When a finished report is evicted, its execution counts are cleared and an
 * expiry message is posted on the event bus. Running-status responses can carry a daily-quota
 * warning appended after the report.
 */
package com.welvitro.ready.testserver.resource.execution;

import com.eviware.soapui.model.testsuite.TestRunner;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.analytics.Analytics;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.ready.testserver.EvictingHashMap;
import com.welvitro.ready.testserver.ExpiredExecutionMessage;
import com.welvitro.ready.testserver.GuiceResourceProvider;
import com.welvitro.ready.testserver.analytics.AnalyticsAction;
import com.welvitro.ready.testserver.model.ProjectResultReport;
import com.welvitro.ready.testserver.resource.ExecutionsResource;
import com.welvitro.ready.testserver.resource.TestCaseExecutionCounter;
import com.welvitro.ready.testserver.resource.TestCaseExecutionThrottler;
import com.welvitro.ready.testserver.resource.execution.pending.PendingExecution;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Executions {

    private static Logger logger = LoggerFactory.getLogger(Executions.class);
    private static final String dailyQuotaAlmostExceededMessage = "Daily executions quota almost exceeded. Licensed quota: %d, quota left: %d";
    private static final String dailyQuotaExceededMessage = "Daily executions quota exceeded. Licensed quota: %d";
    public static final String EXECUTIONS_TO_STORE_PROPERTY = "executions.to.store";

    public static final int DEFAULT_EXECUTIONS_TO_STORE = 20;
    public static final String FINISHED_EXECUTIONS_TO_STORE_PROPERTY = "finished.executions.to.store";
    public static final int DEFAULT_FINISHED_EXECUTIONS_TO_STORE = 200;

    private TestCaseExecutionCounter executionCounter;
    private final EvictingHashMap<String, TestRunner> runners;
    /**
     * A copy-on-write list lets the loops below iterate over a snapshot while other threads add or
     * remove pending executions, without a ConcurrentModificationException.
     */
    private final List<PendingExecution> pendingExecutions = new CopyOnWriteArrayList<PendingExecution>();
    private final EvictingHashMap<String, ProjectResultReport> finishedReports;
    private final ObjectMapper mapper;

    /**
     * Both capacities come from custom properties; the running-executions capacity is also raised
     * to at least the allowed concurrent users.
     */
    public Executions(ObjectMapper mapper, TestCaseExecutionCounter executionCounter) {
        this(mapper, executionCounter, getExecutionsToStore(),  GuiceResourceProvider
                .getCustomProperty(FINISHED_EXECUTIONS_TO_STORE_PROPERTY, DEFAULT_FINISHED_EXECUTIONS_TO_STORE));
    }

    public Executions(ObjectMapper mapper, TestCaseExecutionCounter executionCounter,
                      int executionsToStore, int finishedToStore) {
        this.mapper = mapper;
        this.executionCounter = executionCounter;
        runners = new EvictingHashMap<String, TestRunner>(executionsToStore);
        finishedReports = createFinishedReportsMap(finishedToStore);
    }

    private EvictingHashMap<String, ProjectResultReport> createFinishedReportsMap(int finishedToStore) {
        // The subclass reads QUEUE and numberOfResultsToStore from EvictingHashMap, and the check
        // runs only for a new key, so re-putting an existing ID never expires anything. For
        // example, with capacity 200 and 200 IDs stored, a 201st new ID clears the counts of the
        // head ID and posts its ExpiredExecutionMessage before super.put runs.
        return new EvictingHashMap<String, ProjectResultReport>(finishedToStore) {
            @Override
            public synchronized ProjectResultReport put(@Nonnull String key, @Nonnull ProjectResultReport value) {
                //when the map is full, a new execution evicts the oldest one (head of the queue)
                if (!containsKey(key) && QUEUE.size() >= numberOfResultsToStore) {
                    String id = QUEUE.peek();
                    executionCounter.clearExecutionCounts(id);
                    ReadyApiCoreModule.getEventBus().postAsync(new ExpiredExecutionMessage(id));
                }
                return super.put(key, value);
            }
        };
    }

    /**
     * Example: with 30 allowed concurrent users and the property left at the default 20, a warning
     * is logged and 30 is returned; with 10 users, 20 is returned unchanged.
     */
    private static int getExecutionsToStore() {
        int concurrentUsers = GuiceResourceProvider.getUserLimits().getAllowedConcurrentUsers();
        int executionsToStore = GuiceResourceProvider.getCustomProperty(EXECUTIONS_TO_STORE_PROPERTY, DEFAULT_EXECUTIONS_TO_STORE);

        if(concurrentUsers > executionsToStore) {
            logger.warn("{} set to a lower value ({}) than the number of concurrent requests ({}) - " +
                    "increasing to match the latter", EXECUTIONS_TO_STORE_PROPERTY, executionsToStore, concurrentUsers);

            return concurrentUsers;
        }

        return executionsToStore;
    }


    TestCaseExecutionCounter getExecutionCounter() {
        return executionCounter;
    }

    public void addPendingExecution(PendingExecution pendingExecution) {
        pendingExecutions.add(pendingExecution);
    }

    /**
     * The list holds running executions in getOrderedExecutions order, then finished reports, then
     * pending ones. An ID with no runner at lookup time is skipped. Since markFinished stores the
     * report before removing the runner, an execution can briefly appear both as running and as
     * finished.
     */
    public List<ProjectResultReport> createExecutionsReport() {
        List<ProjectResultReport> reports = new ArrayList<ProjectResultReport>();

        for (String id : runners.getOrderedExecutions()) {
            TestRunner runner = runners.get(id);
            if (runner != null) {
                reports.add(new ProjectResultReport(runner, id));
            }
        }

        for (ProjectResultReport result : this.finishedReports.values()) {
            reports.add(result);
        }

        for (PendingExecution pending : pendingExecutions) {
            reports.add(ProjectResultReport.makePendingProjectResultReport(pending.getExecutionID(), pending.getUnresolvedFileStructs()));
        }

        return reports;
    }


    /**
     * A running execution is cancelled and dropped from runners, but no finished report is stored
     * for it here. An ID that is not running is looked up among pending executions instead, giving
     * 204 or 404.
     */
    public Response cancelExecution(String executionId) {
        TestRunner runner = runners.get(executionId);

        if (runner == null) {
            return cancelPendingExecution(executionId);
        }

        runner.cancel("Cancellation requested");
        runners.remove(executionId);
        return Response.noContent().build();
    }

    /**
     * Finished reports are checked before runners, so an ID present in both during markFinished
     * yields the stored final report. executionStatus stays null for finished, pending and unknown
     * IDs, and the finally block tracks the analytics action even when serialization throws.
     */
    public Response createExecutionReport(String projectExecutionId, TestCaseExecutionThrottler testCaseExecutionThrottler) throws IOException {
        String executionStatus = null;
        try {
            if (finishedReports.containsKey(projectExecutionId)) {
                return ResponseBuilder.responseWith(Response.Status.OK).withContent(toJson(finishedReports.get(projectExecutionId))).build();
            }

            TestRunner runner = runners.get(projectExecutionId);
            if (runner == null) {
                return createPendingExecutionResponse(projectExecutionId);
            }

            executionStatus = String.valueOf(runner.getStatus());
            return buildRunningExecutionResponse(projectExecutionId, runner, testCaseExecutionThrottler);
        } finally {
            Analytics.trackAction(
                    AnalyticsAction.EXECUTION_STATUS_REQUEST.getCategory(),
                    AnalyticsAction.EXECUTION_STATUS_REQUEST.getActionName(),
                    "executionStatus", executionStatus);
        }
    }

    /**
     * Both pending and running executions answer 202 with a fixed text. Finished reports are not
     * consulted, so once markFinished has removed the runner, the ID gets 404 unless it is also in
     * the pending list.
     */
    public Response createPendingOrRunningExecutionResponse(String projectExecutionId) throws IOException {
        TestRunner runner = runners.get(projectExecutionId);
        if (runner == null) {
            for (PendingExecution pendingExecution : pendingExecutions) {
                if (pendingExecution.getExecutionID().equals(projectExecutionId)) {
                    return ResponseBuilder.responseWith(Response.Status.ACCEPTED.getStatusCode()).withContent("Execution is pending due to missing file dependencies.").build();
                }
            }

            return ResponseBuilder.responseWith(Response.Status.NOT_FOUND).withAnalyticsMessage("No matching execution found").build();
        }

        return ResponseBuilder.responseWith(Response.Status.ACCEPTED.getStatusCode()).withContent("Execution is in progress.").build();
    }


    private Response cancelPendingExecution(String executionId) {
        for (PendingExecution pendingExecution : pendingExecutions) {
            if (pendingExecution.getExecutionID().equals(executionId)) {
                // Removing inside the loop is allowed because the copy-on-write iterator works on
                // a snapshot, and the method returns right away.
                pendingExecutions.remove(pendingExecution);
                return ResponseBuilder.responseWith(Response.Status.NO_CONTENT).build();
            }
        }

        return ResponseBuilder.responseWith(Response.Status.NOT_FOUND).withAnalyticsMessage("No matching execution found").build();
    }

    Response buildRunningExecutionResponse(String projectExecutionId, TestRunner runner, TestCaseExecutionThrottler testCaseExecutionThrottler) throws IOException {
        String report = buildReportJson(projectExecutionId, runner);
        // The warning text, if any, follows the JSON; because toJson ends with a newline, the
        // warning starts on its own line, and with no warning the body is just the JSON.
        return ResponseBuilder.responseWith(Response.Status.OK.getStatusCode()).withContent(report + buildQuotaWarning(testCaseExecutionThrottler)).build();
    }

    private String buildQuotaWarning(TestCaseExecutionThrottler testCaseExecutionThrottler) throws IOException {
        StringBuilder quotaWarning = new StringBuilder();
        // The exceeded check takes precedence, so at most one warning is appended and one
        // analytics action tracked; when neither applies the result is an empty string.
        if (testCaseExecutionThrottler.quotaExceeded()) {
            quotaWarning.append(getDailyQuotaExceededMessage());
            logger.warn(quotaWarning.toString());
            Analytics.trackAction(AnalyticsAction.DAILY_QUOTA_EXCEEDED.getCategory(), AnalyticsAction.DAILY_QUOTA_EXCEEDED.getActionName());
        } else if (isDailyQuotaAlmostExceeded(testCaseExecutionThrottler)) {
            quotaWarning.append(getDailyQuotaAlmostExceededMessage(testCaseExecutionThrottler));
            logger.warn(quotaWarning.toString());
            Analytics.trackAction(AnalyticsAction.DAILY_QUOTA_ABOUT_TO_BE_EXCEEDED.getCategory(), AnalyticsAction.DAILY_QUOTA_ABOUT_TO_BE_EXCEEDED.getActionName());
        }
        return quotaWarning.toString();
    }

    String getDailyQuotaExceededMessage() {
        return String.format(dailyQuotaExceededMessage, GuiceResourceProvider.getUserLimits().getDailyExecutionsQuota());
    }

    private String getDailyQuotaAlmostExceededMessage(TestCaseExecutionThrottler testCaseExecutionThrottler) throws IOException {
        return String.format(dailyQuotaAlmostExceededMessage, GuiceResourceProvider.getUserLimits().getDailyExecutionsQuota(), getRemainingDailyQuota(testCaseExecutionThrottler));
    }

    private int getRemainingDailyQuota(TestCaseExecutionThrottler testCaseExecutionThrottler) throws IOException {
        // Example: a quota of 100 with 90 executions read gives 10 left.
        return GuiceResourceProvider.getUserLimits().getDailyExecutionsQuota() - testCaseExecutionThrottler.readExecutionsCount();
    }

    private boolean isDailyQuotaAlmostExceeded(TestCaseExecutionThrottler testCaseExecutionThrottler) throws IOException {
        // The ratio is a percentage, so 90 executions of a quota of 100 gives 90.0, which is
        // compared with ExecutionsResource.QUOTA_WARNING_LEVEL. With a quota of zero the float
        // division yields Infinity (true) or, with zero executions, NaN (false).
        float quotaUsedRatio = ((float) testCaseExecutionThrottler.readExecutionsCount() / (float) GuiceResourceProvider.getUserLimits().getDailyExecutionsQuota() * 100);
        return quotaUsedRatio > ExecutionsResource.QUOTA_WARNING_LEVEL;
    }

    /**
     * Only the pending list is searched; a matching entry answers 200 with a pending-state report
     * in JSON, anything else 404.
     */
    public Response createPendingExecutionResponse(String projectExecutionId) throws JsonProcessingException {
        for (PendingExecution pendingExecution : pendingExecutions) {
            if (pendingExecution.getExecutionID().equals(projectExecutionId)) {
                return ResponseBuilder.responseWith(Response.Status.OK.getStatusCode()).withContent(serializePendingExecution(pendingExecution)).build();
            }
        }
        return ResponseBuilder.responseWith(Response.Status.NOT_FOUND).withAnalyticsMessage("No matching execution found").build();
    }

    private String serializePendingExecution(PendingExecution pendingExecution) throws JsonProcessingException {
        return toJson(ProjectResultReport.makePendingProjectResultReport(pendingExecution.getExecutionID(),
                pendingExecution.getUnresolvedFileStructs()));
    }

    /**
     * Returns the live list itself, so a caller's changes affect this object directly.
     */
    public List<PendingExecution> getPendingExecutions() {
        return pendingExecutions;
    }

    public void removePendingExecution(PendingExecution pending) {
        pendingExecutions.remove(pending);
    }

    void markFinished(String projectExecutionId, ProjectResultReport resultReport) {
        // The report is added before the runner is removed, so the ID is always in one of the maps.
        finishedReports.put(projectExecutionId, resultReport);
        runners.remove(projectExecutionId);
    }

    public boolean isFinished(String projectExecutionId) {
        return finishedReports.containsKey(projectExecutionId);
    }

    private String buildReportJson(String projectExecutionId, TestRunner runner) throws JsonProcessingException {
        // A stored finished report is preferred over the live runner, covering the window in
        // markFinished where the ID is in both maps; otherwise a report is built from the runner's
        // current state.
        ProjectResultReport projectResultReport = finishedReports.get(projectExecutionId);
        if (projectResultReport == null) {
            projectResultReport = new ProjectResultReport(runner, projectExecutionId);
        }
        return toJson(projectResultReport);
    }

    String toJson(ProjectResultReport projectResultReport) throws JsonProcessingException {
        // The trailing newline separates the JSON from any quota warning appended by
        // buildRunningExecutionResponse.
        return mapper.writeValueAsString(projectResultReport) + "\n";
    }

    void registerRunner(String executionId, TestRunner runner) {
        // A registered ID becomes visible to status, cancel and listing requests until
        // markFinished or cancelExecution removes it.
        runners.put(executionId, runner);
    }

}
