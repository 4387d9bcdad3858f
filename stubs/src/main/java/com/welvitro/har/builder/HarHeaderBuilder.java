// Stand-in, HAR library: HarHeader builder.
package com.welvitro.har.builder;

import com.welvitro.har.model.HarHeader;

import java.util.List;

public class HarHeaderBuilder {
    private final HarHeader built = new HarHeader();

    public HarHeaderBuilder withName(String name) {
        built.name = name;
        return this;
    }

    /** HAR has one value per header: several values are joined with ", ". */
    public HarHeaderBuilder withValues(List<String> values) {
        built.value = values == null ? null : String.join(", ", values);
        return this;
    }

    public HarHeader build() {
        return built;
    }
}
