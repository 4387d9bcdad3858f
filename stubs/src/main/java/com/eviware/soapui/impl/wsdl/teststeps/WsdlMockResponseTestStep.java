// Stand-in for the test engine: a mock response step (config port); it is not run.
package com.eviware.soapui.impl.wsdl.teststeps;

import com.eviware.soapui.config.TestStepConfig;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCase;

public class WsdlMockResponseTestStep extends WsdlTestStep {
    public WsdlMockResponseTestStep(WsdlTestCase testCase, TestStepConfig config) {
        super(testCase, config);
    }

    // 0 when the port is missing or not a number.
    public int getPort() {
        try {
            return Integer.parseInt(getConfig().getAttribute("port").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
