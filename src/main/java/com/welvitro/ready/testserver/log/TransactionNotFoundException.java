/*
 * Checked exception with both ids in its message, thrown by the reader when a transaction's log
 * file is absent or outside the log directory.
 */
package com.welvitro.ready.testserver.log;

public class TransactionNotFoundException extends Exception {

	public static final String TRANSACTION_LOG_MISSING_MESSAGE = "No transaction log found for execution id: %s and " +
			"transaction id: %s";

	public TransactionNotFoundException(String executionId, String transactionId) {
		super(String.format(TRANSACTION_LOG_MISSING_MESSAGE, executionId, transactionId));
	}
}
