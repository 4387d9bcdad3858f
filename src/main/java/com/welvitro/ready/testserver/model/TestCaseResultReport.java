/*
 * Turns one finished test-case run into a report with the case name, a step report for each step
 * result, and a snapshot of the case's properties.
 */
package com.welvitro.ready.testserver.model;

import com.eviware.soapui.model.testsuite.TestCase;
import com.eviware.soapui.model.testsuite.TestCaseRunner;
import com.eviware.soapui.model.testsuite.TestProperty;
import com.eviware.soapui.model.testsuite.TestStepResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestCaseResultReport {

	private final String testCaseName;
	private final List<TestStepResultReport> testStepResultReports;
	private final Map<String, String> properties;

	@SuppressWarnings( "unchecked" )
	public TestCaseResultReport( TestCaseRunner testCaseRunner, String executionID ){
		this.testCaseName = testCaseRunner.getTestCase().getName();
		this.testStepResultReports = new ArrayList<>();
		// Each step result gets its own report, tagged with the execution ID so that
		// message-exchange steps can link to their transaction.
		for( TestStepResult result : testCaseRunner.getResults() )
		{
			this.testStepResultReports.add(new TestStepResultReport( result, executionID));
		}
		// The map must exist before loadProperties runs, because that method only puts into it.
		this.properties = new HashMap<>();
		loadProperties( testCaseRunner.getTestCase() );
	}

	private void loadProperties( TestCase testCase ) {
		// Names are map keys, so a repeated property name keeps the last value. Because the map is
		// a HashMap, the original order is not kept.
		for( TestProperty property : testCase.getPropertyList() ) {
			this.properties.put( property.getName(), property.getValue() );
		}
	}

	public String getTestCaseName()
	{
		return this.testCaseName;
	}

	public List<TestStepResultReport> getTestStepResultReports()
	{
		return this.testStepResultReports;
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
