// Stand-in, HAR library: HarEntry builder.
package com.welvitro.har.builder;

import com.welvitro.har.model.HarCache;
import com.welvitro.har.model.HarEntry;
import com.welvitro.har.model.HarRequest;
import com.welvitro.har.model.HarResponse;
import com.welvitro.har.model.HarTimings;

import java.util.Date;

public class HarEntryBuilder {
    private final HarEntry built = new HarEntry();

    public HarEntryBuilder withPageref(String pageref) {
        built.pageref = pageref;
        return this;
    }

    public HarEntryBuilder withStartedDateTime(Date date) {
        built.startedDateTime = date.toInstant().toString();
        return this;
    }

    public HarEntryBuilder withTime(long time) {
        built.time = time;
        return this;
    }

    public HarEntryBuilder withRequest(HarRequest request) {
        built.request = request;
        return this;
    }

    public HarEntryBuilder withResponse(HarResponse response) {
        built.response = response;
        return this;
    }

    public HarEntryBuilder withCache(HarCache cache) {
        built.cache = cache;
        return this;
    }

    public HarEntryBuilder withTimings(HarTimings timings) {
        built.timings = timings;
        return this;
    }

    public HarEntry build() {
        return built;
    }
}
