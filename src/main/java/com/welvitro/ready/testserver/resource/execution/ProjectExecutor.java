/*
 * Accepts a parsed project with optional suite, case, environment and client-certificate
 * parameters and validates them. It then either runs the selected project, suite or case, or parks
 * it as a pending execution until its referenced files are accepted. A run goes through
 * startExecution, which attaches the shared execution counter as a listener, checks concurrency
 * and daily-quota limits, registers mock ports and the runner with Executions, and runs it on the
 * calling thread or on the runner pool. runAndReport executes the runner, frees mock ports,
 * records the report, publishes a finished event and optionally posts the report as JSON to a
 * callback URL. Pending executions re-enter through the executeProject overload that takes a
 * PendingProjectExecution.
 */
package com.welvitro.ready.testserver.resource.execution;

import com.eviware.soapui.impl.support.http.HttpRequestTestStep;
import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.impl.wsdl.WsdlTestSuite;
import com.eviware.soapui.impl.wsdl.support.wss.WssCrypto;
import com.eviware.soapui.impl.wsdl.testcase.WsdlProjectRunner;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCase;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCaseRunner;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestSuiteRunner;
import com.eviware.soapui.impl.wsdl.teststeps.WsdlDataSourceTestStep;
import com.eviware.soapui.impl.wsdl.teststeps.WsdlMockResponseTestStep;
import com.eviware.soapui.impl.wsdl.teststeps.datasource.DataSource;
import com.eviware.soapui.impl.wsdl.teststeps.datasource.ExcelDataSource;
import com.eviware.soapui.impl.wsdl.teststeps.datasource.FileDataSource;
import com.eviware.soapui.model.Releasable;
import com.eviware.soapui.model.iface.Attachment;
import com.eviware.soapui.model.project.Project;
import com.eviware.soapui.model.support.ModelSupport;
import com.eviware.soapui.model.testsuite.ProjectRunner;
import com.eviware.soapui.model.testsuite.TestCase;
import com.eviware.soapui.model.testsuite.TestCaseRunner;
import com.eviware.soapui.model.testsuite.TestRunListener;
import com.eviware.soapui.model.testsuite.TestRunner;
import com.eviware.soapui.model.testsuite.TestStep;
import com.eviware.soapui.model.testsuite.TestSuite;
import com.eviware.soapui.model.testsuite.TestSuiteRunner;
import com.eviware.soapui.support.types.StringToObjectMap;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.welvitro.analytics.Analytics;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.ready.testserver.GuiceResourceProvider;
import com.welvitro.ready.testserver.ProjectExecutionFinishedMessage;
import com.welvitro.ready.testserver.ReadyApiTestServerSecurityManager;
import com.welvitro.ready.testserver.UsageLimits;
import com.welvitro.ready.testserver.analytics.AnalyticsAction;
import com.welvitro.ready.testserver.model.ProjectResultReport;
import com.welvitro.ready.testserver.resource.ExecutionsResource;
import com.welvitro.ready.testserver.resource.LogMessages;
import com.welvitro.ready.testserver.resource.RequestThrottler;
import com.welvitro.ready.testserver.resource.TestCaseExecutionCounter;
import com.welvitro.ready.testserver.resource.TestCaseExecutionThrottler;
import com.welvitro.ready.testserver.resource.execution.pending.PendingProjectExecution;
import com.welvitro.ready.testserver.resource.files.FileAttachments;
import com.welvitro.ready.testserver.util.TestStepCounter;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances share state with Executions (registered runners, finished reports, pending executions)
 * and with the security manager's static mock-port set, so several requests may run through one
 * instance at once.
 */
public class ProjectExecutor
{
	/**
	 * Format arguments in order: the licensed daily quota, then the quota left, both supplied by
	 * createDailyQuotaMessage.
	 */
	private static final String NOT_ENOUGH_DAILY_QUOTA_MESSAGE = "Not enough daily executions quota left to execute this request. Licensed quota: %d, quota left: %d";
	public static Logger logger = LoggerFactory.getLogger( ProjectExecutor.class );

	private final Executions executions;

