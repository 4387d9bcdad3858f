/*
 * Captures one step's result: name, status, time, messages, and, for message-exchange steps, a
 * relative link to the recorded transaction. The link is built from the execution ID passed down
 * from the case report and from the step's timestamp.
 */
package com.welvitro.ready.testserver.model;

import com.eviware.soapui.model.testsuite.MessageExchangeTestStepResult;
import com.eviware.soapui.model.testsuite.TestStepResult;

public class TestStepResultReport {

	private final String testStepName;
	private final TestStepResult.TestStepStatus assertionStatus;
	private final Long timeTaken;
	private final String[] messages;
	private final String messageExchange;
	private final long transactionId;

	public TestStepResultReport(TestStepResult testStepResult, String executionID) {

		this.testStepName = testStepResult.getTestStep().getName();
		this.messages = testStepResult.getMessages();
		this.assertionStatus = testStepResult.getStatus();
		this.timeTaken = testStepResult.getTimeTaken();
		// The step result's timestamp doubles as the transaction ID used in the link below.
		this.transactionId = testStepResult.getTimeStamp();

		if (isMessageExchange(testStepResult)) {
			// For example, execution ID "abc" and timestamp 1500 give
			// "/executions/abc/transactions/1500".
			this.messageExchange = "/executions/" + executionID + "/transactions/" + this.transactionId;
		} else {
			// Steps without an exchange get an empty string, never null.
			this.messageExchange = "";
		}
	}
	/**
	 * True only for message-exchange results that were not discarded; any other result type is
	 * false.
	 */
	private boolean isMessageExchange(TestStepResult testStepResult) {
		boolean isMessageExchange = false;
		if( testStepResult instanceof MessageExchangeTestStepResult) {
			if (!testStepResult.isDiscarded()) {
				isMessageExchange = true;
			}
		} 
		return isMessageExchange;
	}
	public String getTestStepName()
	{
		return this.testStepName;
	}

	public TestStepResult.TestStepStatus getAssertionStatus()
	{
		return this.assertionStatus;
	}

	public Long getTimeTaken()
	{
		return this.timeTaken;
	}

	public String[] getMessages()
	{
		return this.messages;
	}

	public String getMessageExchange()
	{
		return this.messageExchange;
	}

	public long getTransactionId() {
		return transactionId;
	}
}
