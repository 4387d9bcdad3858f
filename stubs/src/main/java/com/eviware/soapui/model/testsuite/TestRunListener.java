// Stand-in for the test engine: told when a test case run starts and around each of its steps.
package com.eviware.soapui.model.testsuite;

/**
 * There is no afterRun here, unlike SoapUI, whose listeners are also told when a run ends.
 */
public interface TestRunListener {
    void beforeRun(TestCaseRunner runner, TestCaseRunContext context);

    void beforeStep(TestCaseRunner runner, TestCaseRunContext context, TestStep step);

    void afterStep(TestCaseRunner runner, TestCaseRunContext context, TestStepResult result);
}
