// Stand-in for the test engine: a test case, i.e. test steps run in order, with properties.
package com.eviware.soapui.model.testsuite;

import com.eviware.soapui.model.ModelItem;

import java.util.List;

public interface TestCase extends ModelItem {
    List<TestStep> getTestStepList();

    int getTestStepCount();

    void addTestRunListener(TestRunListener listener);

    List<TestProperty> getPropertyList();

    TestSuite getTestSuite();
}
