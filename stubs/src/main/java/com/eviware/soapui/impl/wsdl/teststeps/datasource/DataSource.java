// Stand-in for the test engine: where a data source step reads its data.
package com.eviware.soapui.impl.wsdl.teststeps.datasource;

public abstract class DataSource {
    private volatile String fileName;

    protected DataSource(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
