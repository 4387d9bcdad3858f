/*
 * Checks the security manager that the server installs at start. Exit is refused until allowExit
 * is called, file writes pass only inside the allowed directory, and listening passes only on
 * ports listed in mockResponsePortsInUse.
 */
package com.welvitro.ready.testserver;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * After start the security policy and manager are in force.
 */
public class SecurityPolicyTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void refusesExitUntilAllowed() {
        // A fresh manager rather than the installed one, so its exit flag starts unset whatever
        // start already allowed.
        ReadyApiTestServerSecurityManager securityManager = new ReadyApiTestServerSecurityManager();
        try {
            securityManager.checkExit(1);
            fail("exit allowed");
        } catch (SecurityException expected) {
        }
        securityManager.allowExit();
        securityManager.checkExit(1);
    }

    @Test
    public void limitsFileWritesToAllowedPaths() throws Exception {
        // Opening the file runs the installed manager's write check, which must pass under
        // ALLOWED_DIR.
        new FileOutputStream(new File(TestServer.ALLOWED_DIR, "allowed.txt")).close();
        try {
            System.getSecurityManager().checkWrite("/etc/outside.txt");
            fail("write outside the allowed paths");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void listensOnlyOnMockResponsePorts() throws Exception {
        // ServerSocket(0) hands port 0 to the listen check, so the same call passes while 0 is in
        // the shared set and fails once it is removed.
        ReadyApiTestServerSecurityManager.mockResponsePortsInUse.add(0);
        new ServerSocket(0).close();
        ReadyApiTestServerSecurityManager.mockResponsePortsInUse.remove(0);
        try {
            new ServerSocket(0).close();
            fail("listen allowed");
        } catch (SecurityException expected) {
        }
        assertTrue(System.getSecurityManager() instanceof ReadyApiTestServerSecurityManager);
    }
}
