/*
 * Stores and returns one long checksum; DEFAULT_CHECKSUM marks that none is stored.
 */
package com.welvitro.ready.testserver.resource;

interface ChecksumProvider {
        long DEFAULT_CHECKSUM = -1L;

        void saveChecksum(long checksum);

        long getChecksum();
    }
