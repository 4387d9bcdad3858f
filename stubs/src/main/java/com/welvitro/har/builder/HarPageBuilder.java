// Stand-in, HAR library: HarPage builder.
package com.welvitro.har.builder;

import com.welvitro.har.model.HarPage;
import com.welvitro.har.model.HarPageTimings;

import java.util.Date;

public class HarPageBuilder {
    private final HarPage built = new HarPage();

    public HarPageBuilder withId(String id) {
        built.id = id;
        return this;
    }

    public HarPageBuilder withTitle(String title) {
        built.title = title;
        return this;
    }

    public HarPageBuilder withStartedDateTime(Date date) {
        built.startedDateTime = date.toInstant().toString();
        return this;
    }

    public HarPageBuilder withPageTimings(HarPageTimings pageTimings) {
        built.pageTimings = pageTimings;
        return this;
    }

    public HarPage build() {
        return built;
    }
}
