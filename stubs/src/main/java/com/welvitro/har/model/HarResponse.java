// Stand-in, HAR library: a HAR 1.2 response.
package com.welvitro.har.model;

import java.util.ArrayList;
import java.util.List;

public class HarResponse {
    public int status;
    public String statusText = "";
    public String httpVersion = "";
    public List<HarHeader> headers = new ArrayList<>();
    public HarContent content;
    public String redirectURL = "";
    public long headersSize = -1;
    public long bodySize = -1;
}
