// Stand-in, HAR library: HarResponse builder.
package com.welvitro.har.builder;

import com.welvitro.har.model.HarContent;
import com.welvitro.har.model.HarHeader;
import com.welvitro.har.model.HarResponse;

import java.util.List;

public class HarResponseBuilder {
    private final HarResponse built = new HarResponse();

    public HarResponseBuilder withStatus(int status) {
        built.status = status;
        return this;
    }

    public HarResponseBuilder withStatusText(String statusText) {
        built.statusText = statusText;
        return this;
    }

    public HarResponseBuilder withHttpVersion(String httpVersion) {
        built.httpVersion = httpVersion;
        return this;
    }

    public HarResponseBuilder withHeaders(List<HarHeader> headers) {
        built.headers = headers;
        return this;
    }

    public HarResponseBuilder withContent(HarContent content) {
        built.content = content;
        return this;
    }

    public HarResponseBuilder withRedirectURL(String redirectURL) {
        built.redirectURL = redirectURL;
        return this;
    }

    public HarResponseBuilder withHeadersSize(long headersSize) {
        built.headersSize = headersSize;
        return this;
    }

    public HarResponseBuilder withBodySize(long bodySize) {
        built.bodySize = bodySize;
        return this;
    }

    public HarResponse build() {
        return built;
    }
}
