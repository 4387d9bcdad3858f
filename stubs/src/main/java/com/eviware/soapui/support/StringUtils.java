// Stand-in for the test engine: string tests.
package com.eviware.soapui.support;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean hasContent(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
