/*
 * Turns any Jackson JsonParseException that reaches JAX-RS into a 400 Bad Request whose plain-text
 * body is the parser's message, tagged with an analytics message.
 */
package com.welvitro.ready.testserver.resource;

import com.fasterxml.jackson.core.JsonParseException;
import com.welvitro.ready.testserver.resource.execution.ResponseBuilder;

import javax.annotation.Priority;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(Integer.MAX_VALUE)
public class JsonParseExceptionMapper implements ExceptionMapper<JsonParseException> {
    @Override
    public Response toResponse(JsonParseException exception) {
        // The raw parser message goes back to the client as text, not as JSON.
        return ResponseBuilder.responseWith(Response.Status.BAD_REQUEST)
                .withAnalyticsMessage("Bad Request, failed to parse json message")
                .withContent(exception.getMessage())
                .withMediaType(MediaType.TEXT_PLAIN_TYPE).build();
    }
}
