// Stand-in for the test engine: a named property value.
package com.eviware.soapui.model.testsuite;

public interface TestProperty {
    String getName();

    String getValue();

    static TestProperty of(String name, String value) {
        return new TestProperty() {
            public String getName() {
                return name;
            }

            public String getValue() {
                return value;
            }
        };
    }
}
