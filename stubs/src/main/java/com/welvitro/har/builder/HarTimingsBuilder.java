// Stand-in, HAR library: HarTimings builder.
package com.welvitro.har.builder;

import com.welvitro.har.model.HarTimings;

public class HarTimingsBuilder {
    private final HarTimings built = new HarTimings();

    public HarTimingsBuilder withSend(long send) {
        built.send = send;
        return this;
    }

    public HarTimingsBuilder withWait(long wait) {
        built.wait = wait;
        return this;
    }

    public HarTimingsBuilder withReceive(long receive) {
        built.receive = receive;
        return this;
    }

    public HarTimings build() {
        return built;
    }
}
