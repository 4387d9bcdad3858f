// Stand-in for the test engine: runs the enabled steps of a case.
package com.eviware.soapui.model.testsuite;

import java.util.List;

public interface TestCaseRunner extends TestRunner {
    TestCase getTestCase();

    List<TestStepResult> getResults();

    // Fails the case and stops it before its next step.
    void fail(String reason);
}
