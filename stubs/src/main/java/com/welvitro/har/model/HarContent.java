// Stand-in, HAR library: the HAR 1.2 "content" object of a response.
package com.welvitro.har.model;

public class HarContent {
    public long size;
    public String mimeType;
    public String text;
}
