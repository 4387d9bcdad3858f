// Stand-in for the test engine: a SOAP request step; it posts its request body to its endpoint.
package com.eviware.soapui.impl.wsdl.teststeps;

import com.eviware.soapui.config.TestStepConfig;
import com.eviware.soapui.impl.support.http.HttpRequestTestStep;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCase;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestRunContext;
import com.eviware.soapui.model.testsuite.TestCaseRunner;
import com.eviware.soapui.model.testsuite.TestStepResult;

public class WsdlTestRequestStep extends WsdlTestStep implements HttpRequestTestStep {
    private final TestRequest testRequest;

    public WsdlTestRequestStep(WsdlTestCase testCase, TestStepConfig config, TestRequest testRequest) {
        super(testCase, config);
        this.testRequest = testRequest;
    }

    @Override
    public TestRequest getTestRequest() {
        return testRequest;
    }

    @Override
    public TestRequest getHttpRequest() {
        return testRequest;
    }

    @Override
    public TestStepResult run(TestCaseRunner runner, WsdlTestRunContext context) {
        return testRequest.send(new MessageExchangeStepResult(this), this, context);
    }
}
