/*
 * Checks passwords against a stored bcrypt hash for Jetty's login service and produces new stored
 * hashes; crypt output carries the BCRYPT: prefix that the constructor strips again.
 */
package com.welvitro.ready.testserver.server;

import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.util.security.Password;
import org.mindrot.jbcrypt.BCrypt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BCryptCredentials extends Credential {

    private static final Logger log = LoggerFactory.getLogger(BCryptCredentials.class);
    public static final String TYPE = "BCRYPT:";

    private final String hash;

    /**
     * Accepts the hash with or without the prefix, so both crypt output and bare bcrypt hashes
     * work.
     */
    BCryptCredentials(String credentialHash) {
        this.hash = credentialHash.startsWith(TYPE)
                ? credentialHash.substring(TYPE.length())
                : credentialHash;
    }

    @Override
    public boolean check(Object credentials) {
        if (credentials instanceof char[]) {
            credentials = new String((char[]) credentials);
        }

        if (credentials instanceof String || credentials instanceof Password) {
            return BCrypt.checkpw(credentials.toString(), hash);
        } else {
            log.warn("Can't check " + credentials.getClass() + " against BCRYPT");
            return BCrypt.checkpw(credentials.toString(), hash);
        }
    }

    public static String crypt(String credentials) {
        // gensalt draws a random salt, so hashing the same password twice gives different strings.
        return TYPE + BCrypt.hashpw(credentials, BCrypt.gensalt());
    }
}
