// Stand-in, HAR library: HarLog builder.
package com.welvitro.har.builder;

import com.welvitro.har.model.HarCreator;
import com.welvitro.har.model.HarEntry;
import com.welvitro.har.model.HarLog;
import com.welvitro.har.model.HarPage;

import java.util.List;

public class HarLogBuilder {
    private final HarLog built = new HarLog();

    public HarLogBuilder withCreator(HarCreator creator) {
        built.creator = creator;
        return this;
    }

    public HarLogBuilder withPages(List<HarPage> pages) {
        built.pages = pages;
        return this;
    }

    public HarLogBuilder withEntries(List<HarEntry> entries) {
        built.entries = entries;
        return this;
    }

    public HarLogBuilder addEntry(HarEntry entry) {
        built.entries.add(entry);
        return this;
    }

    public HarLog build() {
        return built;
    }
}
