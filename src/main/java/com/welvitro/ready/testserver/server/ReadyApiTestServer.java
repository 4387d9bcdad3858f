/*
 * Starts and stops the test server, each returning whether it succeeded.
 */
package com.welvitro.ready.testserver.server;

public interface ReadyApiTestServer {

    boolean startServer();

    boolean stopServer();
}
