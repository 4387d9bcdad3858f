/*
 * Static helpers for the layout of uploaded files. Each execution gets its own folder, named by
 * its ID, under the JVM temp directory. File names are cut to their last path segment, and the
 * whole folder can be removed once the run is done.
 */
package com.welvitro.ready.testserver.resource.files;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileAttachments {

    private static Logger logger = LoggerFactory.getLogger(FileAttachments.class);

    private FileAttachments() {
    }

    public static String getFileName(String filePath) {
        // Splits on forward or back slash, so "a\b/c.txt" gives "c.txt". Trailing empty parts are
        // dropped by split, so "dir/" gives "dir".
        String[] parts = filePath.split("[/\\\\]");
        return parts[parts.length - 1];
    }

    public static String createFileName(String executionID, String fileName) {
        // File.getName strips any directory part using the platform separator before the name is
        // joined to the folder.
        String newFileName = new File(fileName).getName();
        return getTempPath(executionID) + File.separator + newFileName;
    }

    public static void deleteFiles(String executionID) {
        File folder = new File(getTempPath(executionID));

        try {
            // Removes the folder and its contents. A failure is only logged at debug level, so
            // cleanup never throws.
            FileUtils.deleteDirectory(folder);
        } catch (IOException e) {
            logger.debug(e.getMessage());
        }
    }

    private static String getTempPath(String executionID) {
        String baseFolder = System.getProperty("java.io.tmpdir");

        // Avoids a doubled separator when java.io.tmpdir already ends in one.
        if (baseFolder.endsWith(File.separator)) {
            return baseFolder + executionID;
        } else {
            return baseFolder + File.separator + executionID;
        }
    }

}
