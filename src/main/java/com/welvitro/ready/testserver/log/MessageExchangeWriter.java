/*
 * Contract for persisting a test step result's message exchanges under a transaction id, returning
 * a string.
 */
package com.welvitro.ready.testserver.log;

import com.eviware.soapui.model.testsuite.MessageExchangeTestStepResult;

import java.io.IOException;

public interface MessageExchangeWriter {
	String persistMessageExchange(MessageExchangeTestStepResult messageExchangeTestStepResult, String transactionId)
			throws IOException;
}
