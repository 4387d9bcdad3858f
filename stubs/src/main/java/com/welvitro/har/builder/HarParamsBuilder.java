// Stand-in, HAR library: HarParams builder.
package com.welvitro.har.builder;

import com.welvitro.har.model.HarParams;

public class HarParamsBuilder {
    private final HarParams built = new HarParams();

    public HarParamsBuilder withName(String name) {
        built.name = name;
        return this;
    }

    public HarParamsBuilder withContentType(String contentType) {
        built.contentType = contentType;
        return this;
    }

    public HarParamsBuilder withFileName(String fileName) {
        built.fileName = fileName;
        return this;
    }

    public HarParams build() {
        return built;
    }
}
