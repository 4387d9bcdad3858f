/*
 * Builds a project from a Swagger definition, either imported from a given path or uploaded as a
 * stream, and runs it through ProjectExecutor. executeSwagger imports the definition with
 * Swagger2Importer and returns a JSON error response in three cases: parsing fails, the host is
 * missing with no override, or no test suites were generated. Otherwise it can rewrite every HTTP
 * request endpoint before starting execution. An uploaded definition is saved to a temporary file,
 * and its directory is removed in the finally block. Exceptions are logged and turned into 500
 * responses rather than propagated.
 */
package com.welvitro.ready.testserver.resource.execution;

import com.eviware.soapui.impl.support.http.HttpRequestTestStep;
import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.impl.wsdl.WsdlTestSuite;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCase;
import com.eviware.soapui.impl.wsdl.teststeps.TestRequest;
import com.eviware.soapui.model.testsuite.TestStep;
import com.google.common.io.Files;
import com.welvitro.ready.testserver.resource.files.FileAttachments;
import com.welvitro.swagger.Swagger2Importer;

import io.swagger.models.Swagger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.welvitro.ready.testserver.resource.execution.ResponseBuilder.jsonResponse;

public class SwaggerExecutor {
    private static Logger log = LoggerFactory.getLogger(SwaggerExecutor.class);

    private final ProjectExecutor projectExecutor;

    public SwaggerExecutor(ProjectExecutor projectExecutor) {
        this.projectExecutor = projectExecutor;
    }

    public Response executeSwagger(InputStream definitionStream, String definitionPath, String callbackUrl,
                                   String useEndpoint, boolean async, HttpServletRequest request, String contentType) {
        File swaggerFile = null;
        try {
            WsdlProjectPro project = new WsdlProjectPro();
            project.setName("Swagger project");

            Swagger2Importer swaggerImporter = new Swagger2Importer(project, contentType, true);
            // A non-empty path takes precedence, and the uploaded stream is then ignored.
            if (StringUtils.isNotEmpty(definitionPath)) {
                swaggerImporter.importSwagger(definitionPath);
            } else {
                // Save the uploaded definition to a temporary file and import it from there
                swaggerFile = saveDefinitionFile(definitionStream, contentType);
                // Importing from the file's URI lets an upload go through the same importer call
                // as a path.
                swaggerImporter.importSwagger(swaggerFile.toURI().toString());
            }

            Swagger swagger;
            try {
                // Reading the parsed definition is guarded separately, so a failure here gives a
                // 500 with the exception's message, while a null result is treated below as a bad
                // request.
                swagger = swaggerImporter.getSwagger();
            } catch (Exception e) {
                return jsonResponse(Response.Status.INTERNAL_SERVER_ERROR).withContent(e.getMessage()).build();
            }

            if (swagger == null) {
                return jsonResponse(Response.Status.BAD_REQUEST).withContent("Failed to import Swagger definition").build();
            }

            String swaggerHost = swagger.getHost();
            // Requests need either a host in the definition or an endpoint override to know where
            // to go.
            if (StringUtils.isEmpty(swaggerHost) && StringUtils.isEmpty(useEndpoint)) {
                return jsonResponse(Response.Status.BAD_REQUEST).withContent("Missing host in Swagger definition and endpoint override").build();
            }

            int testSuiteCount = project.getTestSuiteCount();
            if (testSuiteCount == 0) {
                return jsonResponse(Response.Status.BAD_REQUEST).withContent("Failed to create tests for swagger definition.").build();
            }

            if (StringUtils.isNotEmpty(useEndpoint)) {
                // Only the first endpoint of the first interface is read, and it is used only to
                // pick a scheme for an override given without one.
                String endpointUrl = project.getInterfaceAt(0).getEndpoints()[0];
                endpointUrl = resolveEndpointUrl(useEndpoint, endpointUrl);
                overrideEndpoints(project, endpointUrl);
            }

            // The remaining arguments are null because the project is already built; async and
            // callbackUrl decide how the result is returned.
            return projectExecutor.executeProject(null, null, async, callbackUrl, null, null, null, request, null, project);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return jsonResponse(Response.Status.INTERNAL_SERVER_ERROR).withContent(e.getMessage()).build();
        } finally {
            // swaggerFile is non-null only when a stream was saved, so a definition imported from
            // a path leaves nothing to delete. A failed delete is only logged, and the response is
            // still returned.
            if (swaggerFile != null) {
                try {
                    FileUtils.deleteDirectory(swaggerFile.getParentFile());
                } catch (IOException e) {
                    log.warn("Failed to delete temporary swagger definition file after execution");
                }
            }
        }
    }

    private String resolveEndpointUrl(String endpoint, String hostInDefinition) {
        if (endpoint.startsWith("http")) {
            return endpoint;
        }

        if (hostInDefinition.startsWith("https:")) {
            return "https://" + endpoint;
        }

        return "http://" + endpoint;
    }

    private File saveDefinitionFile(InputStream inputStream, String contentType) throws IOException {
        String extension = "Swagger.yaml";
        // Only a content type of exactly "application/json" gives a JSON file name; anything else,
        // including null, is saved under the YAML name.
        if ("application/json".equals(contentType)) {
            extension = "Swagger.json";
        }
        inputStream = new CountingInputStream(new BufferedInputStream(inputStream));
        // Each call passes a fresh UUID to createFileName along with the Swagger file name.
        final File definitionFile = new File(FileAttachments.createFileName(generateRandomId(), extension));
        Files.createParentDirs(definitionFile);
        try (FileOutputStream outputStream = new FileOutputStream(definitionFile)) {
            IOUtils.copy(inputStream, outputStream);
        } catch (IOException e) {
            // On a failed copy, the partly written file's directory is removed before rethrowing.
            // This is needed because the caller's finally block never receives this file and so
            // cannot clean it up.
            FileUtils.deleteDirectory(definitionFile.getParentFile());
            throw e;
        }
        return definitionFile;
    }

    private String generateRandomId() {
        return UUID.randomUUID().toString();
    }

    private void overrideEndpoints(WsdlProjectPro project, String useEndpoint) {
        for (WsdlTestSuite testSuite : project.getTestSuiteList()) {
            for (WsdlTestCase testCase : testSuite.getTestCaseList()) {
                for (TestStep step : testCase.getTestStepList()) {
                    if (!(step instanceof HttpRequestTestStep)) {
                        continue;
                    }
                    TestRequest request = ((HttpRequestTestStep) step).getTestRequest();
                    // The null check lets requests without an endpoint receive the override, while
                    // requests already on it are left alone.
                    if (request.getEndpoint() == null || !request.getEndpoint().equals(useEndpoint)) {
                        request.setEndpoint(useEndpoint);
                    }
                }
            }
        }
    }
}
