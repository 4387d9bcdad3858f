// Stand-in, HAR library: HarRequest builder.
package com.welvitro.har.builder;

import com.welvitro.har.model.HarHeader;
import com.welvitro.har.model.HarPostData;
import com.welvitro.har.model.HarQueryString;
import com.welvitro.har.model.HarRequest;

import java.util.List;

public class HarRequestBuilder {
    private final HarRequest built = new HarRequest();

    public HarRequestBuilder withMethod(String method) {
        built.method = method;
        return this;
    }

    public HarRequestBuilder withUrl(String url) {
        built.url = url;
        return this;
    }

    public HarRequestBuilder withHttpVersion(String httpVersion) {
        built.httpVersion = httpVersion;
        return this;
    }

    public HarRequestBuilder withHeaders(List<HarHeader> headers) {
        built.headers = headers;
        return this;
    }

    public HarRequestBuilder withQueryString(List<HarQueryString> queryString) {
        built.queryString = queryString;
        return this;
    }

    public HarRequestBuilder withPostData(HarPostData postData) {
        built.postData = postData;
        return this;
    }

    public HarRequest build() {
        return built;
    }
}
