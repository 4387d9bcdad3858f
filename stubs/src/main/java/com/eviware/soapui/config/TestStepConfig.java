// Stand-in for the test engine: a test step's type, name, disabled flag and <config> attributes.
package com.eviware.soapui.config;

import java.util.Map;

public class TestStepConfig {
    private final String type;
    private final String name;
    private final boolean disabled;
    private final Map<String, String> attributes;

    public TestStepConfig(String type, String name, boolean disabled, Map<String, String> attributes) {
        this.type = type;
        this.name = name;
        this.disabled = disabled;
        this.attributes = attributes;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isDisabled() {
        return disabled;
    }

    // The attribute's value, or "" when it is missing.
    public String getAttribute(String name) {
        return attributes.getOrDefault(name, "");
    }
}
