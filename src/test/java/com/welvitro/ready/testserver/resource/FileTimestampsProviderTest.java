/*
 * Checks that FileTimestampsProvider counts executions per calendar day against a quota of three.
 * It also checks that a changed file, or a clock moved backwards, makes the count read as the full
 * quota. The clock is the mutable field now, read through a lambda, and the stored checksum lives
 * in the checksum field. Each test therefore moves time and state by assigning these two fields,
 * with no real clock or storage involved.
 */
package com.welvitro.ready.testserver.resource;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FileTimestampsProviderTest {
    private static final int QUOTA = 3;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Starts half an hour after local midnight, so adding 23 hours (23:30) stays on the same day
     * and one more hour (00:30) crosses into the next.
     */
    private long now = new GregorianCalendar(2024, Calendar.JANUARY, 10, 0, 30).getTimeInMillis();
    private long checksum;

    /** The quota file, with an injected clock and a checksum kept in memory. */
    private FileTimestampsProvider provider(File file) {
        // The lambda reads the field on every call, so later changes to now are seen by a provider
        // that is already built.
        return new FileTimestampsProvider(file, () -> now, new ChecksumProvider() {
            @Override
            public void saveChecksum(long value) {
                checksum = value;
            }

            @Override
            public long getChecksum() {
                return checksum;
            }
        }, QUOTA);
    }

    /** A new file with no checksum stored yet, after two executions. */
    private FileTimestampsProvider providerWithTwoExecutions(String fileName) throws Exception {
        // Resets the shared in-memory checksum, because the second test builds a second provider
        // after the first one has already stored a value.
        checksum = ChecksumProvider.DEFAULT_CHECKSUM;
        FileTimestampsProvider provider = provider(new File(folder.getRoot(), fileName));
        assertEquals(0, provider.readExecutionsCount());
        provider.writeNewTimestamp();
        provider.writeNewTimestamp();
        return provider;
    }

    @Test
    public void keepsTheCountForTheCalendarDayAndResetsItOnTheNext() throws Exception {
        FileTimestampsProvider provider = providerWithTwoExecutions("server.dat");
        provider.writeNewTimestamp();
        assertTrue(provider.dailyQuotaExceeded());
        now += 23 * 60 * 60 * 1000L; // 23:30 the same day
        assertEquals(3, provider.readExecutionsCount());
        now += 60 * 60 * 1000L; // 00:30 the next day
        assertEquals(0, provider.readExecutionsCount());
        assertFalse(provider.dailyQuotaExceeded());
    }

    @Test
    public void usesUpTheQuotaWhenTheFileWasChangedOrTheClockWentBack() throws Exception {
        FileTimestampsProvider provider = providerWithTwoExecutions("server.dat");
        File file = new File(folder.getRoot(), "server.dat");
        byte[] data = Files.readAllBytes(file.toPath());
        data[3] = 0; // the count, an int, set to 0 behind the checksum's back
        Files.write(file.toPath(), data);
        assertEquals(QUOTA, provider.readExecutionsCount());
        assertTrue(provider.dailyQuotaExceeded());

        provider = providerWithTwoExecutions("other.dat");
        // A clock set one day back, before the stored timestamps, must also read as the full quota
        // rather than as the two executions written.
        now -= 24 * 60 * 60 * 1000L;
        assertEquals(QUOTA, provider.readExecutionsCount());
    }
}
