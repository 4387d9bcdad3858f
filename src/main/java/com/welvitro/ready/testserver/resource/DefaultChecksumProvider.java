/*
 * Keeps the checksum as a long in the current user's Java Preferences, under one fixed node and
 * key, so it outlives the running process.
 */
package com.welvitro.ready.testserver.resource;

import java.util.prefs.Preferences;

public class DefaultChecksumProvider implements ChecksumProvider {
    private static final String PREFERENCES_NODE = "com.welvitro.readyapi.ReadyApiTestServer";
    private static final String CHECKSUM_KEY = "ServerState";
    private final Preferences preferences = Preferences.userRoot().node(PREFERENCES_NODE);

    @Override
    public void saveChecksum(long checksum) {
        preferences.putLong(CHECKSUM_KEY, checksum);
    }

    @Override
    public long getChecksum() {
        // Yields DEFAULT_CHECKSUM (-1) when the key has never been written or its value cannot be
        // read as a long.
        return preferences.getLong(CHECKSUM_KEY, DEFAULT_CHECKSUM);
    }
}
