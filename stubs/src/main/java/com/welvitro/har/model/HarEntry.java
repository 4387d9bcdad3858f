// Stand-in, HAR library: a HAR 1.2 entry, one request and its response.
package com.welvitro.har.model;

public class HarEntry {
    public String pageref;
    public String startedDateTime;
    public long time;
    public HarRequest request;
    public HarResponse response;
    public HarCache cache;
    public HarTimings timings;
}
