/*
 * Starts the server under test once per JVM, together with a small HTTP endpoint on localhost that
 * the recipes call, and gives the tests helpers to reach both. start writes a properties file with
 * two free ports and the test directories, and adds the user tester. It builds the server with the
 * licence factory replaced by one that grants DAILY_QUOTA, runs it on its own thread, and waits
 * for its security manager before allowing exit. endpoint, base, httpsBase and the authenticated
 * client are set there, so executions, recipe, startRunning, awaitFinished and httpsGet work only
 * after start.
 */
package com.welvitro.ready.testserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.util.Modules;
import com.sun.net.httpserver.HttpServer;
import com.welvitro.ready.license.LicenseInfo;
import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.ready.license.protection.LicensedModule;
import com.welvitro.ready.testserver.server.DefaultReadyApiTestServer;
import com.welvitro.ready.testserver.server.ReadyApiTestServerModule;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * Starts the program once per test JVM the way the start class joins it, behind a licence that the
 * test's own Guice module grants, with a small HTTP endpoint on localhost as the API under test
 * (paths starting /fail answer 500, /slow/MS answers after MS milliseconds, at most 5 s).
 */
public final class TestServer {
    /**
     * The daily quota that the granted licence reports, which tests compare execution counts
     * against.
     */
    public static final int DAILY_QUOTA = 10000;
    public static final File HOME = new File(System.getProperty("user.home"));
    public static final File ALLOWED_DIR = new File(HOME, "allowed");
    public static final File REPOSITORY_DIR = new File(HOME, "repository");
    public static final File LOG_DIR = new File(HOME, "logs");
    /**
     * Bodies of requests to /callback paths, appended from the endpoint's worker threads, which is
     * why the list is thread-safe.
     */
    public static final List<String> callbacks = new CopyOnWriteArrayList<>();
    public static final ObjectMapper JSON = new ObjectMapper();

    public static String endpoint;
    public static String base;
    public static String httpsBase;
    /**
     * Non-null once start has run, which makes any later call to start return at once.
     */
    private static DefaultReadyApiTestServer server;
    /**
     * Carries Basic credentials for tester/secret and multipart support, and is used by
     * executions.
     */
    private static Client client;

    static {
        // each test class runs in a JVM of its own, on a home directory of its own
        FileUtils.deleteQuietly(HOME);
    }

    private TestServer() {
    }

    public static void start() throws Exception {
        start(true);
    }

    /** Unlicensed, the program runs with the licence stand-in, which always refuses. */
    public static synchronized void start(boolean licensed) throws Exception {
        // A repeated call returns here whatever licensed says, so the first call's choice holds
        // for the whole JVM.
        if (server != null) {
            return;
        }
        ALLOWED_DIR.mkdirs();
        REPOSITORY_DIR.mkdirs();
        startEndpoint();
        // Each port is found by binding port 0 and closing the socket again, which leaves the port
        // for the server to bind.
        int httpPort = freePort();
        int httpsPort = freePort();
        File propertyFile = new File(HOME, ReadyApiTestServerStarter.PROPERTIES_FILE_NAME);
        FileUtils.writeStringToFile(propertyFile, "server.port.http=" + httpPort + "\nserver.port.https=" + httpsPort
                + "\nallowed.file.paths=" + ALLOWED_DIR + "\ntest.execution.log.dir=" + LOG_DIR
                + "\nrepository.default=" + REPOSITORY_DIR + "\nrepository.default.cache=true\n", StandardCharsets.UTF_8);
        // Read back through the starter so the server gets the settings as the start class would
        // load them.
        Properties properties = ReadyApiTestServerStarter.loadProperties(propertyFile);
        new Users().addUser("tester", "secret");
        ReadyApiTestServerSecurityManager securityManager = new ReadyApiTestServerSecurityManager();
        ReadyApiTestServerModule module = new ReadyApiTestServerModule(properties);
        // When licensed, Modules.override replaces the module's LicenseManagerServiceFactory
        // binding with LicensedFactory; otherwise the module is used unchanged.
        server = ReadyApiTestServerStarter.createServer(properties, !licensed ? module : Modules.override(module)
                .with(binder -> binder.bind(LicenseManagerServiceFactory.class).toInstance(new LicensedFactory())), securityManager);
        // startServer runs on a thread of its own, so start goes on without waiting for the ports
        // to open.
        new Thread(server::startServer).start();
        base = "http://localhost:" + httpPort;
        httpsBase = "https://localhost:" + httpsPort;
        client = ClientBuilder.newBuilder().register(MultiPartFeature.class)
                .register(HttpAuthenticationFeature.basic("tester", "secret")).build();
        // Polls up to 100 times, 100 ms apart, about 10 s, for the server to install its security
        // manager, and goes on regardless after that.
        for (int i = 0; i < 100 && System.getSecurityManager() == null; i++) {
            Thread.sleep(100);
        }
        // The forked test JVM ends with System.exit, which the installed security manager refuses otherwise.
        securityManager.allowExit();
    }

