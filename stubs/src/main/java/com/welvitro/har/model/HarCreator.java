// Stand-in, HAR library: the HAR 1.2 "creator" object.
package com.welvitro.har.model;

public class HarCreator {
    public String name;
    public String version;
}
