// Stand-in for the test engine: a key store file with its password.
package com.eviware.soapui.impl.wsdl.support.wss.crypto;

import com.eviware.soapui.impl.wsdl.support.wss.WssCrypto;

public class KeyMaterialWssCrypto implements WssCrypto {
    private String source;
    private final String password;
    private final String label;

    public KeyMaterialWssCrypto(String source, String password, String label) {
        this.source = source;
        this.password = password;
        this.label = label;
    }

    @Override
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String getLabel() {
        return label;
    }
}
