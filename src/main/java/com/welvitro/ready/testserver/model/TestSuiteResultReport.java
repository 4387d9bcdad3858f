/*
 * Groups test-case reports under a suite name. One constructor takes a suite runner and reports
 * every case result it holds. The other takes a single case runner and reports just that case
 * under its parent suite's name.
 */
package com.welvitro.ready.testserver.model;

import com.eviware.soapui.model.testsuite.TestCaseRunner;
import com.eviware.soapui.model.testsuite.TestSuiteRunner;

import java.util.ArrayList;
import java.util.List;

public class TestSuiteResultReport {

	private final String testSuiteName;

	private final List<TestCaseResultReport> testCaseResultReports;

	@SuppressWarnings( "unchecked" )
	public TestSuiteResultReport( TestSuiteRunner testSuiteRunner, String executionID ) {
		this.testSuiteName = testSuiteRunner.getTestSuite().getName();
		this.testCaseResultReports = new ArrayList<>();

		// Cases are reported in the order the suite runner returns them, each with the shared
		// execution ID.
		for( TestCaseRunner testCaseRunner : testSuiteRunner.getResults() ) {
			this.testCaseResultReports.add( new TestCaseResultReport( testCaseRunner, executionID ) );
		}

	}

	/**
	 * Used when only one case was run: the list always holds exactly that one case.
	 */
	public TestSuiteResultReport( TestCaseRunner testCaseRunner, String executionID ) {
		this.testSuiteName = testCaseRunner.getTestCase().getTestSuite().getName();
		this.testCaseResultReports = new ArrayList<>();

		testCaseResultReports.add( new TestCaseResultReport( testCaseRunner, executionID ) );

	}

	public String getTestSuiteName() {
		return this.testSuiteName;
	}

	public List<TestCaseResultReport> getTestCaseResultReports() {
		return this.testCaseResultReports;
	}

}
