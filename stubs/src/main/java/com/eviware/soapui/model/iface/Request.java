// Stand-in for the test engine: the request side of a message exchange.
package com.eviware.soapui.model.iface;

public interface Request {
    // The content type of the request body.
    String getEncoding();
}
