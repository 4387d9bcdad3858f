// Stand-in, HAR library: the HAR 1.2 "timings" object.
package com.welvitro.har.model;

public class HarTimings {
    public long send;
    public long wait;
    public long receive;
}
