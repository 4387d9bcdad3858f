// Stand-in for the test engine: the context of one runner. A child context shares the execution id
// and the cancel state of its parent and falls back to the parent's properties.
package com.eviware.soapui.impl.wsdl.testcase;

import com.eviware.soapui.model.testsuite.TestCaseRunContext;
import com.eviware.soapui.model.testsuite.TestStep;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class WsdlTestRunContext implements TestCaseRunContext {
    private final WsdlTestRunContext parent;
    private final String executionId;
    private final AtomicReference<String> cancelReason;
    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    private volatile TestStep currentStep;

    public WsdlTestRunContext(WsdlTestRunContext parent, Map<String, Object> properties) {
        this.parent = parent;
        this.executionId = parent == null ? UUID.randomUUID().toString() : parent.executionId;
        this.cancelReason = parent == null ? new AtomicReference<>() : parent.cancelReason;
        if (properties != null) {
            properties.forEach(this::setProperty);
        }
    }

    @Override
    public String getExecutionId() {
        return executionId;
    }

    @Override
    public Object getProperty(String name) {
        Object value = properties.get(name);
        return value == null && parent != null ? parent.getProperty(name) : value;
    }

    @Override
    public void setProperty(String name, Object value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    @Override
    public TestStep getCurrentStep() {
        return currentStep;
    }

    void setCurrentStep(TestStep step) {
        currentStep = step;
    }

    void cancel(String reason) {
        cancelReason.compareAndSet(null, reason == null ? "" : reason);
    }

    public boolean isCanceled() {
        return cancelReason.get() != null;
    }
}
