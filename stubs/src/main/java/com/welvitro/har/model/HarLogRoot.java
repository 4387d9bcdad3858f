// Stand-in, HAR library: the top of a HAR file, {"log": ...}, written and read with Jackson.
package com.welvitro.har.model;

public class HarLogRoot {
    public HarLog log;

    public HarLogRoot() {
    }

    public HarLogRoot(HarLog log) {
        this.log = log;
    }

    public HarLog getLog() {
        return log;
    }
}
