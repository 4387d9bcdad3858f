/*
 * Checks ReadyApiTestServerStarter.loadProperties in three cases. A missing file yields the
 * default values. An existing file keeps its own values and gains the default keys it lacks,
 * except the ports. A system property of the same name wins over the value in the file.
 */
package com.welvitro.ready.testserver.util;

import com.welvitro.ready.testserver.ReadyApiTestServerStarter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PropertyUpgraderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createsMissingFileFromDefaults() throws Exception {
        Properties properties = ReadyApiTestServerStarter.loadProperties(new File(folder.getRoot(), "new.properties"));
        assertEquals("8443", properties.getProperty("server.port.https"));
        assertEquals("25", properties.getProperty("max.concurrent.requests"));
    }

    @Test
    public void addsMissingKeysButNoPortsAndKeepsUserValues() throws Exception {
        File file = folder.newFile("old.properties");
        FileUtils.writeStringToFile(file, "server.port.http=9090\nmax.concurrent.requests=3\n", StandardCharsets.UTF_8);
        Properties properties = ReadyApiTestServerStarter.loadProperties(file);
        assertEquals("9090", properties.getProperty("server.port.http"));
        // The file set only the HTTP port, and the HTTPS port is not filled in from the defaults,
        // even though a missing file gets 8443.
        assertNull(properties.getProperty("server.port.https"));
        assertEquals("3", properties.getProperty("max.concurrent.requests"));
        assertEquals("200", properties.getProperty("finished.executions.to.store"));
    }

    @Test
    public void systemPropertyOverridesFileValue() throws Exception {
        File file = folder.newFile("override.properties");
        FileUtils.writeStringToFile(file, "executions.to.store=5\n", StandardCharsets.UTF_8);
        // System properties are global to the JVM, so the finally block clears this one to keep it
        // from reaching other tests.
        System.setProperty("executions.to.store", "7");
        try {
            // Properties.get ignores a Properties defaults table, so the 7 must be stored in the
            // table itself.
            assertEquals("7", ReadyApiTestServerStarter.loadProperties(file).get("executions.to.store"));
        } finally {
            System.clearProperty("executions.to.store");
        }
    }
}
