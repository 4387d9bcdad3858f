/*
 * Encrypts and decrypts files and strings with a DES cipher. Its key comes from a decimal key
 * string XORed with a fixed decimal salt. The copy methods stream raw bytes through the cipher,
 * and the string methods do the same for UTF-8 text. Each call builds a fresh cipher in
 * createCipher, so data can only be read back with the same key string it was written with.
 * Try-with-resources closes every stream, and closing is what makes CipherOutputStream write its
 * final padded block.
 */
package com.welvitro.ready.testserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.io.IOUtils;

public class EncryptionHandler {
    public static final String SALT_STRING = "-81984176627098376723823290968711946124";

    public void copyFromEncryptedFile(final File encryptedFile, final File targetFile, final String secretKeyStr) throws IOException, GeneralSecurityException {
        Cipher cipher = createCipher(secretKeyStr, Cipher.DECRYPT_MODE);

        // CipherInputStream decrypts while copying, so a wrong key usually shows up as garbage or
        // a padding failure during the copy, not at cipher creation.
        try (CipherInputStream in = new CipherInputStream(new BufferedInputStream(new FileInputStream(encryptedFile)), cipher);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile))) {
            IOUtils.copy(in, out);
        }
    }

    public void copyToEncryptedFile(final File sourceFile, final File targetFile, final String secretKeyStr) throws IOException, GeneralSecurityException {
        Cipher cipher = createCipher(secretKeyStr, Cipher.ENCRYPT_MODE);

        // The cipher wraps the outermost output stream, so closing it finishes the cipher before
        // the buffer and file are flushed and closed. Without the close, the last block would be
        // missing from the file.
        try (InputStream in = new BufferedInputStream(new FileInputStream(sourceFile));
             OutputStream out = new CipherOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile)), cipher)) {
            IOUtils.copy(in, out);
        }
    }

    public String readStringFromEncryptedFile(final File encryptedFile, final String secretKeyStr) throws IOException, GeneralSecurityException {
        Cipher cipher = createCipher(secretKeyStr, Cipher.DECRYPT_MODE);

        // The decrypted bytes are decoded as UTF-8, matching the encoding that
        // writeStringToEncryptedFile uses.
        try (Reader in = new InputStreamReader(new CipherInputStream(new FileInputStream(encryptedFile), cipher), "UTF-8")) {
            return IOUtils.toString(in);
        }
    }

    public void writeStringToEncryptedFile(final String str, final File targetFile, final String secretKeyStr) throws IOException, GeneralSecurityException {
        Cipher cipher = createCipher(secretKeyStr, Cipher.ENCRYPT_MODE);

        try (Writer out = new OutputStreamWriter(new CipherOutputStream(new FileOutputStream(targetFile), cipher), "UTF-8")) {
            IOUtils.write(str, out);
        }
    }

    private static Cipher createCipher(final String secretKeyStr, final int cipherMode) throws GeneralSecurityException {
        // secretKeyStr must be a decimal integer, possibly negative, or this throws
        // NumberFormatException.
        BigInteger keyStrBi = new BigInteger(secretKeyStr);
        BigInteger saltBi = new BigInteger(SALT_STRING);
        BigInteger resultBi = keyStrBi.xor(saltBi);
        // toByteArray gives the minimal two's-complement bytes of the XOR result. DESKeySpec uses
        // only the first 8 bytes and throws InvalidKeyException when there are fewer than 8.
        DESKeySpec keySpec = new DESKeySpec(resultBi.toByteArray());
        SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
        // With no mode or padding given, the provider's default mode and padding are used, and
        // encryption and decryption rely on getting the same defaults.
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(cipherMode, key);
        return cipher;
    }

}
