// Stand-in for the test engine: kinds of crypto.
package com.eviware.soapui.impl.wsdl.support.wss.crypto;

public enum CryptoType {
    KEYSTORE
}
