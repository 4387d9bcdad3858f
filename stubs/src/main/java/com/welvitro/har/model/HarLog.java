// Stand-in, HAR library: the HAR 1.2 "log" object.
package com.welvitro.har.model;

import java.util.ArrayList;
import java.util.List;

public class HarLog {
    public String version = "1.2";
    public HarCreator creator;
    public List<HarPage> pages = new ArrayList<>();
    public List<HarEntry> entries = new ArrayList<>();

    public HarCreator getCreator() {
        return creator;
    }

    public List<HarPage> getPages() {
        return pages;
    }

    public List<HarEntry> getEntries() {
        return entries;
    }
}
