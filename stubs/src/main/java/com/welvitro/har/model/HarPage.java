// Stand-in, HAR library: a HAR 1.2 page.
package com.welvitro.har.model;

public class HarPage {
    public String startedDateTime;
    public String id;
    public String title;
    public HarPageTimings pageTimings;
}
