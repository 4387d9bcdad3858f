// Stand-in, HAR library: a HAR 1.2 request.
package com.welvitro.har.model;

import java.util.ArrayList;
import java.util.List;

public class HarRequest {
    public String method;
    public String url;
    public String httpVersion = "";
    public List<HarHeader> headers = new ArrayList<>();
    public List<HarQueryString> queryString = new ArrayList<>();
    public HarPostData postData;
    public long headersSize = -1;
    public long bodySize = -1;
}