	/**
	 * Runs asynchronous executions; the same pool is handed to the RequestThrottler that decides
	 * whether the concurrency limit is reached.
	 */
	private final ThreadPoolExecutor runnerExecutor;
	/**
	 * Callbacks are posted on their own five-thread pool, so a slow callback endpoint does not
	 * hold a runner thread.
	 */
	private final ThreadPoolExecutor callbackExecutor = ( ThreadPoolExecutor ) Executors.newFixedThreadPool( 5 );

	private final ProjectValidator validator = new ProjectValidator();
	private final RequestThrottler requestThrottler;
	private final TestCaseExecutionCounter executionCounter;
	/**
	 * Supplies the daily executions count read by remainingDailyQuota and the quotaExceeded check
	 * in startExecution.
	 */
	private TestCaseExecutionThrottler quotaThrottler;

	public ProjectExecutor( Executions executions, TestCaseExecutionThrottler quotaThrottler ) throws IOException
	{
		// The pool size comes from the licensed concurrent-user count floored at one by
		// getPoolSize, while the throttler receives the unfloored count.
		this( ( ThreadPoolExecutor ) Executors.newFixedThreadPool( getPoolSize() ), executions, quotaThrottler, getUserLimits().getAllowedConcurrentUsers() );
	}

	/**
	 * Protected so a caller can supply its own pool and limit; the counter is taken from
	 * Executions, so every executor built over the same Executions records into the same counter.
	 */
	protected ProjectExecutor( ThreadPoolExecutor poolExecutor, Executions executions, TestCaseExecutionThrottler quotaThrottler, int concurrentUsersAllowed )
			throws IOException
	{
		this.executions = executions;
		this.executionCounter = executions.getExecutionCounter();
		this.requestThrottler = new RequestThrottler( poolExecutor, concurrentUsersAllowed );
		this.quotaThrottler = quotaThrottler;
		this.runnerExecutor = poolExecutor;
	}

	/**
	 * Checks run in a fixed order and the first failure returns 400: no test suites, a callback
	 * that is not a parseable URL, an environment name not defined in the project, validator
	 * problems, and names that do not resolve to a runner. Certificate properties are written onto
	 * the project before validation, so both the validator and hasInaccessibleCertificate see
	 * them. The result is either the response from startExecution or a pending-execution response.
	 */
	public Response executeProject( String requestedTestCaseName, String requestedTestSuiteName, boolean async,
			String callback, String certificateFilePath, String certificatePassword, String requestedEnvironmentName,
			HttpServletRequest httpServletRequest, CountingInputStream countingInputStream, WsdlProjectPro project )
			throws IOException
	{
		if( project.getTestSuiteList().isEmpty() )
		{
			return ResponseBuilder.responseWith( Response.Status.BAD_REQUEST ).withContent( "No valid project provided" ).build();
		}

		if( callback != null && !isValidUrl( callback ) )
		{
			return ResponseBuilder.responseWith( Response.Status.BAD_REQUEST ).withContent( "Malformed callback URL" ).build();
		}

		// A blank path leaves any certificate properties already in the project untouched; the
		// password is stored even when null.
		if( StringUtils.isNotBlank( certificateFilePath ) )
		{
			project.setPropertyValue( "projectClientCertificatePath", certificateFilePath );
			project.setPropertyValue( "projectClientCertificatePassword", certificatePassword );
		}

		if( StringUtils.isNotBlank( requestedEnvironmentName ) )
		{
			// Matching is exact and case-sensitive, as List.contains uses equals.
			List<String> environmentNames = Arrays.asList( project.getEnvironmentNames() );
			if( !environmentNames.contains( requestedEnvironmentName ) )
			{
				return ResponseBuilder.responseWith( Response.Status.BAD_REQUEST )
						.withContent( "Invalid environment name '" + requestedEnvironmentName + "'" ).build();
			}
			project.setActiveEnvironment( requestedEnvironmentName );
		}

		List<String> problems = validator.collectProblems( project );
		if( !problems.isEmpty() )
		{
			return ResponseBuilder.responseWith( Response.Status.BAD_REQUEST ).withContent( buildValidationMessage( problems ) ).build();
		}

		TestRunner runner = createRunner( project, requestedTestSuiteName, requestedTestCaseName );
		if( runner == null )
		{
			return ResponseBuilder.responseWith( Response.Status.BAD_REQUEST )
					.withContent( "Requested testCase or testSuite was not found in the project, or testCase was not found in the testSuite" ).build();
		}

		// Counted after the runner check, because countTestCases looks the suite up by name and
		// expects it to exist.
		int recommendedExecutions = countTestCases( project, requestedTestSuiteName, requestedTestCaseName );
		String executionId = createExecutionId();
		// The ExecutionID run-context property carries this server's id, which is separate from
		// the run context's own execution id that the counter uses.
		runner.getRunContext().setProperty( "ExecutionID", executionId );

		logger.info( LogMessages.PROJECT_RECEIVED,
				httpServletRequest.getRemoteUser(), httpServletRequest.getRemoteAddr(), executionId, ( countingInputStream == null ? 0 : countingInputStream.getByteCount() ),
				recommendedExecutions );

		// Any data-source file, uncached attachment or certificate file that GuiceResourceProvider
		// does not accept as a path makes the execution wait instead of starting now.
		List<TestStep> unresolvedSteps = collectUnresolvedSteps( project, requestedTestSuiteName, requestedTestCaseName );
		if( unresolvedSteps.isEmpty() && !hasInaccessibleCertificate( project ) )
		{
			return startExecution( runner, executionId, async, Collections.emptyList(), callback, ExecutionType.PROJECT, recommendedExecutions );
		}
		else
		{
			logger.debug( "Execution with ID {} will be pending since there are unresolved dependencies", executionId );
			// The pending entry keeps the project and the names, so the PendingProjectExecution
			// overload can later rebuild the runner with the same selection.
			executions.addPendingExecution( new PendingProjectExecution( this, project, unresolvedSteps, requestedTestSuiteName, requestedTestCaseName, executionId, callback ) );
			return executions.createPendingExecutionResponse( executionId );
		}
	}

