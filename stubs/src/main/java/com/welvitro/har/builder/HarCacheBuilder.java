// Stand-in, HAR library: HarCache builder.
package com.welvitro.har.builder;

import com.welvitro.har.model.HarCache;

public class HarCacheBuilder {
    private final HarCache built = new HarCache();

    public HarCache build() {
        return built;
    }
}
