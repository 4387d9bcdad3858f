/*
 * Checks a project before the TestServer runs it and returns readable problem messages instead of
 * throwing. collectProblems walks every test step of every test case in every suite, skipping
 * disabled steps, and runs three independent checks on each step. The checks look for a prohibited
 * step type, a file-based step whose path GuiceResourceProvider rejects, and a data sink that
 * writes a sub-report or an inaccessible file. The prohibited types are held in static collections
 * shared by all instances, and prohibitTestStep can extend them at runtime.
 */
package com.welvitro.ready.testserver.resource.execution;

import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.impl.wsdl.WsdlTestSuite;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCase;
import com.eviware.soapui.impl.wsdl.teststeps.CreateAndWaitForRemoveFileTestStep;
import com.eviware.soapui.impl.wsdl.teststeps.FileWaitTestStep;
import com.eviware.soapui.impl.wsdl.teststeps.WsdlDataSinkTestStep;
import com.eviware.soapui.impl.wsdl.teststeps.WsdlTestStep;
import com.eviware.soapui.impl.wsdl.teststeps.datasink.DataSink;
import com.eviware.soapui.impl.wsdl.teststeps.datasink.ExcelDataSink;
import com.eviware.soapui.impl.wsdl.teststeps.datasink.FileDataSink;
import com.eviware.soapui.impl.wsdl.teststeps.datasink.SubReportDataSink;
import com.eviware.soapui.model.testsuite.TestStep;
import com.eviware.soapui.support.StringUtils;
import com.google.common.collect.Lists;
import com.welvitro.ready.testserver.GuiceResourceProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProjectValidator {
    /**
     * Kept alongside the set, and prohibitTestStep adds to both so they hold the same names. The
     * list is visible within the package, while lookups go through the set.
     */
    static final List<String> prohibitedTypeList = Lists.newArrayList("manualTestStep", "VirtRunnerTestStep", "tcintegrationteststep", "mockresponse");
    private static final Set<String> prohibitedTypeSet = new HashSet<String>(prohibitedTypeList);

    private static final String unsupportedTypeMessage = "The test step %s is of type %s, which can't be processed by the TestServer";
    private static final String localDataSinkMessage = "The test step %s has a DataSink accessing a local resource and can't be processed by the TestServer";
    private static final String inaccessibleFileMessage = "The test step %s needs to use or modify a file that isn't accessible";

    List<String> collectProblems(WsdlProjectPro project) {
        List<String> problems = new ArrayList<String>();
        for (WsdlTestSuite testSuite : project.getTestSuiteList()) {
            for (WsdlTestCase testCase : testSuite.getTestCaseList()) {
                for (TestStep step : testCase.getTestStepList()) {
                    if (step.isDisabled()) {
                        continue;
                    }

                    // The checks are not exclusive, so one step can add up to three messages; an
                    // empty result means no enabled step was flagged.
                    if (isProhibitedStep(step)) {
                        problems.add(String.format(unsupportedTypeMessage, step.getLabel(), getStepType(step)));
                    }

                    if (hasInaccessibleFile(step)) {
                        problems.add(String.format(inaccessibleFileMessage, step.getLabel()));
                    }

                    if (usesLocalDataSink(step)) {
                        problems.add(String.format(localDataSinkMessage, step.getLabel()));
                    }
                }
            }
        }
        return problems;
    }

    /**
     * Affects every validator, since both collections are static. Adding a name already present
     * leaves the set unchanged but appends a duplicate to the list.
     */
    public static void prohibitTestStep(String testStepTypeName) {
        prohibitedTypeList.add(testStepTypeName);
        prohibitedTypeSet.add(testStepTypeName);
    }

    private String getStepType(TestStep step) {
        // Casts to WsdlTestStep to read the configured type name, which is the string compared
        // against the prohibited set and shown in the message.
        return ((WsdlTestStep) step).getConfig().getType();
    }

    private boolean isProhibitedStep(TestStep step) {
        return prohibitedTypeSet.contains(getStepType(step));
    }

    private boolean hasInaccessibleFile(TestStep step) {
        // Only two step kinds are checked: the create-and-wait step by its folder path and the
        // file-wait step by its file name. Any other step passes.
        if (step instanceof CreateAndWaitForRemoveFileTestStep) {
            return !GuiceResourceProvider.isValidFilePath(((CreateAndWaitForRemoveFileTestStep) step).getFolderPath());
        } else if (step instanceof FileWaitTestStep) {
            return !GuiceResourceProvider.isValidFilePath(((FileWaitTestStep) step).getFileName());
        } else {
            return false;
        }
    }

    private boolean usesLocalDataSink(TestStep step) {
        if (!(step instanceof WsdlDataSinkTestStep)) {
            return false;
        }

        DataSink sink = ((WsdlDataSinkTestStep) step).getDataSink();
        // A sub-report sink is reported whatever its settings; other sinks are reported only when
        // their file paths fail the checks below.
        return sink instanceof SubReportDataSink || hasInaccessibleSink(sink);
    }

    private boolean hasInaccessibleSink(DataSink sink) {
        if (sink instanceof ExcelDataSink) {
            ExcelDataSink excelDataSink = (ExcelDataSink) sink;
            String templateFile = excelDataSink.getFileName();
            String outputFile = excelDataSink.getOutFileName();
            // Empty names are skipped. The template file must itself be a valid path, while the
            // output file only needs a valid parent directory, since it may not exist yet.
            return (StringUtils.hasContent(templateFile) && !GuiceResourceProvider.isValidFilePath(templateFile)) ||
                    (StringUtils.hasContent(outputFile) && !isValidParentDirectory(outputFile));

        } else if (sink instanceof FileDataSink) {
            String outputFile = ((FileDataSink) sink).getFileName();
            return StringUtils.hasContent(outputFile) && !isValidParentDirectory(outputFile);

        } else {
            return false;
        }
    }

    private boolean isValidParentDirectory(String outFilePath) {
        // Checks the directory the file would be written into; for example, "dir/report.csv" is
        // checked as "dir".
        return GuiceResourceProvider.isValidFilePath(new File(outFilePath).getParent());
    }
}
