// Stand-in for the test engine: a test case of a loaded project, with its run listeners.
package com.eviware.soapui.impl.wsdl.testcase;

import com.eviware.soapui.impl.wsdl.AbstractTestPropertyHolderWsdlModelItem;
import com.eviware.soapui.impl.wsdl.WsdlTestSuite;
import com.eviware.soapui.model.testsuite.TestCase;
import com.eviware.soapui.model.testsuite.TestRunListener;
import com.eviware.soapui.model.testsuite.TestStep;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WsdlTestCase extends AbstractTestPropertyHolderWsdlModelItem implements TestCase {
    private final WsdlTestSuite testSuite;
    private final boolean disabled;
    private final List<TestStep> testSteps = new ArrayList<>();
    private final List<TestRunListener> listeners = new CopyOnWriteArrayList<>();

    public WsdlTestCase(WsdlTestSuite testSuite, String name, boolean disabled) {
        super(name);
        this.testSuite = testSuite;
        this.disabled = disabled;
    }

    @Override
    public WsdlTestSuite getTestSuite() {
        return testSuite;
    }

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public List<TestStep> getTestStepList() {
        return testSteps;
    }

    @Override
    public int getTestStepCount() {
        return testSteps.size();
    }

    // A listener added twice must be removed twice; it is told once per event.
    @Override
    public void addTestRunListener(TestRunListener listener) {
        listeners.add(listener);
    }

    public void removeTestRunListener(TestRunListener listener) {
        listeners.remove(listener);
    }

    List<TestRunListener> getTestRunListeners() {
        return listeners;
    }

    // Drops the listeners that runs added.
    @Override
    public void release() {
        listeners.clear();
    }
}
