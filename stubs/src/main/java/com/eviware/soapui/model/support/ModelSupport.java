// Stand-in for the test engine: finds the project a model item belongs to.
package com.eviware.soapui.model.support;

import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.project.Project;
import com.eviware.soapui.model.testsuite.TestCase;
import com.eviware.soapui.model.testsuite.TestSuite;

public final class ModelSupport {
    private ModelSupport() {
    }

    /**
     * Only cases and suites are climbed; SoapUI climbs any item's parents.
     */
    public static Project getModelItemProject(ModelItem item) {
        if (item instanceof TestCase) {
            item = ((TestCase) item).getTestSuite();
        }
        if (item instanceof TestSuite) {
            item = ((TestSuite) item).getProject();
        }
        return item instanceof Project ? (Project) item : null;
    }
}
