// Stand-in for the test engine: one request sent and the response it got, if any.
package com.eviware.soapui.model.iface;

import com.eviware.soapui.support.types.StringToStringsMap;

import java.util.Map;

public interface MessageExchange {
    // The URL the request was sent to.
    String getEndpoint();

    long getTimeTaken();

    // Null when no response arrived.
    Response getResponse();

    StringToStringsMap getRequestHeaders();

    // The status line is kept under "#status#".
    StringToStringsMap getResponseHeaders();

    String getRequestContent();

    String getResponseContent();

    Attachment[] getRequestAttachments();

    // "Method", "URL" and "HTTP Version".
    Map<String, String> getProperties();

    String getProperty(String name);
}
