/*
 * Reads all accounts from the file once, in the constructor, and keeps them in memory; a missing
 * file gives no users and is created only by the first addUser. addUser hashes the password with
 * BCryptCredentials, sets it under the name and rewrites the whole file from memory. An existing
 * name is therefore overwritten, and edits made to the file since loading are lost.
 */
package com.welvitro.ready.testserver;

import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.testserver.server.BCryptCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The server's user accounts, user name to stored BCRYPT: hash, kept in a properties file in the
 * data directory.
 */
public class Users {

    private static final String USERS_FILE_NAME = "users.properties";

    private final File usersFile;
    private final Properties users = new Properties();

    public Users() throws IOException {
        this(ReadyApiPaths.relativeToReadyApiDataDir(USERS_FILE_NAME).toFile());
    }

    public Users(File usersFile) throws IOException {
        this.usersFile = usersFile;
        if (usersFile.exists()) {
            try (InputStream in = new FileInputStream(usersFile)) {
                users.load(in);
            }
        }
    }

    /**
     * Returns the live Properties object, not a copy; changes made through it reach the file only
     * when addUser next saves.
     */
    public Properties getUsers() {
        return users;
    }

    public void addUser(String userName, String password) throws IOException {
        users.setProperty(userName, BCryptCredentials.crypt(password));
        try (OutputStream out = new FileOutputStream(usersFile)) {
            users.store(out, "Ready! API TestServer users");
        }
    }
}
