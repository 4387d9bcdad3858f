/*
 * Runs the server with its limits lowered before the start. One test holds the single execution
 * slot with a slow run, checks that a second post is refused with 429, and checks that the counter
 * at the start of server.dat grew by one. The other checks that two later finished runs evict the
 * oldest: its status becomes 404 and its log files are deleted.
 */
package com.welvitro.ready.testserver;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.welvitro.ready.testserver.TestServer.LOG_DIR;
import static com.welvitro.ready.testserver.TestServer.executions;
import static com.welvitro.ready.testserver.TestServer.json;
import static com.welvitro.ready.testserver.TestServer.recipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** max.concurrent.requests=1 and finished.executions.to.store=2, set as JVM system properties. */
public class LimitsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("max.concurrent.requests", "1");
        System.setProperty("finished.executions.to.store", "2");
        TestServer.start();
    }

    /**
     * Reads the first four bytes of server.dat as a big-endian int; a missing file counts as zero,
     * as before any execution has been counted.
     */
    private static int countedExecutions() throws IOException {
        File serverDat = new File(TestServer.HOME, ".readyapi/server.dat");
        if (!serverDat.exists()) {
            return 0;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(serverDat))) {
            return in.readInt();
        }
    }

    /**
     * Matches on a substring of the file name, so it catches both the transaction list named by
     * the id and the HAR files whose names contain it.
     */
    private static String[] harFiles(String executionId) {
        return LOG_DIR.list((dir, name) -> name.contains(executionId));
    }

    @Test
    public void refusesRunsPastMaxConcurrentRequestsAndCountsTestCasesInServerDat() throws Exception {
        int counted = countedExecutions();
        // The slow run keeps the only slot busy, so the next post is refused.
        String running = TestServer.startRunning(recipe("/slow/1000"));
        Response refused = executions().request().post(Entity.json(recipe("/ok")));
        assertEquals(429, refused.getStatus());
        assertTrue(refused.readEntity(String.class).contains("Licensed limit: 1"));
        assertEquals("FINISHED", TestServer.awaitFinished(running).path("status").asText());
        // The recipe holds one test case, so the count rises by exactly one, and the refused post
        // adds nothing.
        assertEquals(counted + 1, countedExecutions());
    }

    @Test
    public void evictsOldestFinishedExecutionWithItsHarFiles() throws Exception {
        String oldest = json(executions().queryParam("async", false).request().post(Entity.json(recipe("/a", "/b"))))
                .path("executionID").asText();
        // Log files appear after the run finishes, so this waits up to 50 × 100 ms until all three
        // exist.
        for (int i = 0; i < 50 && harFiles(oldest).length < 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, harFiles(oldest).length); // the list of transactions and one HAR file per step
        // Two more finished executions fill the store of two and push the oldest out.
        for (int i = 0; i < 2; i++) {
            assertEquals(200, executions().queryParam("async", false).request().post(Entity.json(recipe("/ok"))).getStatus());
        }
        assertEquals(404, executions().path(oldest).path("status").request().get().getStatus());
        // Deleting the files can lag behind the eviction, so this polls too.
        for (int i = 0; i < 50 && harFiles(oldest).length > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, harFiles(oldest).length);
    }
}
