// Stand-in for the test engine: a REST or plain HTTP request step; it sends its request for real.
package com.eviware.soapui.impl.wsdl.teststeps;

import com.eviware.soapui.config.TestStepConfig;
import com.eviware.soapui.impl.support.http.HttpRequestTestStep;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCase;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestRunContext;
import com.eviware.soapui.model.testsuite.TestCaseRunner;
import com.eviware.soapui.model.testsuite.TestStepResult;

public class RestTestRequestStep extends WsdlTestStep implements HttpRequestTestStep {
    private final TestRequest testRequest;

    public RestTestRequestStep(WsdlTestCase testCase, TestStepConfig config, TestRequest testRequest) {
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
        return testRequest.send(new RestRequestStepResult(this), this, context);
    }
}
