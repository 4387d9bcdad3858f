// Stand-in, recipe library: an HTTP request step ("type": "REST Request").
package com.welvitro.ready.recipe.teststeps;

import com.fasterxml.jackson.annotation.JsonProperty;

public class HttpTestRequestStepStruct extends TestStepStruct {
    /** GET when not given. */
    public String method;
    @JsonProperty("URL")
    public String url;
    public String requestBody;
    public String clientCertificateFileName;
    public String clientCertificatePassword;
}
