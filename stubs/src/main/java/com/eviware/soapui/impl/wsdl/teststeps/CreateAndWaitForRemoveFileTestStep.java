// Stand-in for the test engine: a step creating a file and waiting for its removal (config
// folderPath); it is not run.
package com.eviware.soapui.impl.wsdl.teststeps;

import com.eviware.soapui.config.TestStepConfig;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCase;

public class CreateAndWaitForRemoveFileTestStep extends WsdlTestStep {
    public CreateAndWaitForRemoveFileTestStep(WsdlTestCase testCase, TestStepConfig config) {
        super(testCase, config);
    }

    public String getFolderPath() {
        return getConfig().getAttribute("folderPath");
    }
}
