// Stand-in, HAR library: HarPostData builder.
package com.welvitro.har.builder;

import com.welvitro.har.model.HarParams;
import com.welvitro.har.model.HarPostData;

public class HarPostDataBuilder {
    private final HarPostData built = new HarPostData();

    public HarPostDataBuilder withMimeType(String mimeType) {
        built.mimeType = mimeType;
        return this;
    }

    public HarPostDataBuilder addParam(HarParams param) {
        built.params.add(param);
        return this;
    }

    public HarPostDataBuilder withText(String text) {
        built.text = text;
        return this;
    }

    public HarPostData build() {
        return built;
    }
}
