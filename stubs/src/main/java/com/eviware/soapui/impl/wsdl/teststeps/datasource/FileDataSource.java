// Stand-in for the test engine: a data source reading a file.
package com.eviware.soapui.impl.wsdl.teststeps.datasource;

public class FileDataSource extends DataSource {
    public FileDataSource(String fileName) {
        super(fileName);
    }
}
