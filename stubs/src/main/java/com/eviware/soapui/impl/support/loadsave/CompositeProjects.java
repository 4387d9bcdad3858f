// Stand-in for the test engine: names the folders (suites) and files (cases) of a composite project.
package com.eviware.soapui.impl.support.loadsave;

import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.testsuite.TestCase;

public final class CompositeProjects {
    private CompositeProjects() {
    }

    // The item's name with unsafe characters as '-', plus ".xml" for a test case.
    public static String getFileNameForModelItem(ModelItem item) {
        String name = item.getName().replaceAll("[^\\w .-]", "-");
        return item instanceof TestCase ? name + ".xml" : name;
    }
}
