/*
 * Fluent builder for JAX-RS responses that also reports every non-2xx response to analytics. A
 * factory picks the status and whether the body is plain content or wrapped as JSON. Optional
 * setters add content, a media type and a separate analytics message, and build assembles the
 * Response. When no analytics message was set, the error is tracked using the content instead.
 */
package com.welvitro.ready.testserver.resource.execution;

import com.google.common.collect.Maps;
import com.welvitro.analytics.Analytics;
import com.welvitro.ready.testserver.analytics.AnalyticsAction;

import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ResponseBuilder {
    static final String DEFAULT_MESSAGE = "<no message>";
    /**
     * These fields are visible within the package so the JSON subclass can read them in its own
     * build.
     */
    int statusCode;
    String content;
    String analyticsMessage = DEFAULT_MESSAGE;
    MediaType mediaType;

    private ResponseBuilder(int statusCode) {
        this.statusCode = statusCode;
    }

    public static ResponseBuilder responseWith(int statusCode) {
        return new ResponseBuilder(statusCode);
    }

    public static ResponseBuilder responseWith(Response.Status status) {
        return new ResponseBuilder(status.getStatusCode());
    }

    public static JsonResponseBuilder jsonResponse(int statusCode) {
        return new JsonResponseBuilder(statusCode);
    }

    public static JsonResponseBuilder jsonResponse(Response.Status status) {
        return new JsonResponseBuilder(status.getStatusCode());
    }

    public Response build() {
        Response.ResponseBuilder responseBuilder = Response.status(statusCode);
        if (content != null) {
            responseBuilder.entity(content);
        }
        if (mediaType != null) {
            responseBuilder.type(mediaType);
        }
        // Any status outside 200–299 is tracked as "status: message". For example, a 400 with
        // content "Missing host" and no analytics message is tracked as "400: Missing host", and a
        // 404 with neither is tracked as "404: <no message>".
        if (Response.Status.Family.familyOf(statusCode) != Response.Status.Family.SUCCESSFUL) {
            if (content != null && analyticsMessage.equals(DEFAULT_MESSAGE)) {
                analyticsMessage = content;
            }
            trackErrorResponse(statusCode + ": " + analyticsMessage);
        }

        return responseBuilder.build();
    }

    void trackErrorResponse(String message) {
        Analytics.trackAction(AnalyticsAction.READY_API_TEST_SERVER_ERROR_RESPONSE.getCategory(),
                AnalyticsAction.READY_API_TEST_SERVER_ERROR_RESPONSE.getActionName(),
                "message", message);
    }

    public ResponseBuilder withContent(String content) {
        this.content = content;
        return this;
    }

    public ResponseBuilder withAnalyticsMessage(String analyticsMessage) {
        this.analyticsMessage = analyticsMessage;
        return this;
    }

    public ResponseBuilder withMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    /**
     * Always sets JSON as the media type and wraps the content in a single-entry map under
     * "message", so a JSON provider renders it as an object with one field. The analytics rule is
     * the same as in the plain builder.
     */
    public static class JsonResponseBuilder extends ResponseBuilder {

        private JsonResponseBuilder(int statusCode) {
            super(statusCode);
        }

        @Override
        public Response build() {
            Response.ResponseBuilder responseBuilder = Response.status(statusCode);
            responseBuilder.type(MediaType.APPLICATION_JSON);
            if (content != null) {
                Map<String, String> errorMessage = Maps.newConcurrentMap();
                errorMessage.put("message", content);
                responseBuilder.entity(errorMessage);
            }

            if (Response.Status.Family.familyOf(statusCode) != Response.Status.Family.SUCCESSFUL) {
                if (content != null && analyticsMessage.equals(DEFAULT_MESSAGE)) {
                    analyticsMessage = content;
                }
                trackErrorResponse(statusCode + ": " + analyticsMessage);
            }

            return responseBuilder.build();
        }
    }
}
