// Stand-in for the test engine: a REST or plain HTTP request step; it sends its request for real
// like the SOAP request step, and its result is a REST step result.
package com.eviware.soapui.impl.wsdl.teststeps;

import com.eviware.soapui.config.TestStepConfig;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCase;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestRunContext;
import com.eviware.soapui.model.testsuite.TestCaseRunner;
import com.eviware.soapui.model.testsuite.TestStepResult;

public class RestTestRequestStep extends WsdlTestRequestStep {

    public RestTestRequestStep(WsdlTestCase testCase, TestStepConfig config, TestRequest testRequest) {
        super(testCase, config, testRequest);
    }

    @Override
    public TestStepResult run(TestCaseRunner runner, WsdlTestRunContext context) {
        return getTestRequest().send(new RestRequestStepResult(this), this, context);
    }
}
