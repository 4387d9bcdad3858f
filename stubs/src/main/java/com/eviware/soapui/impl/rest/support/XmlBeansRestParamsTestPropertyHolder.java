// Stand-in for the test engine: REST parameters kept in order of addition.
package com.eviware.soapui.impl.rest.support;

import com.eviware.soapui.config.RestParametersConfig;
import com.eviware.soapui.model.testsuite.TestProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class XmlBeansRestParamsTestPropertyHolder implements RestParamsPropertyHolder {
    private final List<TestProperty> parameters = new ArrayList<>();

    /**
     * Ignores both arguments; the library's holder instead keeps its parameters in config.
     */
    public XmlBeansRestParamsTestPropertyHolder(Object owner, RestParametersConfig config) {
    }

    @Override
    public Collection<TestProperty> values() {
        return parameters;
    }

    @Override
    public void addParameter(String name, String value) {
        parameters.add(TestProperty.of(name, value));
    }
}
