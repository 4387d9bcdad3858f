// Stand-in for the test engine: a test suite, i.e. test cases run in order.
package com.eviware.soapui.model.testsuite;

import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.project.Project;

import java.util.List;

public interface TestSuite extends ModelItem {
    List<? extends TestCase> getTestCaseList();

    TestCase getTestCaseByName(String name);

    int getTestCaseCount();

    Project getProject();
}
