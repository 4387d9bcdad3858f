// Stand-in, recipe library: a file an execution waits for, {"fileName": NAME}.
package com.welvitro.ready.recipe.teststeps;

public class UnresolvedFileStruct {
    public final String fileName;

    public UnresolvedFileStruct(String fileName) {
        this.fileName = fileName;
    }
}