	/**
	 * Package-private entry shared by both executeProject overloads, and a null runner yields 400.
	 * The request analytics event is sent before the limit checks, so it is tracked even for
	 * rejected requests. Limits are checked in order: concurrency, then quota already exhausted,
	 * then quota too small for recommendedExecutions, and each rejection returns 429. Only when
	 * all pass are mock ports and the runner registered and the run dispatched. For a synchronous
	 * request the response is built after the run has finished.
	 */
	Response startExecution( TestRunner runner, String executionId, boolean async, List<File> filesUsed, String callback, ExecutionType executionType,
			int recommendedExecutions ) throws IOException
	{
		if( runner == null )
		{
			return ResponseBuilder.responseWith( Response.Status.BAD_REQUEST ).withAnalyticsMessage( "Failed to create project from recipe" ).build();
		}

		// add listener to count executions
		if( runner instanceof ProjectRunner )
		{
			addListenerToProject( ( ( ProjectRunner ) runner ).getProject(), executionCounter );
		}
		else if( runner instanceof TestSuiteRunner )
		{
			addListenerToSuite( ( ( TestSuiteRunner ) runner ).getTestSuite(), executionCounter );
		}
		else if( runner instanceof TestCaseRunner )
		{
			( ( TestCaseRunner ) runner ).getTestCase().addTestRunListener( executionCounter );
		}

		Analytics.trackAction( AnalyticsAction.TEST_EXECUTION_REQUEST_SUBMITTED.getCategory(), AnalyticsAction.TEST_EXECUTION_REQUEST_SUBMITTED.getActionName(),
				"numberOfSteps", countStepsOf( runner ), "asyncExecution", String.valueOf( async ), "dataType", executionType.getDataType(), "withAttachments",
				String.valueOf( !filesUsed.isEmpty() ), "callbackUrl", ( callback != null ? callback : "" ) );

		// Read before the throttling checks, so an IOException from reading the executions count
		// aborts the request even when a limit would have rejected it.
		int remainingQuota = remainingDailyQuota();
		if( requestThrottler.limitReached() )
		{
			logger.warn( "Too many concurrent requests" );
			Analytics.trackAction( AnalyticsAction.CONCURRENT_REQUEST_COUNT_EXCEEDED.getCategory(),
					AnalyticsAction.CONCURRENT_REQUEST_COUNT_EXCEEDED.getActionName() );
			return tooManyRequestsResponse();
		}
		else if( quotaThrottler.quotaExceeded() )
		{
			logger.warn( executions.getDailyQuotaExceededMessage() );
			Analytics.trackAction( AnalyticsAction.DAILY_QUOTA_EXCEEDED.getCategory(), AnalyticsAction.DAILY_QUOTA_EXCEEDED.getActionName() );
			return dailyQuotaExceededResponse();
		}
		else if( isQuotaInsufficient( remainingQuota, recommendedExecutions ) )
		{
			String message = createDailyQuotaMessage( remainingQuota );
			logger.warn( message );
			Analytics.trackAction( AnalyticsAction.NOT_ENOUGH_DAILY_QUOTA_TO_EXECUTE_PROJECT.getCategory(),
					AnalyticsAction.NOT_ENOUGH_DAILY_QUOTA_TO_EXECUTE_PROJECT.getActionName() );
			return quotaResponse( message );
		}
		else
		{
			// Ports are added before dispatch so they stay in the shared set for the whole run;
			// runAndReport removes them afterwards.
			registerMockPorts( runner );
			executions.registerRunner( executionId, runner );
			logger.info( executionType.getLogMessage(), executionId );
			dispatchExecution( runner, async, executionId, callback );
			return executions.buildRunningExecutionResponse( executionId, runner, quotaThrottler );
		}
	}

