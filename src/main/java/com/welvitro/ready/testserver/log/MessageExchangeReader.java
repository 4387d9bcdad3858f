/*
 * Contract for loading stored exchanges as HAR logs, for a single transaction or for a whole
 * execution.
 */
package com.welvitro.ready.testserver.log;

import com.welvitro.har.model.HarLogRoot;

import java.io.IOException;

public interface MessageExchangeReader {
	HarLogRoot getMessageExchange(String executionId, String name) throws IOException, TransactionNotFoundException;

	HarLogRoot getMessageExchanges(String executionId) throws IOException, TransactionNotFoundException;
}
