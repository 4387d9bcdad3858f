/*
 * Turns a test step result into a HAR file in the execution log directory and returns the step's
 * timestamp for it. Only the first message exchange is written, as one entry. Its request and
 * response come from the exchange's headers, "#status#" line, content and attachments, and for
 * REST steps from the query parameters of its URL. The timestamp string is used in the file name,
 * the entry's start date and its pageref.
 */
package com.welvitro.ready.testserver.log;

import com.eviware.soapui.config.RestParametersConfig;
import com.eviware.soapui.impl.rest.support.RestParamsPropertyHolder;
import com.eviware.soapui.impl.rest.support.RestUtils;
import com.eviware.soapui.impl.rest.support.XmlBeansRestParamsTestPropertyHolder;
import com.eviware.soapui.impl.wsdl.teststeps.RestRequestStepResult;
import com.eviware.soapui.model.iface.Attachment;
import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.model.iface.Request;
import com.eviware.soapui.model.testsuite.MessageExchangeTestStepResult;
import com.eviware.soapui.model.testsuite.TestProperty;
import com.eviware.soapui.model.testsuite.TestStepResult;
import com.eviware.soapui.support.types.StringToStringsMap;
import com.welvitro.har.builder.HarCacheBuilder;
import com.welvitro.har.builder.HarContentBuilder;
import com.welvitro.har.builder.HarCreatorBuilder;
import com.welvitro.har.builder.HarEntryBuilder;
import com.welvitro.har.builder.HarHeaderBuilder;
import com.welvitro.har.builder.HarLogBuilder;
import com.welvitro.har.builder.HarParamsBuilder;
import com.welvitro.har.builder.HarPostDataBuilder;
import com.welvitro.har.builder.HarRequestBuilder;
import com.welvitro.har.builder.HarResponseBuilder;
import com.welvitro.har.builder.HarTimingsBuilder;
import com.welvitro.har.creator.DefaultHarWriter;
import com.welvitro.har.creator.HarWriter;
import com.welvitro.har.model.HarContent;
import com.welvitro.har.model.HarEntry;
import com.welvitro.har.model.HarHeader;
import com.welvitro.har.model.HarLog;
import com.welvitro.har.model.HarPostData;
import com.welvitro.har.model.HarQueryString;
import com.welvitro.har.model.HarRequest;
import com.welvitro.har.model.HarResponse;
import com.welvitro.ready.testserver.GuiceResourceProvider;
import com.welvitro.ready.testserver.server.ReadyApiTestServerModule;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HarMessageExchangeWriter implements MessageExchangeWriter {

	private static final String URL_KEY = "URL";
	private HarWriter harWriter = new DefaultHarWriter();

	@Override
	public String persistMessageExchange(MessageExchangeTestStepResult result, String transactionId) throws IOException {
		MessageExchange[] messageExchanges = result.getMessageExchanges();
		// With no exchanges nothing is written and the empty string is returned instead of a
		// timestamp.
		if (messageExchanges == null || messageExchanges.length == 0) {
			return "";
		}
		String timeStamp = Long.toString(result.getTimeStamp());
		File file = new File(GuiceResourceProvider.getExecutionLogDirectory(), buildLogFileName(result, transactionId));
		// Any exchanges after the first are left out of the file.
		HarLog harLog = createHarLog(messageExchanges[0], timeStamp);
		harWriter.writeHarLogToFile(harLog, file);
		return timeStamp;
	}

	protected HarLog createHarLog(MessageExchange exchange, String timeStamp) {

		// Timing phases are all zero, so only the total time comes from the exchange; pageref is
		// the timestamp, matching the page id the reader gives that transaction.
		HarEntryBuilder harEntryBuilder = new HarEntryBuilder()
				.withRequest(buildHarRequest(exchange))
				.withTime(exchange.getTimeTaken())
				.withTimings(new HarTimingsBuilder().withSend(0).withWait(0).withReceive(0).build())
				.withCache(new HarCacheBuilder().build()).withStartedDateTime(new Date(Long.parseLong(timeStamp)))
				.withPageref(timeStamp);
		// Without a response the entry has no response object and, through hasPostData, no post
		// data.
		if (exchange.getResponse() != null) {
			harEntryBuilder.withResponse(buildHarResponse(exchange));
		}
		HarEntry harEntry = harEntryBuilder.build();
		return new HarLogBuilder()
				.withCreator(
						new HarCreatorBuilder().withName("Ready! API TestServer")
								.withVersion(ReadyApiTestServerModule.READY_API_SERVER_VERSION)
								.build()).addEntry(harEntry)
				.build();
	}

	private HarRequest buildHarRequest(MessageExchange exchange) {
		List<HarHeader> headers = buildHarHeaders(exchange.getRequestHeaders());
		HarRequestBuilder requestBuilder = new HarRequestBuilder()
				.withHeaders(headers)
				.withMethod(exchange.getProperty("Method"))
				.withUrl(exchange.getEndpoint());
		try {
			// The HTTP version is the first token of the response status line, so "HTTP/1.1 200
			// OK" gives "HTTP/1.1"; a missing header map, key or list element throws and leaves it
			// unset.
			String[] statusLine = exchange.getResponseHeaders().get("#status#").get(0).split(" ");
			if (statusLine.length >= 2) {
				requestBuilder.withHttpVersion(statusLine[0]);
			}
		} catch (Exception ignored) {
			//to support cases where message exchange is without response
		}
		if (hasPostData(exchange)) {
			requestBuilder.withPostData(buildPostData(exchange));
		}
		requestBuilder.withQueryString(buildQueryStrings(exchange));
		return requestBuilder.build();
	}

	private List<HarQueryString> buildQueryStrings(MessageExchange exchange) {
		List<HarQueryString> queryStrings = new ArrayList<HarQueryString>();

		// Query parameters are only collected for REST step results, from their "URL" property;
		// other exchanges get an empty list.
		if (exchange instanceof RestRequestStepResult) {
			String requestURL = exchange.getProperties().get(URL_KEY);
			if (StringUtils.isNotEmpty(requestURL)) {
				String queryString = extractQueryString(requestURL);
				if (StringUtils.isNotEmpty(queryString)) {
					// A detached property holder serves only as the target for parsing the query
					// string.
					RestParamsPropertyHolder restParamsPropertyHolder = new XmlBeansRestParamsTestPropertyHolder(
							null,
							RestParametersConfig.Factory
									.newInstance());

					RestUtils.extractParamsFromQueryString(restParamsPropertyHolder, queryString);
					Collection<TestProperty> props = restParamsPropertyHolder.values();
					for (TestProperty testProperty : props) {
						// Each parsed parameter becomes one query string item with an empty
						// comment, in the holder's iteration order.
						queryStrings.add(new HarQueryString(testProperty.getName(), testProperty.getValue(), ""));
					}
				}
			}
		}
		return queryStrings;
	}

	private String extractQueryString(String url) {
		try {
			// URL.getQuery returns null when there is no query, which the caller treats as empty.
			return new URL(url).getQuery();
		} catch (MalformedURLException malformedException) {
			int queryStartPosition = url.indexOf("?");
			// Fallback for URLs Java rejects, such as "/path?a=1", which yields "a=1"; no '?' or
			// one at position 0 gives null.
			if (queryStartPosition > 0) {
				return url.substring(queryStartPosition + 1);
			} else {
				return null;
			}
		}
	}

	private boolean hasPostData(MessageExchange exchange) {
		// Post data needs a response because buildPostData reads the request's encoding through
		// it.
		return exchange.getResponse() != null && (hasRequestAttachments(exchange) || hasRequestContent(exchange));
	}

	private boolean hasRequestContent(MessageExchange exchange) {
		return !StringUtils.isEmpty(exchange.getRequestContent());
	}

	private boolean hasRequestAttachments(MessageExchange exchange) {
		Attachment[] attachments = exchange.getRequestAttachments();
		return attachments != null && attachments.length > 0;
	}

	private HarResponse buildHarResponse(MessageExchange exchange) {
		HarContent harContent = new HarContentBuilder().withMimeType(exchange.getResponse().getContentType())
				.withSize(exchange.getResponse().getContentLength()).withText(exchange.getResponseContent()).build();
		StringToStringsMap headers = exchange.getResponseHeaders();
		HarResponseBuilder harResponseBuilder = new HarResponseBuilder()
				.withBodySize(exchange.getResponse().getContentLength()).withContent(harContent).withHeadersSize(-1)
				.withHeaders(buildHarHeaders(headers));
		List<String> redirectUrl = headers.get("Location");
		// Only the first Location value is used; without one the redirect URL is empty.
		harResponseBuilder.withRedirectURL(redirectUrl != null && redirectUrl.size() > 0 ? redirectUrl.get(0) : "");
		try {
			// From "HTTP/1.1 200 OK" the status is 200 and the text "OK"; with only two tokens the
			// text is empty, and a non-numeric code or missing line leaves both unset.
			String[] statusAndText = headers.get("#status#").get(0).split(" ");
			if (statusAndText.length >= 2) {
				harResponseBuilder.withStatus(Integer.parseInt(statusAndText[1]));
				harResponseBuilder.withStatusText(statusAndText.length > 2 ? statusAndText[2] : "");
			}
		} catch (Exception ignored) {
			//status line may be missing or malformed
		}
		// The response version comes from the "HTTP Version" property, not from the status line
		// used for the request.
		return harResponseBuilder.withHttpVersion(exchange.getProperty("HTTP Version")).build();
	}

	private HarPostData buildPostData(MessageExchange exchange) {
		Request request = exchange.getResponse().getRequest();
		// Mime type is the request's encoding, or empty when the response has no request.
		HarPostDataBuilder harPostDataBuilder = new HarPostDataBuilder().withMimeType
				(request != null ? request.getEncoding() : "");

		Attachment[] attachments = exchange.getRequestAttachments();
		if (attachments != null) {
			for (Attachment attachment : attachments) {
				// Attachments become params named by content id with only type and file name; the
				// text holds the request content.
				harPostDataBuilder.addParam(new HarParamsBuilder().withName(attachment.getContentID())
						.withContentType(attachment.getContentType()).withFileName(attachment.getName()).build());
			}
		}
		return harPostDataBuilder.withText(exchange.getRequestContent()).build();
	}

	private List<HarHeader> buildHarHeaders(StringToStringsMap requestHeaders) {
		List<HarHeader> harHeaders = new ArrayList<HarHeader>();
		if (requestHeaders != null) {
			for (Map.Entry<String, List<String>> rh : requestHeaders.entrySet()) {
				// One HAR header per name carries all of that name's values; a null map gives an
				// empty list.
				harHeaders.add(new HarHeaderBuilder().withName(rh.getKey()).withValues(rh.getValue()).build());
			}
		}
		return harHeaders;
	}

	private String buildLogFileName(TestStepResult result, String transactionId) {
		// Timestamp 1500 and transaction id "abc" give "1500abc.har", which the reader opens as
		// transaction "1500" of execution "abc".
		return result.getTimeStamp() + transactionId + ".har";
	}

}
