/*
 * Cleans up log files when an execution expires. The execution's index file, named by its id in
 * the log directory, holds a comma-separated list of ids. For each id the handler deletes the file
 * "<id><executionId>.har", then deletes the index file itself. Failures are logged, never thrown.
 */
package com.welvitro.ready.testserver;

import com.welvitro.ready.core.event.ReadyApiEventHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ReadyApiEventHandler
public class ExpiredExecutionHandler {
    private static Logger log = LoggerFactory.getLogger(ExpiredExecutionHandler.class);

    @Handler
    public void handleExpiredExecution(ExpiredExecutionMessage expiredExecutionMessage) {
        String executionId = expiredExecutionMessage.getExecutionId();
        try {
            File logFile = new File(GuiceResourceProvider.getExecutionLogDirectory(), executionId);
            // If the index file is missing or unreadable, the inner catch logs the failure and the
            // index deletion below still runs, warning if the file is absent.
            try (FileInputStream fileInputStream = new FileInputStream(logFile)) {
                String harFileIds = IOUtils.toString(fileInputStream);
                String[] ids = harFileIds.split(",");
                for (String id : ids) {
                    File tmpLogFile = new File(GuiceResourceProvider.getExecutionLogDirectory(), id + executionId + ".har");
                    deleteLogFile(tmpLogFile);
                }
            } catch (Exception e) {
                log.error("Failed to remove har log files for expired execution with id: " + executionId, e);
            }
            deleteLogFile(logFile);
        } catch (FileNotFoundException e) {
            log.error("Failed to remove har log files for expired execution with id: " + executionId, e);
        }
    }

    private void deleteLogFile(File logFile) {
        if (logFile.exists()){
            if (!logFile.delete()){
                log.warn("Couldn't delete expired transaction log file: " + logFile.getAbsolutePath());
            }
        }else{
            log.warn("Trying to delete non existing transaction log file");
        }
    }
}
