// Stand-in for the test engine: the result of a REST (or plain HTTP) request step.
package com.eviware.soapui.impl.wsdl.teststeps;

import com.eviware.soapui.model.testsuite.TestStep;

public class RestRequestStepResult extends MessageExchangeStepResult {
    public RestRequestStepResult(TestStep testStep) {
        super(testStep);
    }
}
