// Stand-in for the test engine: a test step of a loaded project. This class is also the plain step
// for types the stand-in does not know; those are not run (status UNKNOWN).
package com.eviware.soapui.impl.wsdl.teststeps;

import com.eviware.soapui.config.TestStepConfig;
import com.eviware.soapui.impl.wsdl.AbstractTestPropertyHolderWsdlModelItem;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCase;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestRunContext;
import com.eviware.soapui.model.testsuite.TestCaseRunner;
import com.eviware.soapui.model.testsuite.TestStep;
import com.eviware.soapui.model.testsuite.TestStepResult;
import com.eviware.soapui.model.testsuite.TestStepResult.TestStepStatus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WsdlTestStep implements TestStep {
    private static final Pattern PROPERTY = Pattern.compile("\\$\\{(?:#(Project|TestSuite|TestCase)#)?([^}]*)}");

    private final WsdlTestCase testCase;
    private final TestStepConfig config;

    public WsdlTestStep(WsdlTestCase testCase, TestStepConfig config) {
        this.testCase = testCase;
        this.config = config;
    }

    public WsdlTestCase getTestCase() {
        return testCase;
    }

    @Override
    public String getName() {
        return config.getName();
    }

    @Override
    public String getLabel() {
        return config.getName();
    }

    @Override
    public boolean isDisabled() {
        return config.isDisabled();
    }

    public TestStepConfig getConfig() {
        return config;
    }

    /**
     * Gives UNKNOWN for every step here; in SoapUI this class is abstract and each step type
     * implements run.
     */
    public TestStepResult run(TestCaseRunner runner, WsdlTestRunContext context) {
        return new WsdlTestStepResult(this).finish(TestStepStatus.UNKNOWN,
                "The stand-in test engine does not run test steps of type " + config.getType());
    }

    // Replaces ${#Project#name}, ${#TestSuite#name}, ${#TestCase#name} and ${name} (a run context
    // property, else the case's, suite's or project's) with their values; unknown ones with "".
    public String expand(String text, WsdlTestRunContext context) {
        // Only these scopes are read; SoapUI also expands #Global#, ${Step#Prop} and ${=...}
        // scripts, which here become a context lookup of the whole text between the braces.
        Matcher matcher = PROPERTY.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value = lookUp(matcher.group(1), matcher.group(2), context);
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        return matcher.appendTail(result).toString();
    }

    private String lookUp(String scope, String property, WsdlTestRunContext context) {
        AbstractTestPropertyHolderWsdlModelItem[] items = {testCase, testCase.getTestSuite(), testCase.getTestSuite().getProject()};
        if (scope != null) {
            return items[scope.equals("TestCase") ? 0 : scope.equals("TestSuite") ? 1 : 2].getPropertyValue(property);
        }
        Object value = context.getProperty(property);
        for (int i = 0; value == null && i < items.length; i++) {
            value = items[i].getPropertyValue(property);
        }
        return value == null ? null : value.toString();
    }
}
