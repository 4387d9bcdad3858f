// Stand-in for the test engine: an API of a project with its endpoints (operations are not kept).
package com.eviware.soapui.model.iface;

import com.eviware.soapui.model.ModelItem;

import java.util.List;

public interface Interface extends ModelItem {
    List<? extends ModelItem> getOperationList();

    String[] getEndpoints();
}
