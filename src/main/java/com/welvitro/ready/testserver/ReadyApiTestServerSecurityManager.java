package com.welvitro.ready.testserver;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Refuses System.exit until allowExit() has been called, and lets mock response steps listen on
 * their ports; every other check is left to the installed policy.
 */
public class ReadyApiTestServerSecurityManager extends SecurityManager {

    /**
     * Ports in this set skip the policy's listen check. The set is static and concurrent, so any
     * thread may add or remove a port.
     */
    public static final Set<Integer> mockResponsePortsInUse = ConcurrentHashMap.newKeySet();

    private volatile boolean exitAllowed = false;

    public void allowExit() {
        exitAllowed = true;
    }

    @Override
    public void checkExit(int status) {
        // Until allowExit() is called, every exit is refused, even one the installed policy would
        // permit.
        if (!exitAllowed) {
            throw new SecurityException("System.exit is not allowed in Ready! API TestServer");
        }
        super.checkExit(status);
    }

    @Override
    public void checkListen(int port) {
        if (!mockResponsePortsInUse.contains(port)) {
            super.checkListen(port);
        }
    }
}