	/**
	 * Walks every test step of the runnable's whole project, not only the selected suite or case,
	 * and adds the port of each mock-response step to the security manager's shared in-use set.
	 */
	private void registerMockPorts( TestRunner runner )
	{
		ModelSupport.getModelItemProject( runner.getTestRunnable() )
				.getTestSuiteList()
				.stream()
				.map( TestSuite::getTestCaseList )
				.flatMap( List::stream )
				.map( TestCase::getTestStepList )
				.flatMap( List::stream )
				.filter( testStep -> testStep instanceof WsdlMockResponseTestStep )
				.forEach( testStep -> ReadyApiTestServerSecurityManager.mockResponsePortsInUse.add( ( ( WsdlMockResponseTestStep ) testStep ).getPort() ) );
	}

	/**
	 * Rebuilds the runner from the names stored when the execution was parked and restores the
	 * same ExecutionID property. It then goes through startExecution, so limits and quota are
	 * checked at this point rather than when the project was first received.
	 */
	public Response executeProject( PendingProjectExecution pendingExecution, boolean async ) throws IOException
	{
		TestRunner runner = createRunner( pendingExecution.getProject(), pendingExecution.getTestSuiteName(), pendingExecution.getTestCaseName() );
		runner.getRunContext().setProperty( "ExecutionID", pendingExecution.getExecutionID() );
		int recommendedExecutions = countTestCases( pendingExecution.getProject(), pendingExecution.getTestSuiteName(), pendingExecution.getTestCaseName() );
		return startExecution( runner, pendingExecution.getExecutionID(), async, pendingExecution.getFilesUsed(), pendingExecution.getCallBackUrl(), ExecutionType.PROJECT,
				recommendedExecutions );
	}

	private String createDailyQuotaMessage( int remainingQuota )
	{
		return String.format( NOT_ENOUGH_DAILY_QUOTA_MESSAGE, getUserLimits().getDailyExecutionsQuota(), remainingQuota );
	}

	/**
	 * Synchronous runs are bracketed by started and ended calls on the throttler, and the finally
	 * block reports the end even when the run throws, so the throttler's count of synchronous
	 * requests does not drift.
	 */
	private void dispatchExecution( TestRunner runner, boolean async, String executionId, String callback ) throws IOException
	{
		if( async )
		{
			runAsync( runner, executionId, callback );
		}
		else
		{
			requestThrottler.synchronousRequestStarted();
			try
			{
				runAndReport( runner, executionId, callback );
			}
			finally
			{
				requestThrottler.synchronousRequestEnded();
			}
		}
	}

