// Stand-in for the test engine: a data sink filling an Excel template (fileName) into outFileName.
package com.eviware.soapui.impl.wsdl.teststeps.datasink;

public class ExcelDataSink extends DataSink {
    private final String outFileName;

    public ExcelDataSink(String fileName, String outFileName) {
        super(fileName);
        this.outFileName = outFileName;
    }

    public String getOutFileName() {
        return outFileName;
    }
}
