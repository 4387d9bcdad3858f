// Stand-in for the test engine: a data source reading an Excel file.
package com.eviware.soapui.impl.wsdl.teststeps.datasource;

public class ExcelDataSource extends DataSource {
    public ExcelDataSource(String fileName) {
        super(fileName);
    }
}
