// Stand-in, HAR library: a HAR 1.2 posted parameter.
package com.welvitro.har.model;

public class HarParams {
    public String name;
    public String value;
    public String fileName;
    public String contentType;
}
