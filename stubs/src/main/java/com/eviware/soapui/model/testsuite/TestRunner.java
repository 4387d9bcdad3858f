// Stand-in for the test engine: runs a project, a suite or a case and keeps its status and times.
package com.eviware.soapui.model.testsuite;

import com.eviware.soapui.model.ModelItem;

public interface TestRunner {
    enum Status { INITIALIZED, PENDING, RUNNING, FINISHED, FAILED, CANCELED }

    Status getStatus();

    long getStartTime();

    long getTimeTaken();

    // With false the run happens in the calling thread.
    void start(boolean async);

    // Stops the run before its next step.
    void cancel(String reason);

    TestCaseRunContext getRunContext();

    ModelItem getTestRunnable();
}
