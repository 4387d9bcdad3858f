// Stand-in for the test engine: REST parameters by name.
package com.eviware.soapui.impl.rest.support;

import com.eviware.soapui.model.testsuite.TestProperty;

import java.util.Collection;

public interface RestParamsPropertyHolder {
    Collection<TestProperty> values();

    void addParameter(String name, String value);
}
