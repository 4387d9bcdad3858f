// Stand-in for the test engine: where a data sink step writes its data.
package com.eviware.soapui.impl.wsdl.teststeps.datasink;

public abstract class DataSink {
    private final String fileName;

    protected DataSink(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
