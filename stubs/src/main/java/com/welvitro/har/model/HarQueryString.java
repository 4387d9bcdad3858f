// Stand-in, HAR library: a HAR 1.2 query string parameter.
package com.welvitro.har.model;

public class HarQueryString {
    public String name;
    public String value;
    public String comment;

    public HarQueryString() {
    }

    public HarQueryString(String name, String value, String comment) {
        this.name = name;
        this.value = value;
        this.comment = comment;
    }
}
