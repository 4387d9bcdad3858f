// Stand-in for the test engine: anything in a project that has an id and a name.
package com.eviware.soapui.model;

public interface ModelItem {
    String getId();

    String getName();
}
