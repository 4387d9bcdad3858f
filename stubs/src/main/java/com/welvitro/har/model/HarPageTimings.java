// Stand-in, HAR library: the HAR 1.2 "pageTimings" object.
package com.welvitro.har.model;

public class HarPageTimings {
    public long onContentLoad = -1;
    public long onLoad = -1;
    public String comment;

    public HarPageTimings() {
    }

    public HarPageTimings(long onContentLoad, long onLoad, String comment) {
        this.onContentLoad = onContentLoad;
        this.onLoad = onLoad;
        this.comment = comment;
    }
}
