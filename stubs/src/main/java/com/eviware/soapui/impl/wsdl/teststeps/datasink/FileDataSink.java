// Stand-in for the test engine: a data sink writing a file.
package com.eviware.soapui.impl.wsdl.teststeps.datasink;

public class FileDataSink extends DataSink {
    public FileDataSink(String fileName) {
        super(fileName);
    }
}
