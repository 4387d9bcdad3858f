/*
 * Loads HAR transaction logs from the execution log directory, either one file at a time or merged
 * for a whole execution. getMessageExchanges gets the comma-separated id list from
 * readTransactionIds. It loads each id's file through getMessageExchange and appends the entries
 * to one log, with one page per id. Each path is checked with isInLogDirectory before it is
 * opened.
 */
package com.welvitro.ready.testserver.log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.har.builder.HarLogBuilder;
import com.welvitro.har.builder.HarPageBuilder;
import com.welvitro.har.model.HarEntry;
import com.welvitro.har.model.HarLog;
import com.welvitro.har.model.HarLogRoot;
import com.welvitro.har.model.HarPage;
import com.welvitro.har.model.HarPageTimings;
import com.welvitro.ready.testserver.GuiceResourceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class HarMessageExchangeReader implements MessageExchangeReader {

	private static final String READ_FAILURE_MESSAGE = "Failed to read transaction log for execution id: %s and transaction id: %s";
	private static final String HAR_FILE_EXTENSION = ".har";

	@Override
	public HarLogRoot getMessageExchange(String testExecutionId, String transactionId) throws IOException,
			TransactionNotFoundException {
		// The name is transactionId followed by testExecutionId, so ids "1500" and "abc" open
		// "1500abc.har", the name the writer builds from timestamp 1500 and its transaction id
		// "abc".
		File harFile = new File(GuiceResourceProvider.getExecutionLogDirectory(), transactionId + testExecutionId
				+ HAR_FILE_EXTENSION);
		// A canonical path outside the log directory is reported as not found, the same as a
		// missing file.
		if (!harFile.exists() || !isInLogDirectory(harFile)) {
			throw new TransactionNotFoundException(testExecutionId, transactionId);
		}
		// The ObjectMapper serves as the factory's codec so readValuesAs can bind values; only the
		// first value is returned, and an empty file falls through to the exception below.
		try (final JsonParser parser = new JsonFactory(new ObjectMapper()).createParser(harFile)) {
			final Iterator<HarLogRoot> iterator = parser.readValuesAs(new TypeReference<HarLogRoot>() {
			});
			if (iterator.hasNext()) {
				return iterator.next();
			}
		}
		throw new IllegalStateException(
				String.format(READ_FAILURE_MESSAGE, testExecutionId, transactionId));
	}

	@Override
	public HarLogRoot getMessageExchanges(String testExecutionId) throws IOException, TransactionNotFoundException {
		HarLogRoot harLogRoot = null;
		int pageIndex = 0;
		for (String transactionId : readTransactionIds(testExecutionId)) {
			HarLogRoot readLogRoot = getMessageExchange(testExecutionId, transactionId);
			List<HarEntry> entries = readLogRoot.getLog().getEntries();
			// The first log's entry list becomes the merged list, so later files append into it.
			if (harLogRoot == null) {
				HarLog log = new HarLogBuilder().withPages(new ArrayList<HarPage>())
						.withCreator(readLogRoot.getLog().getCreator()).withEntries(entries).build();
				harLogRoot = new HarLogRoot(log);
			} else {
				harLogRoot.getLog().getEntries().addAll(entries);
			}
			// The page id is the transaction id, which must parse as epoch milliseconds for the
			// start date; titles count from "Transaction 0".
			final HarPage harPage = new HarPageBuilder().withId(transactionId)
					.withPageTimings(new HarPageTimings(-1, -1, ""))
					.withStartedDateTime(new Date(Long.parseLong(transactionId))).withTitle("Transaction " + pageIndex++)
					.build();
			harLogRoot.getLog().getPages().add(harPage);
		}
		// Null only when readTransactionIds returns no ids.
		if (harLogRoot != null) {
			return harLogRoot;
		}
		throw new IllegalStateException("Failed to read transactions for execution id: " + testExecutionId);
	}

	protected String[] readTransactionIds(String testExecutionId) throws IOException {
		File logFile = new File(GuiceResourceProvider.getExecutionLogDirectory(), testExecutionId);
		String[] ids = new String[0];
		if (logFile.exists() && isInLogDirectory(logFile)) {
			try (InputStream stream = new FileInputStream(logFile)) {
				String oneLineTransactionList = IOUtils.toString(stream);
				// Ids are not trimmed, so the file must hold them on one line with no spaces.
				ids = oneLineTransactionList.split(",");

			}
		} else {
			throw new IllegalStateException("Failed to read transaction ids for execution id:" + testExecutionId);
		}
		return ids;
	}

	private static boolean isInLogDirectory(File file) throws IOException {
		// The parent of a child placed in the log directory is that directory; when there is no
		// parent, the working directory is the base.
		File base = new File(GuiceResourceProvider.getExecutionLogDirectory(), HAR_FILE_EXTENSION).getParentFile();
		if (base == null) {
			base = new File("").getAbsoluteFile();
		}
		// Path.startsWith compares whole name elements, so a sibling such as "logs2" does not
		// match "logs".
		return file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
	}
}
