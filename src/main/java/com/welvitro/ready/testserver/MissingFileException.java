/*
 * An unchecked exception for a path that passes the allowed-path check but whose file does not
 * exist; it keeps that path for callers.
 */
package com.welvitro.ready.testserver;

public class MissingFileException extends IllegalArgumentException {

    private final String missingFilePath;

    public MissingFileException(String s) {
        super("File '" + s + "' in allowed file path does not exist");
        this.missingFilePath = s;
    }

    public String getMissingFilePath() {
        return missingFilePath;
    }
}
