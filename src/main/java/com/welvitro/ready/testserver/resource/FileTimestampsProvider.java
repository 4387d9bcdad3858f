/*
 * Keeps a per-day execution count in a 12-byte data file (int count, long last-update time) and
 * guards it with a CRC32 kept through ChecksumProvider. Each public method is synchronized on the
 * instance and checks the file against the stored checksum; a file that fails is replaced by a
 * record whose count equals dailyQuota, so the quota reads as used up. Valid records pass through
 * applyDailyReset, which rewrites the file when the calendar day changes, and every write stores a
 * fresh checksum.
 */
package com.welvitro.ready.testserver.resource;

import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.testserver.GuiceResourceProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTimestampsProvider implements TimestampsProvider {
    public static final String TIME_STAMPS_FILE_NAME = "server.dat";
    /**
     * readTimestamps treats a file of any other size as an empty record with count 0.
     */
    public static final int EXPECTED_EXECUTIONS_FILE_SIZE = 12;// int + long
    /**
     * Executions allowed per calendar day; also the count written for a file that fails its
     * checksum, so such a file blocks further runs.
     */
    private final int dailyQuota;

    private final TimeService timeService;
    private File dataFile;
    private ChecksumProvider checksumProvider;
    private Logger logger = LoggerFactory.getLogger(FileTimestampsProvider.class);

    public FileTimestampsProvider() {
        this(ReadyApiPaths.relativeToReadyApiDataDir(TIME_STAMPS_FILE_NAME).toFile(), new SystemTickTimeService(), new DefaultChecksumProvider(), GuiceResourceProvider.getUserLimits().getDailyExecutionsQuota());
    }

    public FileTimestampsProvider(int dailyQuota) {
        this(ReadyApiPaths.relativeToReadyApiDataDir(TIME_STAMPS_FILE_NAME).toFile(), new SystemTickTimeService(), new DefaultChecksumProvider(), dailyQuota);
    }

    /**
     * Lets callers in this package supply the file, clock and checksum store.
     */
    FileTimestampsProvider(File dataFile, TimeService timeService, ChecksumProvider checksumProvider, int dailyQuota) {
        this.dataFile = dataFile;
        this.timeService = timeService;
        this.checksumProvider = checksumProvider;
        this.dailyQuota = dailyQuota;
    }

    @Override
    public synchronized int readExecutionsCount() throws IOException {
        // A missing file is created empty. With no checksum stored it passes isFileValid and reads
        // as count 0; if a checksum other than the empty file's CRC32 is still stored, it fails
        // and the count becomes dailyQuota.
        if (!dataFile.exists() && !dataFile.createNewFile()) {
            throw new IOException("Cannot create a file");
        }
        ExecutionsAndTimestamp timestamp;
        if (isFileValid()) {
            timestamp = readTimestamps();
            timestamp = applyDailyReset(timestamp);
        } else {
            // Writing here also stores the file's new checksum, so the next call sees a valid file
            // holding dailyQuota.
            timestamp = newTimestamp();
            writeTimestamps(timestamp);
        }
        return timestamp.getExecutions();
    }

    @Override
    public synchronized void writeNewTimestamp() throws IOException {
        // Does not create a missing file itself; in TestCaseExecutionCounter the quota check,
        // which goes through readExecutionsCount, runs first.
        long now = timeService.getCurrentTime();
        ExecutionsAndTimestamp timestamp;
        if (isFileValid()) {
            timestamp = readTimestamps();
            timestamp = applyDailyReset(timestamp);
            // Incrementing after the reset makes the first run of a new day count 1: stored (7,
            // yesterday) becomes (0, now) and then (1, now).
            timestamp.setExecutions(timestamp.getExecutions() + 1);
            timestamp.setTimestamp(now);
        } else {
            // A failed file is not incremented; it becomes (dailyQuota, now).
            timestamp = newTimestamp();
        }
        writeTimestamps(timestamp);
    }

    @Override
    public synchronized boolean dailyQuotaExceeded() throws IOException {
        // With dailyQuota 50, counts 0 to 49 allow a run and 50 or more block it.
        return readExecutionsCount() >= dailyQuota;
    }


    private ExecutionsAndTimestamp readTimestamps() throws IOException {
        try (DataInputStream dataInputStream = new DataInputStream(new FileInputStream(dataFile))) {
            // Any size but 12 bytes, an empty file included, gives count 0 stamped now instead of
            // an error.
            if (dataInputStream.available() != EXPECTED_EXECUTIONS_FILE_SIZE) {
               return emptyTimestamp();
            }
            // Order must match writeTimestamps: int first, then long, both big-endian as DataInput
            // defines.
            int executions = dataInputStream.readInt();
            long lastUpdate = dataInputStream.readLong();
            return new ExecutionsAndTimestamp(executions, lastUpdate);
        } catch (IOException e) {
            logger.error("Error reading from a file: ", e);
            throw e;
        }
    }

    private void writeTimestamps(ExecutionsAndTimestamp timestamp) throws IOException {
        try (DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(dataFile))) {
            dataOutputStream.writeInt(timestamp.getExecutions());
            dataOutputStream.writeLong(timestamp.getTimestamp());
            dataOutputStream.flush();
            // The CRC32 is read from disk after flush, while the stream is still open, so it
            // covers the 12 bytes just written.
            checksumProvider.saveChecksum(FileUtils.checksumCRC32(dataFile));
        } catch (IOException e) {
            logger.error("Error writing to a file: ", e);
            throw e;
        }
    }

    /**
     * Valid when the stored CRC32 matches the file, or when no checksum has been stored yet (-1);
     * the file's CRC32 is computed in either case.
     */
    private synchronized boolean isFileValid() throws IOException {
        return checksumProvider.getChecksum() == FileUtils.checksumCRC32(dataFile) || checksumProvider.getChecksum() == -1L;
    }

    /**
     * Compares calendar days in the default time zone. If now falls on an earlier day than the
     * stored time, the record becomes (dailyQuota, now); on a later day the old usage is logged
     * and it becomes (0, now); on the same day it is returned unchanged. Both changed records are
     * written at once.
     */
    private ExecutionsAndTimestamp applyDailyReset(ExecutionsAndTimestamp timestamp) throws IOException {
        Calendar nowDate = toCalendar(timeService.getCurrentTime());
        Calendar oldDate = toCalendar(timestamp.getTimestamp());
        if (isBeforeDay(nowDate, oldDate)) {
            timestamp = newTimestamp();
            writeTimestamps(timestamp);
        } else if (isAfterDay(nowDate, oldDate)) {
            Date lastUpdateDate = new Date(timestamp.getTimestamp());
            logger.info(String.format("Daily quota used at last reset: %d out of %d on %s",
                    timestamp.getExecutions(),
                    dailyQuota,
                    new SimpleDateFormat("MM/dd/yyyy").format(lastUpdateDate)));
            timestamp = emptyTimestamp();
            writeTimestamps(timestamp);
        }
        return timestamp;
    }

    private Calendar toCalendar(long timestamp) {
        Calendar nowDate = Calendar.getInstance();
        nowDate.setTime(new Date(timestamp));
        return nowDate;
    }

    /**
     * Year is compared first, so the last day of one year comes before the first day of the next
     * even though its day of year (365 or 366) is larger.
     */
    private boolean isBeforeDay(Calendar c1, Calendar c2) {
        if (c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR))
            return c1.get(Calendar.YEAR) < c2.get(Calendar.YEAR);
        return c1.get(Calendar.DAY_OF_YEAR) < c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Same year-then-day order as isBeforeDay, with the comparison reversed.
     */
    private boolean isAfterDay(Calendar c1, Calendar c2) {
        if (c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR))
            return c1.get(Calendar.YEAR) > c2.get(Calendar.YEAR);
        return c1.get(Calendar.DAY_OF_YEAR) > c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * A record that reads as a used-up quota.
     */
    private ExecutionsAndTimestamp newTimestamp() {
        return new ExecutionsAndTimestamp(dailyQuota, timeService.getCurrentTime());
    }

    /**
     * Count 0 stamped now; used for a new day and for a file of the wrong size.
     */
    private ExecutionsAndTimestamp emptyTimestamp() {
        return new ExecutionsAndTimestamp(0, timeService.getCurrentTime());
    }
}
