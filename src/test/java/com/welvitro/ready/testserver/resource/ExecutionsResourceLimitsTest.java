/*
 * Calls ExecutionsResource directly, without HTTP, with the day's execution count held in memory
 * by Count. A request gets 429 when the quota is used up or is too small for every test case the
 * project would run. A project is charged per test case and per hundred steps, with a warning near
 * the quota, and a synchronous run holds one of the concurrent slots until it ends. JUnit makes a
 * new instance, and so a new Count, for each test, so counts do not carry over between tests.
 */
package com.welvitro.ready.testserver.resource;

import com.welvitro.ready.recipe.teststeps.TestCaseStruct;
import com.welvitro.ready.testserver.TestServer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.welvitro.ready.testserver.TestServer.DAILY_QUOTA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The daily quota and the concurrency limit of ExecutionsResource, with the quota count kept in memory. */
public class ExecutionsResourceLimitsTest {
    /**
     * Every method of this request returns null, so a method with a primitive return type would
     * throw NullPointerException if the resource called it.
     */
    private static final HttpServletRequest REQUEST = (HttpServletRequest) Proxy.newProxyInstance(
            ExecutionsResourceLimitsTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> null);

    private final Count count = new Count();

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start(); // the licence (DAILY_QUOTA) and the settings come from the running program
    }

    private ExecutionsResource resource(int concurrentExecutions) throws Exception {
        // A pool of one worker thread, with the concurrency limit passed separately from the pool
        // size.
        return new ExecutionsResource((ThreadPoolExecutor) Executors.newFixedThreadPool(1), concurrentExecutions, count);
    }

    private static TestCaseStruct recipe(String path) throws Exception {
        // Parses the JSON that TestServer.recipe builds into the struct the resource takes.
        return TestServer.JSON.readValue(TestServer.recipe(path), TestCaseStruct.class);
    }

    private static Response postProject(ExecutionsResource resource, int testCases, int steps) {
        return postProject(resource, testCases, steps, null, null);
    }

    private static Response postProject(ExecutionsResource resource, int testCases, int steps, String testCaseName, String testSuiteName) {
        // Builds one suite S holding cases C0, C1 and so on, each with the given number of delay
        // steps D0, D1 and so on. For example, (2, 1) gives C0 and C1 with one step each.
        StringBuilder xml = new StringBuilder("<soapui-project name='P'><testSuite name='S'>");
        for (int c = 0; c < testCases; c++) {
            xml.append("<testCase name='C").append(c).append("'>");
            for (int s = 0; s < steps; s++) {
                xml.append("<testStep type='delay' name='D").append(s).append("'/>");
            }
            xml.append("</testCase>");
        }
        xml.append("</testSuite></soapui-project>");
        return resource.postProjectExecution(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)),
                testCaseName, testSuiteName, false, null, null, null, null, REQUEST);
    }

    @Test
    public void refusesWith429WhenTheQuotaIsUsedUpOrTooSmallForTheRequest() throws Exception {
        ExecutionsResource resource = resource(5);
        // At DAILY_QUOTA the count reports the quota exceeded, so even a one-step recipe is
        // refused.
        count.executions = DAILY_QUOTA;
        Response exceeded = resource.postRecipeExecution(recipe("/ok"), false, null, REQUEST);
        assertEquals(429, exceeded.getStatus());
        assertTrue(exceeded.getEntity().toString().startsWith("Daily executions quota exceeded"));

        // One execution is left but the project has 2 test cases, so the whole project is refused
        // rather than run in part.
        count.executions = DAILY_QUOTA - 1;
        Response tooSmall = postProject(resource, 2, 1);
        assertEquals(429, tooSmall.getStatus());
        assertTrue(tooSmall.getEntity().toString().startsWith("Not enough daily executions quota left"));
        // empty names run the whole project, and are charged for all its test cases
        assertEquals(429, postProject(resource, 2, 1, "", null).getStatus());
        assertEquals(429, postProject(resource, 2, 1, null, "").getStatus());
        // None of the refused requests was charged, so the count stays where it was set.
        assertEquals(DAILY_QUOTA - 1, count.executions);
    }

    @Test
    public void chargesEachTestCaseAndEveryHundredStepsAndWarnsNearTheQuota() throws Exception {
        // Starts at 9600, which is 96% of the quota. One test case with 100 steps is charged 2,
        // one for the case and one for the hundred steps, giving 9602.
        count.executions = DAILY_QUOTA * 96 / 100;
        Response response = postProject(resource(5), 1, 100);
        assertEquals(200, response.getStatus());
        assertEquals(DAILY_QUOTA * 96 / 100 + 2, count.executions);
        assertTrue(response.getEntity().toString().contains("Daily executions quota almost exceeded"));
    }

    @Test
    public void synchronousRunCountsAgainstTheConcurrencyLimit() throws Exception {
        ExecutionsResource resource = resource(1);
        TestCaseStruct slowRecipe = recipe("/slow/1000");
        // The synchronous run waits on /slow/1000 for about a second on another thread, holding
        // the only slot.
        Thread slow = new Thread(() -> resource.postRecipeExecution(slowRecipe, false, null, REQUEST));
        slow.start();
        // Polls the executions listing up to 50 times, 50 ms apart, until it shows the slow run as
        // RUNNING.
        for (int i = 0; i < 50 && !resource.getExecutions().getEntity().toString().contains("RUNNING"); i++) {
            Thread.sleep(50);
        }
        Response refused = resource.postRecipeExecution(recipe("/ok"), false, null, REQUEST);
        assertEquals(429, refused.getStatus());
        assertTrue(refused.getEntity().toString().startsWith("Too many requests"));
        slow.join();
        // Once the slow run has ended its slot is free, so the next run is accepted.
        assertEquals(200, resource.postRecipeExecution(recipe("/ok"), false, null, REQUEST).getStatus());
    }

    /** The day's count in memory; the quota is used up at DAILY_QUOTA, as in the licence. */
    private static class Count implements TimestampsProvider {
        /**
         * Marked volatile so that a count written on another thread is seen by the test thread.
         */
        volatile int executions;

        @Override
        public int readExecutionsCount() {
            return executions;
        }

        @Override
        public void writeNewTimestamp() {
            executions++;
        }

        @Override
        public boolean dailyQuotaExceeded() {
            // With DAILY_QUOTA at 10000, a count of 10000 reports true and 9999 reports false.
            return executions >= DAILY_QUOTA;
        }
    }
}