    /** The executions API, authenticated as the test user. */
    public static WebTarget executions() {
        return client.target(base).path("v1/readyapi/executions");
    }

    public static JsonNode json(Response response) throws IOException {
        // Reads the whole entity as text, which consumes the response, and then parses it.
        return JSON.readTree(response.readEntity(String.class));
    }

    /** A recipe of one POST request step per path on the endpoint. */
    public static String recipe(String... paths) {
        StringBuilder steps = new StringBuilder();
        for (String path : paths) {
            // A comma goes before every step but the first. For example, recipe("/a", "/b") yields
            // two steps posting to endpoint/a and endpoint/b, and no paths yield an empty
            // testSteps array.
            steps.append(steps.length() == 0 ? "" : ",").append("{\"type\":\"REST Request\",\"method\":\"POST\",\"URL\":\"")
                    .append(endpoint).append(path).append("\"}");
        }
        return "{\"testSteps\":[" + steps + "]}";
    }

    /** Posts a recipe to run asynchronously, reads its status until it is RUNNING and answers its execution id. */
    public static String startRunning(String recipe) throws Exception {
        // No async parameter is sent, so the answer carries an execution id rather than a finished
        // report.
        String executionId = json(executions().request().post(Entity.json(recipe))).path("executionID").asText();
        // At most 50 polls, 50 ms apart, about 2.5 s; the id is returned even if RUNNING was never
        // seen.
        for (int i = 0; i < 50 && !"RUNNING".equals(json(executions().path(executionId).path("status").request().get())
                .path("status").asText()); i++) {
            Thread.sleep(50);
        }
        return executionId;
    }

    /** Reads the status of an asynchronous execution until it is no longer running. */
    public static JsonNode awaitFinished(String executionId) throws Exception {
        JsonNode report = null;
        for (int i = 0; i < 100; i++) {
            report = json(executions().path(executionId).path("status").request().get());
            // INITIALIZED counts as not yet finished, just like RUNNING.
            if (!"RUNNING".equals(report.path("status").asText()) && !"INITIALIZED".equals(report.path("status").asText())) {
                return report;
            }
            Thread.sleep(100);
        }
        // After 100 polls, about 10 s, the last report is returned even if the run has not
        // finished.
        return report;
    }

    /** Sends an authenticated GET over https, trusting any certificate; answers the status and the server's certificate. */
    public static String httpsGet(String path) throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A trust manager that accepts every chain, together with the verifier below that accepts
        // every host name, lets the default key store's certificate through for this connection
        // only.
        sslContext.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(httpsBase + path).openConnection();
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        // The Jersey client is not used here, so the Basic header is built by hand from
        // tester:secret.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("tester:secret".getBytes()));
        int status = connection.getResponseCode();
        // The first certificate is the server's own. For example, a 200 answer with subject
        // CN=localhost gives "200 CN=localhost".
        return status + " " + ((X509Certificate) connection.getServerCertificates()[0]).getSubjectX500Principal().getName();
    }

    private static void startEndpoint() throws IOException {
        // Port 0 picks a free port, and backlog 0 uses the system default.
        HttpServer endpointServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        endpointServer.createContext("/", exchange -> {
            // The body is read in full before answering, so its length can be reported.
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow/")) {
                // substring(6) drops "/slow/". For example, /slow/1000 waits 1000 ms, while
                // /slow/9000 is capped at 5000 ms.
                sleep(Math.min(5000, Long.parseLong(path.substring(6))));
            }
            if (path.startsWith("/callback")) {
                callbacks.add(body);
            }
            // For example, an empty POST to /ok is answered with {"path":"/ok","received":0};
            // received counts the characters of the body.
            byte[] answer = ("{\"path\":\"" + path + "\",\"received\":" + body.length() + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Any path starting with /fail, not only /fail itself, gets 500, and every other path
            // gets 200.
            exchange.sendResponseHeaders(path.startsWith("/fail") ? 500 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        // A cached pool, so a slow request does not hold up the others.
        endpointServer.setExecutor(Executors.newCachedThreadPool());
        endpointServer.start();
        endpoint = "http://localhost:" + endpointServer.getAddress().getPort();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interruption is not lost to the caller.
            Thread.currentThread().interrupt();
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Grants the licence that the program's own stand-in always refuses. */
    static class LicensedFactory extends LicenseManagerServiceFactory {
        @Override
        public LicenseManagerService getLicenseManagerServiceForModule(LicensedModule module) {
            return new LicenseManagerService() {
                @Override
                public LicenseInfo getLicenseInfo() {
                    return new LicenseInfo(DAILY_QUOTA);
                }

                @Override
                public void runtimeExpiration() {
                }
            };
        }
    }
}
