// Stand-in for the test engine: runs the enabled suites of a project in order.
package com.eviware.soapui.impl.wsdl.testcase;

import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.impl.wsdl.WsdlTestSuite;
import com.eviware.soapui.model.testsuite.ProjectRunner;
import com.eviware.soapui.model.testsuite.TestSuiteRunner;
import com.eviware.soapui.support.types.StringToObjectMap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WsdlProjectRunner extends AbstractRunner implements ProjectRunner {
    private final WsdlProjectPro project;
    private final List<TestSuiteRunner> results = new CopyOnWriteArrayList<>();

    public WsdlProjectRunner(WsdlProjectPro project, StringToObjectMap properties) {
        super(new WsdlProjectRunContext(properties));
        this.project = project;
    }

    @Override
    protected boolean runChildren() {
        boolean failed = false;
        // Suites always run one after another here. SoapUI also runs them in parallel when the
        // project's run type is parallel, and it runs the project's setup and teardown scripts,
        // which this stub leaves out.
        for (WsdlTestSuite testSuite : project.getTestSuiteList()) {
            if (context.isCanceled()) {
                break;
            }
            if (!testSuite.isDisabled()) {
                WsdlTestSuiteRunner runner = new WsdlTestSuiteRunner(testSuite, context);
                results.add(runner);
                runner.start(false);
                failed |= runner.getStatus() == Status.FAILED;
            }
        }
        return failed;
    }

    @Override
    public WsdlProjectPro getProject() {
        return project;
    }

    @Override
    public WsdlProjectPro getTestRunnable() {
        return project;
    }

    @Override
    public WsdlProjectRunContext getRunContext() {
        return (WsdlProjectRunContext) context;
    }

    @Override
    public List<TestSuiteRunner> getResults() {
        return results;
    }
}
