/*
 * Tracks the crypto entries of the project's Wss container and redirects a keystore to its
 * uploaded copy. When an uploaded name equals the trimmed bare name of a key material entry's
 * source, the source is set to the temp path, the entry is dropped and the file is recorded. The
 * entries that remain supply the unresolved names.
 */
package com.welvitro.ready.testserver.resource.files;

import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.impl.wsdl.support.wss.WssCrypto;
import com.eviware.soapui.impl.wsdl.support.wss.crypto.KeyMaterialWssCrypto;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyStoreResolver implements FileResolver {

    /**
     * A separate list filled from the container, so removing resolved entries leaves the project's
     * own list unchanged.
     */
    private final List<WssCrypto> cryptos;

    public KeyStoreResolver(WsdlProjectPro project) {
        cryptos = loadCryptos(project);
    }

    private List<WssCrypto> loadCryptos(WsdlProjectPro project) {
        List<WssCrypto> cryptosList = new CopyOnWriteArrayList<WssCrypto>();
        cryptosList.addAll(project.getWssContainer().getCryptoList());

        return cryptosList;
    }

    @Override
    public void resolveFile(String executionID, String fileName, List<File> files) {
        for (WssCrypto wssCrypto : cryptos) {
            // Computed for each entry but used only when that entry matches.
            String tempFilePathName = FileAttachments.createFileName(executionID, fileName);
            // only the keystore whose source names this file is redirected to it
            if (wssCrypto instanceof KeyMaterialWssCrypto && wssCrypto.getSource() != null
                    && FileAttachments.getFileName(wssCrypto.getSource()).trim().equals(fileName)) {
                KeyMaterialWssCrypto keyStore = (KeyMaterialWssCrypto) wssCrypto;
                keyStore.setSource(tempFilePathName);
                cryptos.remove(wssCrypto);
                files.add(new File(tempFilePathName));
            }
        }
    }

    @Override
    public Set<String> getUnresolvedFileNames() {
        Set<String> result = new HashSet<String>();
        for (WssCrypto wssCrypto : cryptos) {
            // Every remaining entry is listed by the trimmed bare name of its source.
            result.add(FileAttachments.getFileName(wssCrypto.getSource()).trim());
        }

        return result;
    }
}
