// Stand-in, HAR library: writes a HAR log to a file.
package com.welvitro.har.creator;

import com.welvitro.har.model.HarLog;

import java.io.File;
import java.io.IOException;

public interface HarWriter {
    void writeHarLogToFile(HarLog log, File file) throws IOException;
}
