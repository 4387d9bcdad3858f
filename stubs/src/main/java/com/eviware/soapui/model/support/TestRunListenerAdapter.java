// Stand-in for the test engine: a TestRunListener that does nothing.
package com.eviware.soapui.model.support;

import com.eviware.soapui.model.testsuite.TestCaseRunContext;
import com.eviware.soapui.model.testsuite.TestCaseRunner;
import com.eviware.soapui.model.testsuite.TestRunListener;
import com.eviware.soapui.model.testsuite.TestStep;
import com.eviware.soapui.model.testsuite.TestStepResult;

/**
 * Lacks the afterRun hook that SoapUI's adapter implements for a run's end.
 */
public class TestRunListenerAdapter implements TestRunListener {
    @Override
    public void beforeRun(TestCaseRunner runner, TestCaseRunContext context) {
    }

    @Override
    public void beforeStep(TestCaseRunner runner, TestCaseRunContext context, TestStep step) {
    }

    @Override
    public void afterStep(TestCaseRunner runner, TestCaseRunContext context, TestStepResult result) {
    }
}
