// Stand-in for the test engine: runs the enabled suites of a project.
package com.eviware.soapui.model.testsuite;

import com.eviware.soapui.model.project.Project;

import java.util.List;

public interface ProjectRunner extends TestRunner {
    Project getProject();

    List<TestSuiteRunner> getResults();
}
