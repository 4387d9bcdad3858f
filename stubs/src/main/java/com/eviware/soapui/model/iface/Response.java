// Stand-in for the test engine: the response side of a message exchange.
package com.eviware.soapui.model.iface;

public interface Response {
    String getContentType();

    long getContentLength();

    Request getRequest();
}
