/*
 * Contract shared by the resolvers: take one uploaded name, recording any temp files, and report
 * the names still missing.
 */
package com.welvitro.ready.testserver.resource.files;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface FileResolver {
    void resolveFile(String executionID, String fileName, List<File> files);

    Set<String> getUnresolvedFileNames();
}