	/**
	 * The report is built after the run and before the runnable is released. The execution is
	 * marked finished before the event and the callback, so anything reacting to either can
	 * already fetch the result from Executions. The callback body is the same report serialized by
	 * Executions.toJson, which is where the JsonProcessingException comes from.
	 */
	private void runAndReport( TestRunner runner, String executionId, String callback ) throws JsonProcessingException
	{
		executeRunner( runner, executionId );
		unregisterMockPorts( runner );
		ProjectResultReport report = new ProjectResultReport( runner, executionId );

		if( runner.getTestRunnable() instanceof Releasable )
		{
			( ( Releasable ) runner.getTestRunnable() ).release();
		}

		executions.markFinished( executionId, report );
		ReadyApiCoreModule.getEventBus().postAsync( new ProjectExecutionFinishedMessage( runner, executionId ) );

		if( callback != null )
		{
			sendCallback( callback, executions.toJson( report ) );
		}
	}

	/**
	 * Mirror of registerMockPorts; it walks the same whole-project step list, so every port added
	 * there is removed.
	 */
	private void unregisterMockPorts( TestRunner runner )
	{
		ModelSupport.getModelItemProject( runner.getTestRunnable() )
				.getTestSuiteList()
				.stream()
				.map( TestSuite::getTestCaseList )
				.flatMap( List::stream )
				.map( TestCase::getTestStepList )
				.flatMap( List::stream )
				.filter( testStep -> testStep instanceof WsdlMockResponseTestStep )
				.forEach( testStep -> ReadyApiTestServerSecurityManager.mockResponsePortsInUse.remove( ( ( WsdlMockResponseTestStep ) testStep ).getPort() ) );
	}

	/**
	 * The SoapUI execution id is read before starting because the counter's case and step totals
	 * are keyed by it. start(false) requests a non-asynchronous run, so the finally block reads
	 * counts and timing after the run. Uploaded files for this execution are deleted in finally,
	 * even when the run throws.
	 */
	private void executeRunner( TestRunner runner, String executionId )
	{
		StopWatch stopWatch = createStopWatch();
		stopWatch.start();
		String soapUiExecutionID = runner.getRunContext().getExecutionId();
		try
		{
			runner.start( false );
		}
		finally
		{
			stopWatch.stop();
			int testCaseCount = executionCounter.getCasesCounter( soapUiExecutionID );
			int testStepCount = executionCounter.getStepsCounter( soapUiExecutionID );
			logger.info( LogMessages.EXECUTION_FINISHED, executionId, testCaseCount, testStepCount,
					stopWatch.getTime() );

			FileAttachments.deleteFiles( executionId );
		}
	}

	/**
	 * Protected factory so a subclass can replace the StopWatch used to time runs.
	 */
	protected StopWatch createStopWatch()
	{
		return new StopWatch();
	}

	/**
	 * Strictly less than, so a remaining quota equal to the needed count is enough: 3 left and 3
	 * test cases passes.
	 */
	private boolean isQuotaInsufficient( int quotaLeft, int recommendedExecutions )
	{
		return quotaLeft < recommendedExecutions;
	}

	/**
	 * Registers the listener on each test case of each suite by delegating to addListenerToSuite.
	 */
	private void addListenerToProject( Project project, TestRunListener listener )
	{
		for( TestSuite testSuite : project.getTestSuiteList() )
		{
			addListenerToSuite( testSuite, listener );
		}
	}

	private void addListenerToSuite( TestSuite testSuite, TestRunListener listener )
	{
		for( TestCase testCase : testSuite.getTestCaseList() )
		{
			testCase.addTestRunListener( listener );
		}
	}

