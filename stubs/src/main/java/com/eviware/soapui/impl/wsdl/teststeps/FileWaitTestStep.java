// Stand-in for the test engine: a step waiting for a file (config fileName); it is not run.
package com.eviware.soapui.impl.wsdl.teststeps;

import com.eviware.soapui.config.TestStepConfig;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCase;

public class FileWaitTestStep extends WsdlTestStep {
    public FileWaitTestStep(WsdlTestCase testCase, TestStepConfig config) {
        super(testCase, config);
    }

    public String getFileName() {
        return getConfig().getAttribute("fileName");
    }
}
