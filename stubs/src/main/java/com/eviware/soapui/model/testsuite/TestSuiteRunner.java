// Stand-in for the test engine: runs the enabled cases of a suite.
package com.eviware.soapui.model.testsuite;

import java.util.List;

public interface TestSuiteRunner extends TestRunner {
    TestSuite getTestSuite();

    List<TestCaseRunner> getResults();
}
