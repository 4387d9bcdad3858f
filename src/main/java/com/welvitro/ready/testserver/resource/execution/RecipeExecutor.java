/*
 * Turns a parsed test-case recipe into a runnable project and hands it to ProjectExecutor.
 * createRunner parses the recipe and copies the test-case-level client certificate into project
 * properties. It then wires per-step client certificates: each distinct certificate file named by
 * an HTTP step struct is registered once as a keystore crypto in the project's WSS container.
 * Every HTTP request whose SSL keystore equals that file name is then repointed at the crypto's
 * label. The execution ID is set as a run-context property before execution starts.
 */
package com.welvitro.ready.testserver.resource.execution;

import com.eviware.soapui.impl.support.http.HttpRequestTestStep;
import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.impl.wsdl.WsdlTestSuite;
import com.eviware.soapui.impl.wsdl.support.wss.WssCrypto;
import com.eviware.soapui.impl.wsdl.support.wss.crypto.CryptoType;
import com.eviware.soapui.impl.wsdl.testcase.WsdlProjectRunner;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCase;
import com.eviware.soapui.model.testsuite.TestStep;
import com.eviware.soapui.support.StringUtils;
import com.eviware.soapui.support.types.StringToObjectMap;
import com.welvitro.ready.recipe.JsonRecipeParser;
import com.welvitro.ready.recipe.ObjectRecipeParser;
import com.welvitro.ready.recipe.ParseException;
import com.welvitro.ready.recipe.teststeps.HttpTestRequestStepStruct;
import com.welvitro.ready.recipe.teststeps.TestCaseStruct;
import com.welvitro.ready.recipe.teststeps.TestStepStruct;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

public class RecipeExecutor {
    private final ObjectRecipeParser recipeParser = new JsonRecipeParser();

    private ProjectExecutor projectExecutor;

    public RecipeExecutor(ProjectExecutor projectExecutor) throws IOException {
        this.projectExecutor = projectExecutor;
    }

    /**
     * The ExecutionID property is set on the run context before startExecution, so it is present
     * from the first step. The result is whatever Response ProjectExecutor builds, in either sync
     * or async mode.
     */
    public Response executeTestRecipe(TestCaseStruct testCase, String executionId, boolean async, List<File> attachments, String callbackUrl)
            throws IOException, ParseException {
        WsdlProjectRunner runner = createRunner(testCase);
        runner.getRunContext().setProperty("ExecutionID", executionId);
        return projectExecutor.startExecution(runner, executionId, async, attachments, callbackUrl, ExecutionType.RECIPE, 1);
    }

    private WsdlProjectRunner createRunner(TestCaseStruct testCase) throws ParseException {
        WsdlProjectPro project = recipeParser.parse(testCase);
        // Both certificate steps change the parsed project, so they must run after parse and
        // before the runner is created from it.
        setProjectCertificates(testCase, project);
        applyClientCertificates(testCase, project);
        return new WsdlProjectRunner(project, new StringToObjectMap());
    }

    private void applyClientCertificates(TestCaseStruct testCase, WsdlProjectPro project) {
        // Order matters here: the cryptos must exist and their labels be known before any request
        // keystore can be replaced with one.
        Map<String, String> certFileToKeyStoreMapping = addClientCertificates(testCase, project);
        replaceKeystores(project, certFileToKeyStoreMapping);
    }

    private Map<String, String> addClientCertificates(TestCaseStruct testCase, WsdlProjectPro project) {
        // A local registry of keystore files and registered cert keystores in the project.
        // Necessary, as we might have multiple steps that use the same keystore, and we want
        // to register the crypto only the first time.
        Map<String, String> certFileToKeyStoreMapping = new HashMap<String, String>();

        // Works on the recipe structs rather than the parsed steps, because the certificate
        // password is read from the struct.
        for (TestStepStruct stepStruct : testCase.testSteps) {
            if (!(stepStruct instanceof HttpTestRequestStepStruct)) {
                continue;
            }

            HttpTestRequestStepStruct httpStep = (HttpTestRequestStepStruct)stepStruct;
            if (needsClientCertificate(certFileToKeyStoreMapping, httpStep)) {
                final WssCrypto keyStoreWrapper = project.getWssContainer().addCrypto(
                        httpStep.clientCertificateFileName, httpStep.clientCertificatePassword, CryptoType.KEYSTORE);
                // The map is keyed by file name, so later steps naming the same file skip
                // registration. For example, two steps that both use one certificate file add a
                // single crypto, and both requests later point to its label.
                certFileToKeyStoreMapping.put(httpStep.clientCertificateFileName, keyStoreWrapper.getLabel());
            }
        }

        return certFileToKeyStoreMapping;
    }

    private void replaceKeystores(WsdlProjectPro project, Map<String, String> certFileToKeyStoreMapping) {
        for (WsdlTestSuite testSuite : project.getTestSuiteList()) {
            for (WsdlTestCase testCase : testSuite.getTestCaseList()) {
                for (TestStep step : testCase.getTestStepList()) {
                    if (!(step instanceof HttpRequestTestStep)) {
                        continue;
                    }
                    HttpRequestTestStep httpStep = (HttpRequestTestStep)step;
                    for (Map.Entry<String, String> certMapping : certFileToKeyStoreMapping.entrySet()) {
                        String certFileName = certMapping.getKey();
                        // A request whose keystore names a file not in the map, or names no file,
                        // is left unchanged.
                        if (certFileName.equals(httpStep.getHttpRequest().getSslKeystore())) {
                            httpStep.getHttpRequest().setSslKeystore(certMapping.getValue());
                        }
                    }
                }
            }
        }
    }

    private boolean needsClientCertificate(Map<String, String> certFileToKeyStoreMapping, HttpTestRequestStepStruct httpStep) {
        // True only for a non-empty file name that has not yet been registered for this recipe.
        return StringUtils.hasContent(httpStep.clientCertificateFileName) &&
                !certFileToKeyStoreMapping.containsKey(httpStep.clientCertificateFileName);
    }

    private void setProjectCertificates(TestCaseStruct testCase, WsdlProjectPro project) {
        // Both values are copied from the recipe's test-case fields as given.
        project.setPropertyValue("projectClientCertificatePath", testCase.clientCertFileName);
        project.setPropertyValue("projectClientCertificatePassword", testCase.clientCertPassword);
    }
}
