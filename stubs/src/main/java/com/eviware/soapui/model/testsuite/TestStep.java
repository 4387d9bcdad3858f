// Stand-in for the test engine: one step of a test case.
package com.eviware.soapui.model.testsuite;

public interface TestStep {
    String getName();

    String getLabel();

    boolean isDisabled();
}