	/**
	 * Returns the count as a string for the analytics event; a runner that is neither a project
	 * nor a suite runner is cast to TestCaseRunner.
	 */
	private String countStepsOf( TestRunner runner )
	{
		if( runner instanceof ProjectRunner )
			return String.valueOf( TestStepCounter.countTestSteps( ( ( ProjectRunner ) runner ).getProject() ) );
		if( runner instanceof TestSuiteRunner )
			return String.valueOf( TestStepCounter.countTestSteps( ( ( TestSuiteRunner ) runner ).getTestSuite() ) );
		return String.valueOf( ( ( TestCaseRunner ) runner ).getTestCase().getTestStepCount() );
	}

	/**
	 * Only checks that java.net.URL can parse the string, which needs a protocol it knows such as
	 * http; reachability is not tested.
	 */
	public boolean isValidUrl( String url )
	{
		try
		{
			new URL( url );
		}
		catch( MalformedURLException e )
		{
			return false;
		}
		return true;
	}

	/**
	 * A case name takes precedence over a suite name. With both names, the case is looked up only
	 * in the named suite; with only a case name, the first suite in list order that has it wins. A
	 * missing suite or case returns null, which callers turn into a 400. With neither name the
	 * whole project runs, and the runner inputs map is always empty.
	 */
	private TestRunner createRunner( WsdlProjectPro project, String suiteName, String caseName )
	{
		StringToObjectMap runnerInputs = new StringToObjectMap();
		if( !com.eviware.soapui.support.StringUtils.isNullOrEmpty( caseName ) )
		{
			// testCase mode
			if( !com.eviware.soapui.support.StringUtils.isNullOrEmpty( suiteName ) )
			{
				WsdlTestSuite testSuite = project.getTestSuiteByName( suiteName );
				if( testSuite == null )
				{
					return null;
				}
				else
				{
					return createCaseRunner( caseName, Collections.singletonList( testSuite ), runnerInputs );
				}
			}
			else
			{
				List<WsdlTestSuite> testSuites = project.getTestSuiteList();
				if( testSuites == null )
				{
					return null;
				}
				else
				{
					return createCaseRunner( caseName, testSuites, runnerInputs );
				}
			}
		}
		else if( !com.eviware.soapui.support.StringUtils.isNullOrEmpty( suiteName ) )
		{
			// testSuite mode
			return createSuiteRunner( project, suiteName, runnerInputs );
		}
		else
		{
			return new WsdlProjectRunner( project, runnerInputs );
		}
	}

	private TestRunner createSuiteRunner( WsdlProjectPro project, String suiteName, StringToObjectMap runnerInputs )
	{
		WsdlTestSuite testSuite = project.getTestSuiteByName( suiteName );
		if( testSuite == null )
		{
			return null;
		}
		else
		{
			return new WsdlTestSuiteRunner( testSuite, runnerInputs );
		}
	}

	/**
	 * Returns a runner for the first match in iteration order; later suites with a case of the
	 * same name are ignored.
	 */
	private TestRunner createCaseRunner( String caseName, List<WsdlTestSuite> testSuites, StringToObjectMap runnerInputs )
	{
		for( TestSuite ts : testSuites )
		{
			TestCase testCase = ts.getTestCaseByName( caseName );
			if( testCase != null )
			{
				return new WsdlTestCaseRunner( ( WsdlTestCase ) testCase, runnerInputs );
			}
		}
		return null;
	}

	/**
	 * Gives the number of test cases charged against the daily quota: 1 for a named case, the case
	 * count of a named suite, or the sum over all suites. For example, suites with 3 and 4 cases
	 * give 7.
	 */
	private int countTestCases( WsdlProjectPro project, String suiteName, String caseName )
	{
		if( StringUtils.isNotEmpty( caseName ) )
		{
			return 1;
		}
		else if( StringUtils.isNotEmpty( suiteName ) )
		{
			return project.getTestSuiteByName( suiteName ).getTestCaseCount();
		}
		else
		{
			int cases = 0;
			for( TestSuite suite : project.getTestSuiteList() )
			{
				cases += suite.getTestCaseCount();
			}
			return cases;
		}
	}

	/**
	 * Each problem goes on its own line after a fixed header, and a newline also follows the last
	 * one.
	 */
	private String buildValidationMessage( List<String> problems )
	{
		StringBuilder validationMessage = new StringBuilder( "Validation of the project failed with the following messages:\n" );
		for( String message : problems )
		{
			validationMessage.append( message ).append( "\n" );
		}
		return validationMessage.toString();
	}

