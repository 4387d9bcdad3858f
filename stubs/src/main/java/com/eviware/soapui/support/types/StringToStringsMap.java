// Stand-in for the test engine: HTTP headers, several values per name, names without case.
package com.eviware.soapui.support.types;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class StringToStringsMap extends TreeMap<String, List<String>> {
    public StringToStringsMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public void add(String name, String value) {
        computeIfAbsent(name, key -> new ArrayList<>()).add(value);
    }
}
