// Stand-in for the test engine: runs the enabled steps of a case in order, telling the case's run
// listeners; the case stops at the first failed step, on fail() and on cancel.
package com.eviware.soapui.impl.wsdl.testcase;

import com.eviware.soapui.impl.wsdl.teststeps.WsdlTestStep;
import com.eviware.soapui.model.testsuite.TestCaseRunner;
import com.eviware.soapui.model.testsuite.TestRunListener;
import com.eviware.soapui.model.testsuite.TestStep;
import com.eviware.soapui.model.testsuite.TestStepResult;
import com.eviware.soapui.support.types.StringToObjectMap;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsdlTestCaseRunner extends AbstractRunner implements TestCaseRunner {
    private static final Logger LOG = LoggerFactory.getLogger(WsdlTestCaseRunner.class);

    private final WsdlTestCase testCase;
    private final Collection<TestRunListener> extraListeners;
    private final List<TestStepResult> results = new CopyOnWriteArrayList<>();
    private volatile String failReason;

    public WsdlTestCaseRunner(WsdlTestCase testCase, StringToObjectMap properties) {
        this(testCase, new WsdlTestRunContext(null, properties), List.of());
    }

    // Runs the case inside another run; extraListeners are told as well as the case's own.
    public WsdlTestCaseRunner(WsdlTestCase testCase, WsdlTestRunContext parent, Collection<TestRunListener> extraListeners) {
        super(new WsdlTestRunContext(parent, null));
        this.testCase = testCase;
        this.extraListeners = extraListeners;
    }

    @Override
    protected boolean runChildren() {
        notifyListeners(listener -> listener.beforeRun(this, context));
        for (TestStep step : testCase.getTestStepList()) {
            if (context.isCanceled() || failReason != null) {
                break;
            }
            if (step.isDisabled()) {
                continue;
            }
            context.setCurrentStep(step);
            notifyListeners(listener -> listener.beforeStep(this, context, step));
            if (failReason != null) {
                break;
            }
            TestStepResult result = ((WsdlTestStep) step).run(this, context);
            results.add(result);
            notifyListeners(listener -> listener.afterStep(this, context, result));
            // Here any failed step ends the case. In SoapUI the case goes on past a failed step
            // when the case's fail-on-error option is off.
            if (result.getStatus() == TestStepResult.TestStepStatus.FAILED) {
                failReason = "Step [" + step.getName() + "] failed";
            }
        }
        if (failReason != null) {
            LOG.info("Test case [{}] failed: {}", testCase.getName(), failReason);
        }
        return failReason != null;
    }

    private void notifyListeners(Consumer<TestRunListener> event) {
        Set<TestRunListener> listeners = new LinkedHashSet<>(testCase.getTestRunListeners());
        listeners.addAll(extraListeners);
        for (TestRunListener listener : listeners) {
            try {
                event.accept(listener);
            } catch (RuntimeException e) {
                LOG.error("Test run listener failed", e);
            }
        }
    }

    @Override
    public void fail(String reason) {
        if (failReason == null) {
            failReason = reason;
        }
    }

    @Override
    public WsdlTestCase getTestCase() {
        return testCase;
    }

    @Override
    public WsdlTestCase getTestRunnable() {
        return testCase;
    }

    @Override
    public List<TestStepResult> getResults() {
        return results;
    }
}