	/**
	 * Protected so subclasses can supply predictable ids; the default is a random UUID string.
	 */
	protected String createExecutionId()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * Mirrors createRunner's selection: suite plus case, a whole suite, a case searched across
	 * suites, or every suite. Steps are collected only from the test cases that will run.
	 */
	private List<TestStep> collectUnresolvedSteps( WsdlProjectPro project, String suiteName, String caseName )
	{
		if( com.eviware.soapui.support.StringUtils.hasContent( suiteName ) )
		{
			if( com.eviware.soapui.support.StringUtils.hasContent( caseName ) )
			{
				// Reached only after createRunner succeeded for the same names, so the suite is
				// found; a missing case yields an empty list through collectCaseSteps.
				return collectCaseSteps( project.getTestSuiteByName( suiteName ).getTestCaseByName( caseName ) );
			}
			else
			{
				return collectSuiteSteps( project.getTestSuiteByName( suiteName ) );
			}
		}
		else if( com.eviware.soapui.support.StringUtils.hasContent( caseName ) )
		{
			return collectCaseSteps( findTestCase( project, caseName ) );
		}
		else
		{
			List<TestStep> steps = new ArrayList<>();
			for( TestSuite suite : project.getTestSuiteList() )
			{
				steps.addAll( collectSuiteSteps( suite ) );
			}
			return steps;
		}
	}

