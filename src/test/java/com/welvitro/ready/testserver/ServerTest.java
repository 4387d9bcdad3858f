/*
 * Checks the server as TestServer starts it, through fresh clients that carry their own
 * credentials or none. Basic auth accepts only the user added at start with its password, a server
 * given no port settings refuses to start, and passwords are stored as bcrypt hashes. Https
 * answers with a localhost certificate, OPTIONS and the API listing need no login, and responses
 * carry a wildcard CORS origin.
 */
package com.welvitro.ready.testserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ready.testserver.server.DefaultReadyApiTestServer;

import java.util.Properties;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.welvitro.ready.testserver.TestServer.base;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The server as started: Basic auth, https with the default key store, CORS headers and the API listing.
 */
public class ServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /**
     * Each call builds a new client with only the given credentials, so the shared authenticated
     * client in TestServer plays no part.
     */
    private static Response get(String path, String user, String password) {
        return ClientBuilder.newClient().register(HttpAuthenticationFeature.basic(user, password))
                .target(base).path(path).request().get();
    }

    @Test
    public void acceptsAddedUserAndRefusesWrongPasswordOrUnknownUser() {
        assertEquals(200, get("v1/readyapi/executions", "tester", "secret").getStatus());
        assertEquals(401, get("v1/readyapi/executions", "tester", "wrong").getStatus());
        assertEquals(401, get("v1/readyapi/executions", "nobody", "secret").getStatus());
        // A request with no credentials at all is also answered 401.
        assertEquals(401, ClientBuilder.newClient().target(base).path("v1/readyapi/executions").request().get().getStatus());
    }

    @Test
    public void refusesToStartWithoutPorts() throws Exception {
        // Empty properties hold no port entries, so startServer answers false instead of
        // listening.
        assertFalse(new DefaultReadyApiTestServer(new Users(), new Properties(), new ReadyApiTestServerSecurityManager()).startServer());
    }

    @Test
    public void storesUsersAsBcryptHashes() throws Exception {
        // A new Users object already sees the user added during start, held as a hash with the
        // BCRYPT: prefix rather than as the password.
        assertTrue(new Users().getUsers().getProperty("tester").startsWith("BCRYPT:$2a$"));
    }

    @Test
    public void servesHttpsWithDefaultKeyStore() throws Exception {
        // httpsGet joins the status and the certificate subject with one space.
        assertEquals("200 CN=localhost", TestServer.httpsGet("/v1/readyapi/executions"));
    }

    @Test
    public void optionsNeedsNoLoginAndEveryResponseCarriesCorsHeaders() {
        Response options = ClientBuilder.newClient().target(base).path("v1/readyapi/executions").request().options();
        // Any informational or success status passes, although no credentials were sent.
        assertTrue(options.getStatus() < 300);
        assertEquals("*", options.getHeaderString("Access-Control-Allow-Origin"));
        assertEquals("*", get("v1/readyapi/executions", "tester", "secret").getHeaderString("Access-Control-Allow-Origin"));
    }

    @Test
    public void servesApiListingWithoutLogin() throws Exception {
        Response listing = ClientBuilder.newClient().target(base).path("swagger.json").request().get();
        assertEquals(200, listing.getStatus());
        JsonNode api = TestServer.json(listing);
        assertEquals("basic", api.path("securityDefinitions").path("basicAuth").path("type").asText());
        assertTrue(api.path("paths").has("/v1/readyapi/executions/{executionID}/status"));
    }
}
