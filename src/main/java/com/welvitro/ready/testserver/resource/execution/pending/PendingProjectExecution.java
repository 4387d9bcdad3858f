/*
 * Pending run of a loaded project, which can be narrowed to a test suite and a test case by name.
 * The constructor registers four resolvers over the given steps and the project: data source
 * files, request attachments, keystores and the project client certificate. These resolvers edit
 * the project objects in place. Once uploads are resolved, perform hands this whole object to the
 * project executor.
 */
package com.welvitro.ready.testserver.resource.execution.pending;

import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.model.testsuite.TestStep;
import com.welvitro.ready.testserver.resource.execution.ProjectExecutor;
import com.welvitro.ready.testserver.resource.files.AttachmentResolver;
import com.welvitro.ready.testserver.resource.files.ClientCertificateResolver;
import com.welvitro.ready.testserver.resource.files.DataSourceResolver;
import com.welvitro.ready.testserver.resource.files.KeyStoreResolver;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.core.Response;

public class PendingProjectExecution extends PendingExecution {
    private ProjectExecutor executor;
    private WsdlProjectPro project;
    private final String testSuiteName;
    private final String testCaseName;

    public PendingProjectExecution(ProjectExecutor executor, WsdlProjectPro project, List<TestStep> testSteps,
            String testSuiteName, String testCaseName, String executionID, String callBackUrl) {
        super(executionID, callBackUrl);
        this.executor = executor;
        this.project = project;
        this.testSuiteName = testSuiteName;
        this.testCaseName = testCaseName;
        // The step list is used only here, to seed the two step-based resolvers; it is not kept as
        // a field.
        resolvers.add(new DataSourceResolver(testSteps));
        resolvers.add(new AttachmentResolver(testSteps));
        resolvers.add(new KeyStoreResolver(project));
        resolvers.add(new ClientCertificateResolver(project));
    }

    /**
     * Passes the whole object, so the executor gets the project, the names, the ID, the callback
     * URL and the file list through one argument.
     */
    @Override
    public Response perform(boolean async) throws IOException {
        return executor.executeProject(this, async);
    }

    public WsdlProjectPro getProject() {
        return project;
    }

    public String getTestSuiteName() {
        return testSuiteName;
    }

    public String getTestCaseName() {
        return testCaseName;
    }
}
