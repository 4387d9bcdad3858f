/*
 * Reacts to a finished execution by walking every test case runner under the execution's runner.
 * Each non-discarded message-exchange step result is persisted through MessageExchangeWriter, and
 * the transaction ids it returns are collected in run order. The ids are then written,
 * comma-joined, to a file named by the execution id in the execution log directory. An IOException
 * from either step is logged and stops the handler without reaching the event bus.
 */
package com.welvitro.ready.testserver;

import com.eviware.soapui.model.testsuite.MessageExchangeTestStepResult;
import com.eviware.soapui.model.testsuite.ProjectRunner;
import com.eviware.soapui.model.testsuite.TestCaseRunner;
import com.eviware.soapui.model.testsuite.TestRunner;
import com.eviware.soapui.model.testsuite.TestStepResult;
import com.eviware.soapui.model.testsuite.TestSuiteRunner;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.ready.testserver.log.MessageExchangeWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the HAR log of each request step of a finished execution, and the execution's file of
 * comma-separated transaction ids that the readers and ExpiredExecutionHandler use.
 */
@ReadyApiEventHandler
public class TestStepResultHandler {
    private static Logger log = LoggerFactory.getLogger(TestStepResultHandler.class);

    private final MessageExchangeWriter messageExchangeWriter;

    @Inject
    public TestStepResultHandler(MessageExchangeWriter messageExchangeWriter) {
        this.messageExchangeWriter = messageExchangeWriter;
    }

    @Handler
    public void handleExecutionFinished(ProjectExecutionFinishedMessage message) {
        String executionId = message.getExecutionID();
        try {
            List<String> transactionIds = new ArrayList<>();
            for (TestCaseRunner testCaseRunner : collectTestCaseRunners(message.getTestRunner())) {
                for (TestStepResult result : testCaseRunner.getResults()) {
                    // Only message-exchange results carry a request and response to log; results
                    // marked discarded are skipped.
                    if (result instanceof MessageExchangeTestStepResult && !result.isDiscarded()) {
                        String id = messageExchangeWriter.persistMessageExchange((MessageExchangeTestStepResult) result, executionId);
                        // An empty id means nothing was stored for this step, so it is left out
                        // instead of producing an empty entry such as a,,b.
                        if (!id.isEmpty()) {
                            transactionIds.add(id);
                        }
                    }
                }
            }
            // The file is still written when no transaction was recorded, and is then empty.
            File logFile = new File(GuiceResourceProvider.getExecutionLogDirectory(), executionId);
            FileUtils.writeStringToFile(logFile, String.join(",", transactionIds), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Failed to write transaction logs for execution with id: " + executionId, e);
        }
    }

    /**
     * Flattens the runner tree: a project runner contributes the case runners of each of its suite
     * runners, a suite runner its own case runners, and a case runner itself. Any other runner
     * type gives an empty list, so nothing is logged for it.
     */
    private List<TestCaseRunner> collectTestCaseRunners(TestRunner runner) {
        List<TestCaseRunner> testCaseRunners = new ArrayList<>();
        if (runner instanceof ProjectRunner) {
            for (TestSuiteRunner testSuiteRunner : ((ProjectRunner) runner).getResults()) {
                testCaseRunners.addAll(testSuiteRunner.getResults());
            }
        } else if (runner instanceof TestSuiteRunner) {
            testCaseRunners.addAll(((TestSuiteRunner) runner).getResults());
        } else if (runner instanceof TestCaseRunner) {
            testCaseRunners.add((TestCaseRunner) runner);
        }
        return testCaseRunners;
    }
}
