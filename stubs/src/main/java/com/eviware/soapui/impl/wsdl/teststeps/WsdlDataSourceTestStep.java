// Stand-in for the test engine: a data source step (config dataSource="File|Excel", fileName); it
// reads its file and fails when it cannot. Other sources are not run.
package com.eviware.soapui.impl.wsdl.teststeps;

import com.eviware.soapui.config.TestStepConfig;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCase;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestRunContext;
import com.eviware.soapui.impl.wsdl.teststeps.datasource.DataSource;
import com.eviware.soapui.impl.wsdl.teststeps.datasource.ExcelDataSource;
import com.eviware.soapui.impl.wsdl.teststeps.datasource.FileDataSource;
import com.eviware.soapui.model.testsuite.TestCaseRunner;
import com.eviware.soapui.model.testsuite.TestStepResult;
import com.eviware.soapui.model.testsuite.TestStepResult.TestStepStatus;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class WsdlDataSourceTestStep extends WsdlTestStep {
    private final DataSource dataSource;

    public WsdlDataSourceTestStep(WsdlTestCase testCase, TestStepConfig config) {
        super(testCase, config);
        String kind = config.getAttribute("dataSource");
        String fileName = config.getAttribute("fileName");
        dataSource = kind.equalsIgnoreCase("File") ? new FileDataSource(fileName)
                : kind.equalsIgnoreCase("Excel") ? new ExcelDataSource(fileName) : null;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public TestStepResult run(TestCaseRunner runner, WsdlTestRunContext context) {
        if (dataSource == null) {
            return super.run(runner, context);
        }
        WsdlTestStepResult result = new WsdlTestStepResult(this);
        try {
            // Only checks that the whole file can be read and counts its bytes; unlike SoapUI's
            // data source step, no rows are parsed into properties.
            try (InputStream in = new FileInputStream(dataSource.getFileName())) {
                long size = in.transferTo(OutputStream.nullOutputStream());
                return result.finish(TestStepStatus.OK, "Read " + size + " bytes from " + dataSource.getFileName());
            }
        } catch (Exception e) {
            return result.finish(TestStepStatus.FAILED, "Could not read data source file: " + e);
        }
    }
}
