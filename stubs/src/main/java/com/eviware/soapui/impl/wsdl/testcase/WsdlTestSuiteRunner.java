// Stand-in for the test engine: runs the enabled cases of a suite in order.
package com.eviware.soapui.impl.wsdl.testcase;

import com.eviware.soapui.impl.wsdl.WsdlTestSuite;
import com.eviware.soapui.model.testsuite.TestCaseRunner;
import com.eviware.soapui.model.testsuite.TestSuiteRunner;
import com.eviware.soapui.support.types.StringToObjectMap;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WsdlTestSuiteRunner extends AbstractRunner implements TestSuiteRunner {
    private final WsdlTestSuite testSuite;
    private final List<TestCaseRunner> results = new CopyOnWriteArrayList<>();

    public WsdlTestSuiteRunner(WsdlTestSuite testSuite, StringToObjectMap properties) {
        super(new WsdlTestRunContext(null, properties));
        this.testSuite = testSuite;
    }

    WsdlTestSuiteRunner(WsdlTestSuite testSuite, WsdlTestRunContext parent) {
        super(new WsdlTestRunContext(parent, null));
        this.testSuite = testSuite;
    }

    @Override
    protected boolean runChildren() {
        boolean failed = false;
        // Cases always run one after another here. SoapUI also runs them in parallel when the
        // suite's run type is parallel, and it runs the suite's setup and teardown scripts, which
        // this stub leaves out.
        for (WsdlTestCase testCase : testSuite.getTestCaseList()) {
            if (context.isCanceled()) {
                break;
            }
            if (!testCase.isDisabled()) {
                WsdlTestCaseRunner runner = new WsdlTestCaseRunner(testCase, context, Collections.emptyList());
                results.add(runner);
                runner.start(false);
                failed |= runner.getStatus() == Status.FAILED;
            }
        }
        return failed;
    }

    @Override
    public WsdlTestSuite getTestSuite() {
        return testSuite;
    }

    @Override
    public WsdlTestSuite getTestRunnable() {
        return testSuite;
    }

    @Override
    public List<TestCaseRunner> getResults() {
        return results;
    }
}
