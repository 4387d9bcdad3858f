// Stand-in for the test engine: a data sink writing into a report.
package com.eviware.soapui.impl.wsdl.teststeps.datasink;

public class SubReportDataSink extends DataSink {
    public SubReportDataSink() {
        super("");
    }
}
