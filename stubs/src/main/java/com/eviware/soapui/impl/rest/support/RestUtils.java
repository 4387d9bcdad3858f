// Stand-in for the test engine: reads the parameters of a URL query string.
package com.eviware.soapui.impl.rest.support;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class RestUtils {
    private RestUtils() {
    }

    public static void extractParamsFromQueryString(RestParamsPropertyHolder params, String query) {
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.addParameter(decode(name), decode(value));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
