/*
 * Test-run listener that counts test cases and steps per execution ID and charges runs against the
 * daily quota through TestCaseExecutionThrottler. Each test case start, and every 100th step of an
 * execution, checks the quota and then either fails the runner or records one more execution.
 * Cases run by run-test-case steps are followed by attaching this listener before such a step and
 * detaching it after, and their counts go to the calling context's execution ID. Entries stay in
 * the maps until clearExecutionCounts removes them.
 */
package com.welvitro.ready.testserver.resource;

import com.eviware.soapui.impl.wsdl.testcase.WsdlTestRunContext;
import com.eviware.soapui.impl.wsdl.teststeps.WsdlRunTestCaseTestStep;
import com.eviware.soapui.model.support.TestRunListenerAdapter;
import com.eviware.soapui.model.testsuite.TestCaseRunContext;
import com.eviware.soapui.model.testsuite.TestCaseRunner;
import com.eviware.soapui.model.testsuite.TestStep;
import com.eviware.soapui.model.testsuite.TestStepResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCaseExecutionCounter extends TestRunListenerAdapter {
    private static final String QUOTA_EXCEEDED_MESSAGE = "Maximum number of test case executions exceeded";
    private static final String ERROR_COUNTING_MESSAGE = "Error counting executions";
    /**
     * Context property a nested run uses to point to the run that called it.
     */
    private static final String CALLING_CONTEXT_PROPERTY = "#CallingTestRunContext#";
    private static final Logger LOG = LoggerFactory.getLogger(TestCaseExecutionCounter.class);
    /**
     * Per resolved execution ID, how many times countExecution passed the quota check.
     */
    private Map<String, AtomicInteger> casesByExecution = new HashMap<>();
    /**
     * Per resolved execution ID, how many steps have started; drives the charge at every 100th
     * step.
     */
    private Map<String, AtomicInteger> stepsByExecution = new HashMap<>();
    private TestCaseExecutionThrottler throttler;


    public TestCaseExecutionCounter(TestCaseExecutionThrottler throttler) {
        this.throttler = throttler;
    }

    @Override
    public void beforeRun(TestCaseRunner runner, TestCaseRunContext runContext) {
        countExecution(runner, runContext);
    }

    private String resolveExecutionId(TestCaseRunContext runContext) {
        // Only a WsdlTestRunContext caller is used; otherwise the run's own ID, so a nested case
        // adds to its calling run's counts.
        if (runContext.getProperty(CALLING_CONTEXT_PROPERTY) != null && runContext.getProperty(CALLING_CONTEXT_PROPERTY) instanceof WsdlTestRunContext) {
            return ((WsdlTestRunContext) runContext.getProperty(CALLING_CONTEXT_PROPERTY)).getExecutionId();
        } else {
            return runContext.getExecutionId();
        }
    }

    /**
     * The counter is created at 0 on first use and the value after incrementing is returned, so
     * the first call for an ID gives 1.
     */
    private int incrementCounter(String id, Map<String, AtomicInteger> map) {
        AtomicInteger counter = map.get(id);
        if (counter == null) {
            counter = new AtomicInteger();
            map.put(id, counter);
        }
        return counter.incrementAndGet();
    }

    @Override
    public void beforeStep(TestCaseRunner runner, TestCaseRunContext runContext, TestStep step) {
        int index = incrementCounter(resolveExecutionId(runContext), stepsByExecution);
        // Steps are counted per execution ID, not per case: 250 steps in one execution bring extra
        // charges at steps 100 and 200, on top of the charge at each case start.
        if (index != 0 && index % 100 == 0) countExecution(runner, runContext);
        // Before a run-test-case step runs, listen to it and to its target case so the nested
        // case's start and steps are counted as well.
        if (step instanceof WsdlRunTestCaseTestStep) {
            final WsdlRunTestCaseTestStep runTestCaseTestStep = (WsdlRunTestCaseTestStep) step;
            runTestCaseTestStep.addTestRunListener(this);
            runTestCaseTestStep.getTargetTestCase().addTestRunListener(this);
        }
    }

    /**
     * The quota check comes before the increment, so a blocked run writes no timestamp and is not
     * counted. An IOException from the store also fails the run.
     */
    private void countExecution(TestCaseRunner runner, TestCaseRunContext runContext) {
        try {
            if (throttler.quotaExceeded()) {
                runner.fail(QUOTA_EXCEEDED_MESSAGE);
                return;
            }
            throttler.testCaseExecutionStarted();
            incrementCounter(resolveExecutionId(runContext), casesByExecution);
        } catch (IOException e) {
            LOG.error(ERROR_COUNTING_MESSAGE, e);
            runner.fail(ERROR_COUNTING_MESSAGE);
        }
    }

    @Override
    public void afterStep(TestCaseRunner runner, TestCaseRunContext runContext, TestStepResult result) {
        // The step comes from the context; the listeners added in beforeStep are removed here,
        // pairing with that call.
        final TestStep step = runContext.getCurrentStep();
        if (step instanceof WsdlRunTestCaseTestStep) {
            final WsdlRunTestCaseTestStep runTestCaseTestStep = (WsdlRunTestCaseTestStep) step;
            runTestCaseTestStep.removeTestRunListener(this);
            runTestCaseTestStep.getTargetTestCase().removeTestRunListener(this);
        }
    }

    /**
     * 0 for an unknown or cleared ID.
     */
    public int getCasesCounter(String executionID) {
        final AtomicInteger counter = casesByExecution.get(executionID);
        return counter == null ? 0 : counter.intValue();
    }

    public int getStepsCounter(String executionID) {
        final AtomicInteger counter = stepsByExecution.get(executionID);
        return counter == null ? 0 : counter.intValue();
    }

    /**
     * Drops both counters for the ID; later lookups give 0 and a reused ID counts again from 1.
     */
    public void clearExecutionCounts(String executionID) {
        casesByExecution.remove(executionID);
        stepsByExecution.remove(executionID);
    }
}
