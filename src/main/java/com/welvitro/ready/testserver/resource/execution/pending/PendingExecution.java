/*
 * Holds a run that cannot start until files it refers to are uploaded. Each subclass fills the
 * resolver list in its constructor. Callers then pass each uploaded name to resolveFile, ask which
 * names are still missing, and finally call perform. The shared filesUsed list gathers the
 * temporary files that every resolver records, so the run and its cleanup can find them.
 */
package com.welvitro.ready.testserver.resource.execution.pending;

import com.welvitro.ready.recipe.ParseException;
import com.welvitro.ready.recipe.teststeps.UnresolvedFileStruct;
import com.welvitro.ready.testserver.resource.files.FileResolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

public abstract class PendingExecution {
    private final String executionID;
    /**
     * Resolvers append to this list as uploads match. getFilesUsed hands out this same list
     * object, so entries added later show through it.
     */
    private final List<File> filesUsed = new ArrayList<File>();
    private final String callBackUrl;

    /**
     * Package-private so that subclass constructors in this package can register resolvers.
     * Uploads are offered to the resolvers in the order they were registered.
     */
    List<FileResolver> resolvers = new ArrayList<FileResolver>();

    PendingExecution(String executionID, String callBackUrl) {
        this.executionID = executionID;
        this.callBackUrl = callBackUrl;
    }

    public abstract Response perform(boolean async) throws IOException, ParseException;

    /**
     * The name goes to every resolver, not just the first one that matches, because one upload may
     * be referred to from several places.
     */
    public void resolveFile(String fileName) {
        for (FileResolver resolver : resolvers) {
            resolver.resolveFile(executionID, fileName, filesUsed);
        }
    }

    /**
     * Union over all resolvers; a name missing in two resolvers appears once because the result is
     * a set.
     */
    public Set<String> getUnresolvedFileNames() {
        Set<String> result = new HashSet<String>();
        for (FileResolver resolver : resolvers) {
            result.addAll(resolver.getUnresolvedFileNames());
        }

        return result;
    }

    /**
     * Wraps each missing name in a struct. The order follows the hash set, so it is not stable
     * between calls.
     */
    public List<UnresolvedFileStruct> getUnresolvedFileStructs() {
        List<UnresolvedFileStruct> fileStructs = new ArrayList<UnresolvedFileStruct>();
        for (String key : getUnresolvedFileNames()) {
            fileStructs.add(new UnresolvedFileStruct(key));
        }
        return fileStructs;
    }

    public String getExecutionID() {
        return executionID;
    }

    public List<File> getFilesUsed() {
        return filesUsed;
    }

    public String getCallBackUrl() {
        return callBackUrl;
    }
}
