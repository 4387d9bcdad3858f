// Stand-in, HAR library: the HAR 1.2 "cache" object; nothing is cached here.
package com.welvitro.har.model;

public class HarCache {
    public String comment;
}
