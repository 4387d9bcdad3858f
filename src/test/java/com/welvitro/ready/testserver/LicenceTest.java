package com.welvitro.ready.testserver;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.welvitro.ready.testserver.TestServer.executions;
import static com.welvitro.ready.testserver.TestServer.recipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Behind the program's own licence, which no licence server can grant here. */
public class LicenceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start(false);
    }

    // The first licence check runs 5 s after the start; the start and the first request take about 2 s.
    @Test
    public void refusesExecutionsWith429AndWith403OnceTheLicenceCheckHasRun() throws Exception {
        // Before the licence check runs, the limit is 0, so the first request gets 429.
        Response refused = executions().request().post(Entity.json(recipe("/ok")));
        assertEquals(429, refused.getStatus());
        assertTrue(refused.readEntity(String.class).contains("Licensed limit: 0"));
        // Polls every 100 ms for up to 10 s until the check turns the refusal into 403.
        for (int i = 0; i < 100 && refused.getStatus() != 403; i++) {
            Thread.sleep(100);
            refused = executions().request().post(Entity.json(recipe("/ok")));
        }
        assertEquals(403, refused.getStatus());
        assertTrue(refused.readEntity(String.class).contains("license has expired"));
    }
}
