// Stand-in for the test engine: a project, i.e. named test suites.
package com.eviware.soapui.model.project;

import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.testsuite.TestSuite;

import java.util.List;

public interface Project extends ModelItem {
    List<? extends TestSuite> getTestSuiteList();
}
