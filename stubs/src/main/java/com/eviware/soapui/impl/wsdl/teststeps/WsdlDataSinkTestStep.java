// Stand-in for the test engine: a data sink step (config dataSink="File|Excel|SubReport", fileName,
// outFileName); it is not run.
package com.eviware.soapui.impl.wsdl.teststeps;

import com.eviware.soapui.config.TestStepConfig;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCase;
import com.eviware.soapui.impl.wsdl.teststeps.datasink.DataSink;
import com.eviware.soapui.impl.wsdl.teststeps.datasink.ExcelDataSink;
import com.eviware.soapui.impl.wsdl.teststeps.datasink.FileDataSink;
import com.eviware.soapui.impl.wsdl.teststeps.datasink.SubReportDataSink;

/**
 * Runs as the inherited UNKNOWN step, so nothing is written, unlike SoapUI's data sink step, which
 * writes its rows.
 */
public class WsdlDataSinkTestStep extends WsdlTestStep {
    private final DataSink dataSink;

    public WsdlDataSinkTestStep(WsdlTestCase testCase, TestStepConfig config) {
        super(testCase, config);
        String kind = config.getAttribute("dataSink");
        String fileName = config.getAttribute("fileName");
        dataSink = kind.equalsIgnoreCase("File") ? new FileDataSink(fileName)
                : kind.equalsIgnoreCase("Excel") ? new ExcelDataSink(fileName, config.getAttribute("outFileName"))
                : kind.equalsIgnoreCase("SubReport") ? new SubReportDataSink() : null;
    }

    public DataSink getDataSink() {
        return dataSink;
    }
}
