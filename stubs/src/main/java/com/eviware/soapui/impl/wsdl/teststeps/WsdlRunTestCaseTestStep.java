// Stand-in for the test engine: runs another test case (config targetTestCase, a case name looked up
// in this step's suite, then in the project) in the caller's run, with #CallingTestRunContext# set
// to the caller's context; listeners added to this step are told too.
package com.eviware.soapui.impl.wsdl.teststeps;

import com.eviware.soapui.config.TestStepConfig;
import com.eviware.soapui.impl.wsdl.WsdlTestSuite;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCase;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCaseRunner;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestRunContext;
import com.eviware.soapui.model.testsuite.TestCaseRunner;
import com.eviware.soapui.model.testsuite.TestRunListener;
import com.eviware.soapui.model.testsuite.TestRunner.Status;
import com.eviware.soapui.model.testsuite.TestStepResult;
import com.eviware.soapui.model.testsuite.TestStepResult.TestStepStatus;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class WsdlRunTestCaseTestStep extends WsdlTestStep {
    private final Set<TestRunListener> listeners = new CopyOnWriteArraySet<>();

    public WsdlRunTestCaseTestStep(WsdlTestCase testCase, TestStepConfig config) {
        super(testCase, config);
    }

    public void addTestRunListener(TestRunListener listener) {
        listeners.add(listener);
    }

    public void removeTestRunListener(TestRunListener listener) {
        listeners.remove(listener);
    }

    // Null when no case has the target name.
    public WsdlTestCase getTargetTestCase() {
        String target = getConfig().getAttribute("targetTestCase");
        WsdlTestCase found = getTestCase().getTestSuite().getTestCaseByName(target);
        for (WsdlTestSuite testSuite : getTestCase().getTestSuite().getProject().getTestSuiteList()) {
            found = found != null ? found : testSuite.getTestCaseByName(target);
        }
        return found;
    }

    @Override
    public TestStepResult run(TestCaseRunner runner, WsdlTestRunContext context) {
        WsdlTestStepResult result = new WsdlTestStepResult(this);
        WsdlTestCase target = getTargetTestCase();
        if (target == null) {
            return result.finish(TestStepStatus.FAILED, "Target test case [" + getConfig().getAttribute("targetTestCase") + "] not found");
        }
        // Nothing is copied back to this step after the target runs, unlike SoapUI, which returns
        // the chosen properties of the target case.
        WsdlTestCaseRunner targetRunner = new WsdlTestCaseRunner(target, context, listeners);
        targetRunner.getRunContext().setProperty("#CallingTestRunContext#", context);
        targetRunner.start(false);
        Status status = targetRunner.getStatus();
        return status == Status.FINISHED ? result.finish(TestStepStatus.OK)
                : status == Status.CANCELED ? result.finish(TestStepStatus.CANCELED)
                : result.finish(TestStepStatus.FAILED, "Test case [" + target.getName() + "] failed");
    }
}
