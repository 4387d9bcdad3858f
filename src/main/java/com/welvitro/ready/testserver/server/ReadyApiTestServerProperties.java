/*
 * Properties loaded from a file, where JVM system properties override file values and file values
 * override call-site defaults; get(Object) goes through the same lookup.
 */
package com.welvitro.ready.testserver.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ReadyApiTestServerProperties extends Properties {

    public ReadyApiTestServerProperties(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)){
            load(in);
        }
    }

    @Override
    public synchronized Object get(Object key) {
        return getProperty(String.valueOf(key));
    }

    @Override
    public String getProperty(String key) {
        // e.g. a file value of server.port.http=8080 with -Dserver.port.http=9090 returns 9090.
        return System.getProperty(key, super.getProperty(key));
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        return System.getProperty(key, super.getProperty(key, defaultValue));
    }
}
