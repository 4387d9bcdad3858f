/*
 * Builds a JSON-ready summary of one test run by walking the runner's result tree into nested
 * suite, case and step reports. Each report carries the same execution ID, which the step reports
 * use to build their transaction links. A project runner yields one suite report per suite result.
 * A suite or case runner is wrapped into a single suite report. A static factory builds a
 * placeholder report with PENDING status for runs whose results are not yet known, carrying the
 * files that could not be resolved.
 */
package com.welvitro.ready.testserver.model;

import com.eviware.soapui.model.testsuite.ProjectRunner;
import com.eviware.soapui.model.testsuite.TestCaseRunner;
import com.eviware.soapui.model.testsuite.TestRunner;
import com.eviware.soapui.model.testsuite.TestSuiteRunner;
import com.welvitro.ready.recipe.teststeps.UnresolvedFileStruct;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ApiModel( value = "ProjectResultReport", description = "Report for test recipe execution" )
public class ProjectResultReport {

	private final String projectName;
	private TestRunner.Status status;
	private final List<TestSuiteResultReport> testSuiteResultReports;
	private final Long timeTaken;
	private final Long startTime;
	private final String executionID;
	private List<UnresolvedFileStruct> unresolvedFiles;

	/**
	 * Status and timing are copied from whatever runner is given; the branches below only decide
	 * the project name and how the suite reports are gathered.
	 */
	public ProjectResultReport(TestRunner testRunner, String executionID) {
		this.status = testRunner.getStatus();
		this.timeTaken = testRunner.getTimeTaken();
		this.startTime = testRunner.getStartTime();
		this.executionID = executionID;
		this.unresolvedFiles = Collections.emptyList();
		this.testSuiteResultReports = new ArrayList<>();
		
		if ( testRunner instanceof ProjectRunner ) {
			ProjectRunner projectRunner = (ProjectRunner) testRunner;
			this.projectName = projectRunner.getProject().getName();
			// One suite report per suite result, in the order the runner returns them.
			for( TestSuiteRunner testSuiteRunner : projectRunner.getResults() ) {
				this.testSuiteResultReports.add(new TestSuiteResultReport(testSuiteRunner, executionID));
			}
		}
		else if ( testRunner instanceof TestSuiteRunner ){
			TestSuiteRunner testSuiteRunner = (TestSuiteRunner) testRunner;
			this.projectName = testSuiteRunner.getTestSuite().getProject().getName();
			this.testSuiteResultReports.add(new TestSuiteResultReport(testSuiteRunner, executionID));
		}
		else if (testRunner instanceof TestCaseRunner) {
			TestCaseRunner testCaseRunner = (TestCaseRunner) testRunner;
			this.projectName = testCaseRunner.getTestCase().getTestSuite().getProject().getName();
			// A lone test case still gets a suite level: its suite name is used, and the case
			// becomes the only entry.
			this.testSuiteResultReports.add(new TestSuiteResultReport(testCaseRunner, executionID));
		}
		else {
			// Any other runner type gives an empty project name and no suite reports, but status
			// and times are still kept.
			this.projectName = "";
		}
	}

	public static ProjectResultReport makePendingProjectResultReport(String executionID, List<UnresolvedFileStruct> unresolvedFiles) {
		// The private constructor leaves status and unresolved files unset, so both are filled
		// here before the report escapes.
		ProjectResultReport report = new ProjectResultReport(executionID);
		report.status = TestRunner.Status.PENDING;
		report.unresolvedFiles = unresolvedFiles;
		return report;
	}
	
	@SuppressWarnings( "unchecked" )
	public ProjectResultReport( ProjectRunner projectRunner, String executionID){
		this.projectName = projectRunner.getProject().getName();
		this.status = projectRunner.getStatus();
		this.timeTaken = projectRunner.getTimeTaken();
		this.startTime = projectRunner.getStartTime();
		this.executionID = executionID;
		this.testSuiteResultReports = new ArrayList<>();

		for( TestSuiteRunner testSuiteRunner : projectRunner.getResults() ){
			this.testSuiteResultReports.add(new TestSuiteResultReport( testSuiteRunner, executionID));
		}
		this.unresolvedFiles = Collections.emptyList();
	}
	
	/**
	 * Only for pending execution, where we don't know the results of the execution. 
	 */
	private ProjectResultReport(String executionID) {
		// Zero times and an empty name stand in for a run that has not produced results.
		this.projectName = "";
		this.timeTaken = 0L;
		this.startTime = 0L;
		this.executionID = executionID;
		// Collections.emptyList() is immutable, so a pending report's suite list cannot be added
		// to later.
		this.testSuiteResultReports = Collections.emptyList();
	}

	public String getProjectName() {
		return projectName;
	}

	public TestRunner.Status getStatus() {
		return status;
	}

	public List<TestSuiteResultReport> getTestSuiteResultReports()
	{
		return this.testSuiteResultReports;
	}

	public Long getTimeTaken() {
		return timeTaken;
	}

	public Long getStartTime() {
		return startTime;
	}

	public String getExecutionID() {
		return executionID;
	}

	public List<UnresolvedFileStruct> getUnresolvedFiles() {
		return unresolvedFiles;
	}

}
