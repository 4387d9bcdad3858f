// Stand-in, HAR library: HarContent builder.
package com.welvitro.har.builder;

import com.welvitro.har.model.HarContent;

public class HarContentBuilder {
    private final HarContent built = new HarContent();

    public HarContentBuilder withSize(long size) {
        built.size = size;
        return this;
    }

    public HarContentBuilder withMimeType(String mimeType) {
        built.mimeType = mimeType;
        return this;
    }

    public HarContentBuilder withText(String text) {
        built.text = text;
        return this;
    }

    public HarContent build() {
        return built;
    }
}
