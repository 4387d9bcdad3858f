// Stand-in for the test engine: a project's key stores; request steps name theirs by label.
package com.eviware.soapui.impl.wsdl.support.wss;

import com.eviware.soapui.impl.wsdl.support.wss.crypto.CryptoType;
import com.eviware.soapui.impl.wsdl.support.wss.crypto.KeyMaterialWssCrypto;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WssContainer {
    private final List<WssCrypto> cryptos = new CopyOnWriteArrayList<>();

    public List<WssCrypto> getCryptoList() {
        return cryptos;
    }

    // The label is the file name of the source, made unique with a number.
    public WssCrypto addCrypto(String source, String password, CryptoType type) {
        String label = source == null ? "keystore" : source.replaceAll(".*[/\\\\]", "");
        for (int i = 2; findCrypto(label) != null; i++) {
            label = label.replaceAll(" \\(\\d+\\)$", "") + " (" + i + ")";
        }
        WssCrypto crypto = new KeyMaterialWssCrypto(source, password, label);
        cryptos.add(crypto);
        return crypto;
    }

    public WssCrypto findCrypto(String label) {
        return cryptos.stream().filter(c -> c.getLabel().equals(label)).findFirst().orElse(null);
    }
}
