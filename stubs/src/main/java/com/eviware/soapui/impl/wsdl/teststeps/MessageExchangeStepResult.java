// Stand-in for the test engine: the result of a request step, which is also its one message
// exchange (and the response and request of it). TestRequest fills it in.
package com.eviware.soapui.impl.wsdl.teststeps;

import com.eviware.soapui.model.iface.Attachment;
import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.model.iface.Request;
import com.eviware.soapui.model.iface.Response;
import com.eviware.soapui.model.testsuite.MessageExchangeTestStepResult;
import com.eviware.soapui.model.testsuite.TestStep;
import com.eviware.soapui.support.types.StringToStringsMap;

import java.util.LinkedHashMap;
import java.util.Map;

public class MessageExchangeStepResult extends WsdlTestStepResult implements MessageExchangeTestStepResult, MessageExchange, Response, Request {
    final StringToStringsMap requestHeaders = new StringToStringsMap();
    final StringToStringsMap responseHeaders = new StringToStringsMap();
    final Map<String, String> properties = new LinkedHashMap<>();
    String endpoint;
    String requestContent = "";
    String requestContentType;
    Attachment[] attachments = new Attachment[0];
    boolean hasResponse;
    String responseContent;
    String responseContentType;
    long responseContentLength;

    public MessageExchangeStepResult(TestStep testStep) {
        super(testStep);
    }

    @Override
    public MessageExchange[] getMessageExchanges() {
        return new MessageExchange[] {this};
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public Response getResponse() {
        return hasResponse ? this : null;
    }

    @Override
    public StringToStringsMap getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public StringToStringsMap getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public String getRequestContent() {
        return requestContent;
    }

    @Override
    public String getResponseContent() {
        return responseContent;
    }

    @Override
    public Attachment[] getRequestAttachments() {
        return attachments;
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public String getContentType() {
        return responseContentType;
    }

    @Override
    public long getContentLength() {
        return responseContentLength;
    }

    @Override
    public Request getRequest() {
        return this;
    }

    @Override
    public String getEncoding() {
        return requestContentType;
    }
}
