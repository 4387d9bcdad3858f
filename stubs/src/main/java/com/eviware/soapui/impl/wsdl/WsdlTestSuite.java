// Stand-in for the test engine: a test suite of a loaded project.
package com.eviware.soapui.impl.wsdl;

import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCase;
import com.eviware.soapui.model.testsuite.TestSuite;

import java.util.ArrayList;
import java.util.List;

public class WsdlTestSuite extends AbstractTestPropertyHolderWsdlModelItem implements TestSuite {
    private final WsdlProjectPro project;
    private final boolean disabled;
    private final List<WsdlTestCase> testCases = new ArrayList<>();

    public WsdlTestSuite(WsdlProjectPro project, String name, boolean disabled) {
        super(name);
        this.project = project;
        this.disabled = disabled;
    }

    @Override
    public WsdlProjectPro getProject() {
        return project;
    }

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public List<WsdlTestCase> getTestCaseList() {
        return testCases;
    }

    @Override
    public WsdlTestCase getTestCaseByName(String name) {
        return testCases.stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public int getTestCaseCount() {
        return testCases.size();
    }

    @Override
    public void release() {
        testCases.forEach(WsdlTestCase::release);
    }
}
