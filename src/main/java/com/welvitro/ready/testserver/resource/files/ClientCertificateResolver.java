/*
 * Collects client certificate paths that do not point to a valid file and keeps their bare names
 * as unresolved. The paths come either from a recipe test case and its HTTP steps or from a
 * project property. When a name is resolved, the temp path under the execution folder is added to
 * the file list, and every stored path whose bare name matches is rewritten to it. Which of
 * testCase and project is set depends on the constructor used, and the update code null-checks
 * each.
 */
package com.welvitro.ready.testserver.resource.files;

import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.welvitro.ready.recipe.teststeps.HttpTestRequestStepStruct;
import com.welvitro.ready.recipe.teststeps.TestCaseStruct;
import com.welvitro.ready.recipe.teststeps.TestStepStruct;
import com.welvitro.ready.testserver.GuiceResourceProvider;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ClientCertificateResolver implements FileResolver {
    /**
     * Holds bare names, so "certs/a.p12" and "other/a.p12" collapse into the single entry "a.p12".
     */
    private Set<String> unresolvedFileNames = new HashSet<String>();
    private TestCaseStruct testCase;
    private WsdlProjectPro project;

    public ClientCertificateResolver(TestCaseStruct testCase) {
        this.testCase = testCase;

        // The test-case-level certificate is checked before the step certificates.
        addUnresolvedCertificate(this.testCase.clientCertFileName);
        addStepCertificates(testCase);
    }

    private void addStepCertificates(TestCaseStruct testCase) {
        for (TestStepStruct step : testCase.testSteps) {
            if (step instanceof HttpTestRequestStepStruct) {
                HttpTestRequestStepStruct httpStep = (HttpTestRequestStepStruct) step;
                // Whitespace-only names pass isNotEmpty here, but addUnresolvedCertificate drops
                // them with isNotBlank.
                if (StringUtils.isNotEmpty(httpStep.clientCertificateFileName)) {
                    addUnresolvedCertificate(httpStep.clientCertificateFileName);
                }
            }
        }
    }

    public ClientCertificateResolver(WsdlProjectPro project) {
        this.project = project;

        // The project keeps its certificate path in the property "projectClientCertificatePath",
        // which is read again when rewriting.
        addUnresolvedCertificate(this.project.getPropertyValue("projectClientCertificatePath"));
    }

    private void addUnresolvedCertificate(String certificatePath) {
        if (StringUtils.isNotBlank(certificatePath)) {
            // A path that already names a usable file needs no upload, so it is never reported.
            if (!GuiceResourceProvider.isValidFilePath(certificatePath)) {
                unresolvedFileNames.add(FileAttachments.getFileName(certificatePath));
            }
        }
    }

    @Override
    public void resolveFile(String executionID, String fileName, List<File> files) {
        if (fileName == null) {
            return;
        }

        // Any non-null name leads to a recorded temp file, while stored paths are rewritten only
        // where their bare name matches.
        unresolvedFileNames.remove(fileName);

        String tempFilePath = FileAttachments.createFileName(executionID, fileName);
        files.add(new File(tempFilePath));

        // Example: with executionID "e1" and name "c.p12", a stored "C:\certs\c.p12" becomes
        // tmpdir/e1/c.p12.
        updateCertificatePaths(fileName, tempFilePath);

        if (testCase != null) {
            updateStepCertificates(fileName, tempFilePath);
        }
    }

    private void updateStepCertificates(String fileName, String tempFilePath) {
        // Every HTTP step whose certificate path ends in the uploaded name is switched, so steps
        // that share one certificate all point at the same copy.
        for (TestStepStruct step : testCase.testSteps) {
            if (step instanceof HttpTestRequestStepStruct) {
                HttpTestRequestStepStruct httpStep = (HttpTestRequestStepStruct) step;
                if (isNamed(httpStep.clientCertificateFileName, fileName)) {
                    httpStep.clientCertificateFileName = tempFilePath;
                }
            }
        }
    }

    /**
     * A stored path matches when its bare file name is the uploaded name, as it was recorded.
     */
    private void updateCertificatePaths(String fileName, String tempFilePath) {
        // Both owners are tried; only the one set by the constructor can match.
        if (testCase != null && isNamed(testCase.clientCertFileName, fileName)) {
            testCase.clientCertFileName = tempFilePath;
        }

        if (project != null && isNamed(project.getPropertyValue("projectClientCertificatePath"), fileName)) {
            project.setPropertyValue("projectClientCertificatePath", tempFilePath);
        }
    }

    private static boolean isNamed(String certificatePath, String fileName) {
        // getFileName splits on both slash and backslash, so Windows and Unix paths match the same
        // upload. The comparison is exact and case-sensitive.
        return StringUtils.isNotBlank(certificatePath) && fileName.equals(FileAttachments.getFileName(certificatePath));
    }

    @Override
    public Set<String> getUnresolvedFileNames() {
        return unresolvedFileNames;
    }

    /**
     * Not part of the resolver interface; it is true while any bare name remains.
     */
    public boolean hasUnresolvedFiles() {
        return unresolvedFileNames.size() > 0;
    }
}
