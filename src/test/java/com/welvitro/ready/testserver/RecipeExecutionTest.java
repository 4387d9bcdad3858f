/*
 * Runs JSON recipes through the executions API against the local endpoint that TestServer starts
 * once per JVM, and reads the JSON report the server answers with. A synchronous run of one POST
 * step to /ok must finish with the step's assertion OK, and its transaction log must be readable
 * from the step's link. A step to /fail must turn the run FAILED, and unreadable bodies or a bad
 * callback are refused with 400.
 */
package com.welvitro.ready.testserver;

import com.fasterxml.jackson.databind.JsonNode;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.welvitro.ready.testserver.TestServer.executions;
import static com.welvitro.ready.testserver.TestServer.json;
import static com.welvitro.ready.testserver.TestServer.recipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RecipeExecutionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void runsRecipeSynchronouslyAndKeepsItsTransactionLog() throws Exception {
        // With async=false the POST answers only after the run ends, so the body is the final
        // report rather than an execution id.
        Response response = executions().queryParam("async", false).request().post(Entity.json(recipe("/ok")));
        assertEquals(200, response.getStatus());
        JsonNode report = json(response);
        assertEquals("FINISHED", report.path("status").asText());
        JsonNode step = report.path("testSuiteResultReports").get(0).path("testCaseResultReports").get(0)
                .path("testStepResultReports").get(0);
        assertEquals("OK", step.path("assertionStatus").asText());

        String link = step.path("messageExchange").asText();
        JsonNode har = null;
        // The log may not be stored yet when the report comes back, so it is fetched up to 50
        // times, 100 ms apart, about 5 s in all, until a 200 answer. The /executions/ prefix is
        // cut from the link so the rest resolves under the executions target.
        for (int i = 0; i < 50 && har == null; i++) {
            Response log = TestServer.executions().path(link.substring("/executions/".length())).request().get();
            har = log.getStatus() == 200 ? json(log) : null;
            Thread.sleep(100);
        }
        JsonNode entry = har.path("log").path("entries").get(0);
        assertEquals("POST", entry.path("request").path("method").asText());
        assertEquals(200, entry.path("response").path("status").asInt());
        // The endpoint echoes the request path in its body, so the logged response text must hold
        // "path":"/ok".
        assertTrue(entry.path("response").path("content").path("text").asText().contains("\"path\":\"/ok\""));
    }

    @Test
    public void failingRequestFailsTheRun() throws Exception {
        JsonNode report = json(executions().queryParam("async", false).request().post(Entity.json(recipe("/fail"))));
        assertEquals("FAILED", report.path("status").asText());
    }

    @Test
    public void refusesEmptyMalformedAndBadCallbackRecipes() {
        // An empty body, a JSON body cut off mid-array and a callback that is not a URL each get
        // 400.
        assertEquals(400, executions().request().post(Entity.entity("", MediaType.APPLICATION_JSON)).getStatus());
        assertEquals(400, executions().request().post(Entity.json("{\"testSteps\": [")).getStatus());
        assertEquals(400, executions().queryParam("callback", "not a url").request().post(Entity.json(recipe("/ok"))).getStatus());
    }
}
