/*
 * Imports a key store into the data directory. importCertificate first checks that the file exists
 * and opens under one of the supported formats with the given password. It then makes a random
 * numeric key string and hands it to setKeyData on a new UserPreferences. Under that key it writes
 * an encrypted copy of the key store and an encrypted copy of the password. Any exception while
 * writing is printed to stderr and reported as false rather than thrown.
 */
package com.welvitro.ready.testserver;

import com.eviware.soapui.support.preferences.UserPreferences;
import com.welvitro.ready.core.ReadyApiPaths;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

public class CertificateImport {

    public static final File CERTIFICATE_FILE = ReadyApiPaths.relativeToReadyApiDataDir("serverinfo.dat").toFile();
    public static final File CERTIFICATE_PASSWORD_FILE = ReadyApiPaths.relativeToReadyApiDataDir("serverinfo.key").toFile();
    public static final String[] KEY_STORE_TYPES = new String[]{"pkcs12", "jks", "jceks"};
    /**
     * A non-final static field, so every import uses this one handler for both encrypted files.
     */
    static EncryptionHandler encryptionHandler = new EncryptionHandler();

    static boolean importCertificate(final String keyStorePath, final String keyStorePassword) {
        File keyStoreFile = new File(keyStorePath);
        if (!validateKeyStore(keyStoreFile, keyStorePassword)) {
            return false;
        }

        try {
            UserPreferences up = new UserPreferences();
            // One key string encrypts both files, so they can only be decrypted together. It is
            // set on the preferences before either write, so a failed write leaves the new key
            // set.
            final String keyData = generateKeyData();
            up.setKeyData(keyData);
            encryptionHandler.copyToEncryptedFile(keyStoreFile, CERTIFICATE_FILE, keyData);
            encryptionHandler.writeStringToEncryptedFile(keyStorePassword, CERTIFICATE_PASSWORD_FILE, keyData);

            return true;
        } catch (Exception e) {
            System.err.println("Error while importing certificate!");
            e.printStackTrace();
            return false;
        }
    }

    private static boolean validateKeyStore(final File keyStoreFile, final String keyStorePassword) {
        if (!keyStoreFile.exists()) {
            System.err.println("ERROR: Key store file " + keyStoreFile + " doesn't exist!");
            return false;
        } else if (!canOpenKeyStore(keyStoreFile, keyStorePassword)) {
            System.err.println("Supported key store formats are: " + Arrays.toString(KEY_STORE_TYPES));
            System.err.println("Couldn't open key store at " + keyStoreFile + " with the provided password");
            return false;
        } else {
            return true;
        }
    }

    /**
     * The 16 random bytes are read as a signed two's-complement number and returned in decimal, so
     * the string may start with '-'. For example, all bytes 0xFF give "-1". This is the decimal
     * form that EncryptionHandler.createCipher parses back.
     */
    private static String generateKeyData() {
        byte[] keyBytes = new byte[16];
        new SecureRandom().nextBytes(keyBytes);
        return new BigInteger(keyBytes).toString();
    }

    /**
     * The file is reopened for each type because a failed load may already have consumed the
     * stream. Any exception, including a wrong password or a null password, only moves on to the
     * next type, and false comes back only after all three fail.
     */
    private static boolean canOpenKeyStore(final File keyStoreFile, final String keyStorePassword) {
        // try each supported key store type until one loads with the given password
        for (String keyStoreType : KEY_STORE_TYPES) {
            try (FileInputStream is = new FileInputStream(keyStoreFile)) {
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(is, keyStorePassword.toCharArray());
                return true;
            } catch (Exception ignore) {
            }
        }
        return false;
    }

}
