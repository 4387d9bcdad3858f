// Stand-in, HAR library: the HAR 1.2 "postData" object.
package com.welvitro.har.model;

import java.util.ArrayList;
import java.util.List;

public class HarPostData {
    public String mimeType;
    public List<HarParams> params = new ArrayList<>();
    public String text;
}
