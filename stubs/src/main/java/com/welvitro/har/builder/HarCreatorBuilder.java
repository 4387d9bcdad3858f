// Stand-in, HAR library: HarCreator builder.
package com.welvitro.har.builder;

import com.welvitro.har.model.HarCreator;

public class HarCreatorBuilder {
    private final HarCreator built = new HarCreator();

    public HarCreatorBuilder withName(String name) {
        built.name = name;
        return this;
    }

    public HarCreatorBuilder withVersion(String version) {
        built.version = version;
        return this;
    }

    public HarCreator build() {
        return built;
    }
}
