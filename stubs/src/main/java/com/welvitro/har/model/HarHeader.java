// Stand-in, HAR library: a HAR 1.2 header; several values of one name are joined with ", ".
package com.welvitro.har.model;

public class HarHeader {
    public String name;
    public String value;
}
