/*
 * Imports a PKCS#12 key store once before the tests, after first checking that a missing file and
 * a wrong password both fail without leaving a certificate file. Then it starts the shared test
 * server. The tests check that the stored copy does not contain the certificate's name in readable
 * form, that a password file exists, and that HTTPS answers with the imported certificate.
 */
package com.welvitro.ready.testserver;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CertificateImportTest {
    private static final String KEY_STORE = new File("src/test/resources/imported.p12").getAbsolutePath();

    @BeforeClass
    public static void importCertificateAndStartServer() throws Exception {
        // mkdirs returns false when the directory already exists, so this setup fails if HOME is
        // left over from an earlier run.
        assertTrue(TestServer.HOME.mkdirs());
        assertFalse(CertificateImport.importCertificate(KEY_STORE + ".missing", "changeit"));
        assertFalse(CertificateImport.importCertificate(KEY_STORE, "wrong"));
        assertFalse(CertificateImport.CERTIFICATE_FILE.exists());
        assertTrue(CertificateImport.importCertificate(KEY_STORE, "changeit"));
        TestServer.start();
    }

    @Test
    public void storesKeyStoreEncrypted() throws Exception {
        byte[] stored = Files.readAllBytes(CertificateImport.CERTIFICATE_FILE.toPath());
        // ISO-8859-1 maps each byte to exactly one char, so the search finds the name wherever its
        // bytes appear in the file.
        assertFalse(new String(stored, "ISO-8859-1").contains("imported-test"));
        assertTrue(CertificateImport.CERTIFICATE_PASSWORD_FILE.exists());
    }

    @Test
    public void httpsServesImportedCertificate() throws Exception {
        assertEquals("200 CN=imported-test", TestServer.httpsGet("/v1/readyapi/executions"));
    }
}
