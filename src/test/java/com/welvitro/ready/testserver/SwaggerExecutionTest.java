/*
 * Posts Swagger 2.0 definitions to executions/swagger and runs them synchronously, expecting one
 * test case per operation in the report's first suite. The target comes from the definition's host
 * or from the endpoint query parameter, and a definition with neither is refused with 400. A
 * definition can also be fetched from a URL, here the server's own swagger.json.
 */
package com.welvitro.ready.testserver;

import com.fasterxml.jackson.databind.JsonNode;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.welvitro.ready.testserver.TestServer.endpoint;
import static com.welvitro.ready.testserver.TestServer.executions;
import static com.welvitro.ready.testserver.TestServer.json;
import static org.junit.Assert.assertEquals;

public class SwaggerExecutionTest {
    /**
     * An operation body with a single 200 response, reused for every operation below.
     */
    private static final String OK = "{\"responses\":{\"200\":{\"description\":\"ok\"}}}";

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /**
     * A null override makes JAX-RS leave the endpoint parameter out, so the definition must supply
     * the target itself.
     */
    private static Response post(String definition, String type, String endpointOverride) {
        return executions().path("swagger").queryParam("async", false).queryParam("endpoint", endpointOverride)
                .request().post(Entity.entity(definition, type));
    }

    private static JsonNode testCases(Response response) throws Exception {
        assertEquals(200, response.getStatus());
        JsonNode report = json(response);
        assertEquals("FINISHED", report.path("status").asText());
        return report.path("testSuiteResultReports").get(0).path("testCaseResultReports");
    }

    @Test
    public void runsOneTestPerOperationAgainstHostOrEndpoint() throws Exception {
        String json = "{\"swagger\":\"2.0\",\"info\":{\"title\":\"Pets\",\"version\":\"1\"},\"host\":\"" + endpoint.substring(7)
                + "\",\"schemes\":[\"http\"],\"paths\":{\"/pets\":{\"get\":" + OK + ",\"post\":" + OK + "},\"/pets/{id}\":{\"get\":"
                + OK.replace("{\"responses", "{\"parameters\":[{\"name\":\"id\",\"in\":\"path\",\"required\":true,\"type\":\"string\"}],\"responses")
                + "}}}";
        JsonNode cases = testCases(post(json, "application/json", null));
        assertEquals(3, cases.size());
        // an operation with a path parameter reaches the endpoint, the parameter sent empty
        for (JsonNode testCase : cases) {
            assertEquals("OK", testCase.path("testStepResultReports").get(0).path("assertionStatus").asText());
        }

        String yaml = "swagger: '2.0'\ninfo:\n  title: Pets\n  version: '1'\npaths:\n  /pets:\n    get:\n"
                + "      responses:\n        '200':\n          description: ok\n";
        assertEquals(1, testCases(post(yaml, "application/yaml", endpoint)).size());
        // This YAML has no host, so without an endpoint the request is refused.
        assertEquals(400, post(yaml, "application/yaml", null).getStatus());

        // the program's own API listing, read from its URL, run against the endpoint
        JsonNode listing = json(ClientBuilder.newClient().target(TestServer.base).path("swagger.json").request().get());
        // Each child of a path node is counted as one operation; for example, a path with get and
        // post adds 2.
        int operations = 0;
        for (JsonNode path : listing.path("paths")) {
            operations += path.size();
        }
        Response fromUrl = executions().path("swagger").queryParam("async", false).queryParam("endpoint", endpoint)
                .queryParam("swaggerEndpoint", TestServer.base + "/swagger.json").request().post(Entity.json(""));
        assertEquals(operations, json(fromUrl).path("testSuiteResultReports").get(0).path("testCaseResultReports").size());
    }
}