	/**
	 * True when the project's client certificate path is set but not an accepted file path, or
	 * when any WS-Security crypto source is not an accepted file path.
	 */
	private boolean hasInaccessibleCertificate( WsdlProjectPro project )
	{
		String certificateFilePath = project.getPropertyValue( "projectClientCertificatePath" );
		if( StringUtils.isNotBlank( certificateFilePath ) && !GuiceResourceProvider.isValidFilePath( certificateFilePath ) )
		{
			return true;
		}

		// Crypto sources are checked whether or not any request uses them.
		for( WssCrypto wssCrypto : project.getWssContainer().getCryptoList() )
		{
			String filePath = wssCrypto.getSource();
			if( !GuiceResourceProvider.isValidFilePath( filePath ) )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns 429 with the licensed concurrent-user count; the content ends with a newline while
	 * the analytics message does not.
	 */
	private Response tooManyRequestsResponse()
	{
		String message = "Too many requests. Licensed limit: " + getUserLimits().getAllowedConcurrentUsers();
		return ResponseBuilder.responseWith( ExecutionsResource.HTTP_STATUS_TOO_MANY_REQUESTS ).withContent( message + "\n" ).withAnalyticsMessage( message ).build();
	}

	private Response quotaResponse( String message )
	{
		return ResponseBuilder.responseWith( ExecutionsResource.HTTP_STATUS_TOO_MANY_REQUESTS ).withContent( message + "\n" ).withAnalyticsMessage( message ).build();
	}

	/**
	 * Unlike the other 429 responses, the content gets no trailing newline.
	 */
	private Response dailyQuotaExceededResponse()
	{
		String message = executions.getDailyQuotaExceededMessage();
		return ResponseBuilder.responseWith( ExecutionsResource.HTTP_STATUS_TOO_MANY_REQUESTS ).withContent( message ).withAnalyticsMessage( message ).build();
	}

	/**
	 * Returns at once after submitting the task; inside it, only JSON serialization failures are
	 * caught and logged.
	 */
	private void runAsync( TestRunner runner, String executionId, String callback )
	{
		runnerExecutor.submit( () ->
		{
			try
			{
				runAndReport( runner, executionId, callback );
			}
			catch( JsonProcessingException e )
			{
				logger.error( "Could not send response to callback endpoint", e );
			}
		} );
	}

	/**
	 * Licensed daily quota minus the executions counted so far; the result goes negative if the
	 * count exceeds the quota.
	 */
	private int remainingDailyQuota() throws IOException
	{
		return getUserLimits().getDailyExecutionsQuota() - quotaThrottler.readExecutionsCount();
	}

	private static UsageLimits getUserLimits()
	{
		return GuiceResourceProvider.getUserLimits();
	}

	private List<TestStep> collectSuiteSteps( TestSuite testSuite )
	{
		List<TestStep> resultList = new ArrayList<>();
		for( TestCase testCase : testSuite.getTestCaseList() )
		{
			resultList.addAll( collectCaseSteps( testCase ) );
		}
		return resultList;
	}

	/**
	 * A null case gives an empty list. A data-source step is unresolved when its file name is set
	 * but not an accepted path, and an HTTP request step when any uncached attachment URL is not
	 * an accepted path. Other step types are never unresolved.
	 */
	private List<TestStep> collectCaseSteps( TestCase testCase )
	{
		if( testCase == null )
		{
			return Collections.emptyList();
		}

		List<TestStep> resultList = new ArrayList<>();
		for( TestStep step : testCase.getTestStepList() )
		{
			if( step instanceof WsdlDataSourceTestStep )
			{
				WsdlDataSourceTestStep testStep = ( WsdlDataSourceTestStep ) step;
				String fileName = getDataSourceFileName( testStep );
				if( fileName != null && !GuiceResourceProvider.isValidFilePath( fileName ) )
				{
					resultList.add( step );
				}
			}
			else if( step instanceof HttpRequestTestStep )
			{
				HttpRequestTestStep httpStep = ( HttpRequestTestStep ) step;
				List<String> urls = getAttachmentUrls( httpStep );
				for( String url : urls )
				{
					if( !GuiceResourceProvider.isValidFilePath( url ) )
					{
						resultList.add( step );
					}
				}
			}
		}
		return resultList;
	}

	/**
	 * Cached attachments are skipped, so only attachments referenced by URL are checked.
	 */
	private List<String> getAttachmentUrls( HttpRequestTestStep httpStep )
	{
		List<String> urls = new ArrayList<>();
		for( Attachment attachment : httpStep.getTestRequest().getAttachments() )
		{
			if( !attachment.isCached() )
			{
				urls.add( attachment.getUrl() );
			}
		}
		return urls;
	}

	/**
	 * Only Excel and file data sources yield a file name here; any other kind returns null and is
	 * treated as resolved.
	 */
	private String getDataSourceFileName( WsdlDataSourceTestStep testStep )
	{
		DataSource dataSource = testStep.getDataSource();
		if( dataSource instanceof ExcelDataSource )
		{
			return ( ( ExcelDataSource ) dataSource ).getFileName();
		}
		else if( dataSource instanceof FileDataSource )
		{
			return ( ( FileDataSource ) dataSource ).getFileName();
		}
		return null;
	}

	/**
	 * Posts the JSON report without waiting for the result, using one-second connect and socket
	 * timeouts. The response body is discarded and an IOException is only logged, so a failed
	 * callback never changes the execution's result.
	 */
	private void sendCallback( String callback, String content )
	{
		callbackExecutor.submit( () ->
		{
			try
			{
				Request.Post( callback ).connectTimeout( 1000 ).socketTimeout( 1000 ).bodyString( content, ContentType.APPLICATION_JSON ).execute().discardContent();
			}
			catch( IOException e )
			{
				logger.error( "Unable to send request to external endpoint", e );
			}
		} );
	}

	/**
	 * Same first-match rule as createCaseRunner; returns null when no suite has the case.
	 */
	private TestCase findTestCase( WsdlProjectPro project, String testCaseName )
	{
		for( TestSuite suite : project.getTestSuiteList() )
		{
			TestCase testCase = suite.getTestCaseByName( testCaseName );
			if( testCase != null )
			{
				return testCase;
			}
		}
		return null;
	}

	/**
	 * Floors the pool at one thread: an allowed concurrent-user count of 0 gives a pool of 1,
	 * while 4 gives 4.
	 */
	private static int getPoolSize()
	{
		int maxThreads = getUserLimits().getAllowedConcurrentUsers();
		return maxThreads < 1 ? 1 : maxThreads;
	}

}
