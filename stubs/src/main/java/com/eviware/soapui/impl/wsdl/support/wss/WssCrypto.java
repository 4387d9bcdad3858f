// Stand-in for the test engine: a key store a project refers to by its label.
package com.eviware.soapui.impl.wsdl.support.wss;

public interface WssCrypto {
    String getSource();

    String getLabel();
}
