// Stand-in for the test engine: a step that sends an HTTP request (REST, plain HTTP or SOAP).
package com.eviware.soapui.impl.support.http;

import com.eviware.soapui.impl.wsdl.teststeps.TestRequest;
import com.eviware.soapui.model.testsuite.TestStep;

public interface HttpRequestTestStep extends TestStep {
    TestRequest getTestRequest();

    TestRequest getHttpRequest();
}
