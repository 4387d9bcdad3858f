/*
 * Starts the shared test server once and checks the read side of the executions API. The tests
 * cover the report posted to a callback URL, the list and single status of running, finished and
 * pending executions, cancelling by DELETE, and HAR logs. PENDING is a recipe whose data source
 * points outside the allowed paths, so posting it produces an execution held pending on data.csv.
 */
package com.welvitro.ready.testserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.welvitro.ready.testserver.TestServer.callbacks;
import static com.welvitro.ready.testserver.TestServer.endpoint;
import static com.welvitro.ready.testserver.TestServer.executions;
import static com.welvitro.ready.testserver.TestServer.json;
import static com.welvitro.ready.testserver.TestServer.recipe;
import static com.welvitro.ready.testserver.TestServer.startRunning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Callback, list, status, cancel and transaction logs of executions, over HTTP. */
public class ReadingExecutionsTest {
    private static final String PENDING = "{\"testSteps\":[{\"type\":\"DataSource\",\"dataSource\":{\"file\":{\"file\":\"/elsewhere/data.csv\"}}}]}";

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /**
     * With async false the call returns after the run ends, with true it returns at once; either
     * way only the execution id is kept.
     */
    private static String post(String recipe, boolean async) throws Exception {
        return json(executions().queryParam("async", async).request().post(Entity.json(recipe))).path("executionID").asText();
    }

    /**
     * Issues GET on executions/{id}/{path}, for example status or logs.
     */
    private static Response get(String executionId, String path) {
        return executions().path(executionId).path(path).request().get();
    }

    @Test
    public void postsFinishedReportToCallbackUrl() throws Exception {
        String id = json(executions().queryParam("callback", endpoint + "/callback/done").request().post(Entity.json(recipe("/ok"))))
                .path("executionID").asText();
        // The callback arrives after the post returns, so this waits up to 50 × 100 ms for the
        // first body.
        for (int i = 0; i < 50 && callbacks.isEmpty(); i++) {
            Thread.sleep(100);
        }
        JsonNode report = TestServer.JSON.readTree(callbacks.get(0));
        assertEquals(id, report.path("executionID").asText());
        assertEquals("FINISHED", report.path("status").asText());
    }

    @Test
    public void listsRunningFinishedAndPendingExecutions() throws Exception {
        String finished = post(recipe("/ok"), false);
        String running = startRunning(recipe("/slow/1500"));
        String pending = post(PENDING, true);
        Map<String, String> statuses = new HashMap<>();
        for (JsonNode report : json(executions().request().get()).path("projectResultReports")) {
            statuses.put(report.path("executionID").asText(), report.path("status").asText());
        }
        assertEquals("FINISHED", statuses.get(finished));
        assertEquals("RUNNING", statuses.get(running));
        assertEquals("PENDING", statuses.get(pending));
    }

    @Test
    public void reportsStatusOfRunningFinishedAndPendingExecutions() throws Exception {
        String running = startRunning(recipe("/slow/1500"));
        assertEquals("RUNNING", json(get(running, "status")).path("status").asText());
        // The /fail step makes the run FAILED, yet the report still holds both step results.
        String finished = post(recipe("/ok", "/fail"), false);
        JsonNode report = json(get(finished, "status"));
        assertEquals("FAILED", report.path("status").asText());
        assertEquals(2, report.path("testSuiteResultReports").get(0).path("testCaseResultReports").get(0).path("testStepResultReports").size());
        JsonNode pending = json(get(post(PENDING, true), "status"));
        assertEquals("PENDING", pending.path("status").asText());
        assertEquals("data.csv", pending.path("unresolvedFiles").get(0).path("fileName").asText());
        assertEquals(404, get("no-such-execution", "status").getStatus());
    }

    @Test
    public void cancelsRunningAndPendingExecutions() throws Exception {
        String running = startRunning(recipe("/slow/1000", "/ok"));
        // DELETE answers 204 at once, but status answers 200 only once the run has stopped, so it
        // is polled.
        assertEquals(204, executions().path(running).request().delete().getStatus());
        JsonNode report = null;
        for (int i = 0; i < 50 && report == null; i++) {
            Response status = get(running, "status");
            report = status.getStatus() == 200 ? json(status) : null;
            Thread.sleep(100);
        }
        assertEquals("CANCELED", report.path("status").asText());
        // The cancel lands during the first, slow step, so only that step's result is in the
        // report.
        assertEquals(1, report.path("testSuiteResultReports").get(0).path("testCaseResultReports").get(0).path("testStepResultReports").size());

        // A cancelled pending execution is removed outright, so its status is 404 rather than
        // CANCELED.
        String pending = post(PENDING, true);
        assertEquals(204, executions().path(pending).request().delete().getStatus());
        assertEquals(404, get(pending, "status").getStatus());
        assertEquals(404, executions().path("no-such-execution").request().delete().getStatus());
    }

    @Test
    public void servesAllTransactionLogsAndAnswers404ForUnknownTransactionAnd202BeforeTheEnd() throws Exception {
        // The transaction logs are written after the run ends, so logs is polled until it answers
        // 200.
        String finished = post(recipe("/first", "/second"), false);
        JsonNode har = null;
        for (int i = 0; i < 50 && har == null; i++) {
            Response logs = get(finished, "logs");
            har = logs.getStatus() == 200 ? json(logs).path("log") : null;
            Thread.sleep(100);
        }
        // There is one HAR page per step, and the entries follow run order.
        assertEquals(2, har.path("pages").size());
        assertTrue(har.path("entries").get(0).path("request").path("url").asText().endsWith("/first"));
        assertTrue(har.path("entries").get(1).path("request").path("url").asText().endsWith("/second"));
        assertEquals(404, get(finished, "transactions/1").getStatus());

        // While an execution is running or pending, logs answers 202 instead of a log.
        assertEquals(202, get(startRunning(recipe("/slow/1000")), "logs").getStatus());
        assertEquals(202, get(post(PENDING, true), "logs").getStatus());
    }
}
