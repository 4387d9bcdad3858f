// Stand-in for the test engine: the properties and state of one run.
package com.eviware.soapui.model.testsuite;

public interface TestCaseRunContext {
    Object getProperty(String name);

    void setProperty(String name, Object value);

    // Shared by every run context of one run.
    String getExecutionId();

    TestStep getCurrentStep();
}
