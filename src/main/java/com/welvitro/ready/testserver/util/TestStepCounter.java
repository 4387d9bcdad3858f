/*
 * Static helpers that total test steps: a project's count is the sum over its test suites, and
 * each suite's count is the sum of getTestStepCount over its test cases, so empty lists give 0.
 */
package com.welvitro.ready.testserver.util;

import com.eviware.soapui.model.project.Project;
import com.eviware.soapui.model.testsuite.TestCase;
import com.eviware.soapui.model.testsuite.TestSuite;

public class TestStepCounter {

    private TestStepCounter() {

    }

    public static int countTestSteps(Project project) {
        int result = 0;
        for (TestSuite testSuite : project.getTestSuiteList()) {
            result += countTestSteps(testSuite);
        }
        return result;
    }

    public static int countTestSteps(TestSuite testSuite) {
        int result = 0;
        for (TestCase testCase : testSuite.getTestCaseList()) {
            result += testCase.getTestStepCount();
        }
        return result;
    }
}
