// Stand-in for the test engine: a project, suite or case with an id, a name and properties.
package com.eviware.soapui.impl.wsdl;

import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.Releasable;
import com.eviware.soapui.model.testsuite.TestProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class AbstractTestPropertyHolderWsdlModelItem implements ModelItem, Releasable {
    private final String id = UUID.randomUUID().toString();
    private final Map<String, String> properties = new LinkedHashMap<>();
    private String name;

    protected AbstractTestPropertyHolderWsdlModelItem(String name) {
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public synchronized String getPropertyValue(String name) {
        return properties.get(name);
    }

    public synchronized void setPropertyValue(String name, String value) {
        properties.put(name, value);
    }

    public synchronized List<TestProperty> getPropertyList() {
        List<TestProperty> list = new ArrayList<>();
        properties.forEach((name, value) -> list.add(TestProperty.of(name, value)));
        return list;
    }
}
