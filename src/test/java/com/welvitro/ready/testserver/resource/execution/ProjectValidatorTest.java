/*
 * Checks which steps ProjectValidator.collectProblems reports for a project built in memory from
 * XML: prohibited step types, file steps outside the allowed folder and DataSinks that write to
 * files outside it, in step order. The class set-up creates one temporary folder holding ready.txt
 * and sets it as allowed.file.paths on a GuiceResourceProvider, which is constructed and then
 * discarded before any test runs.
 */
package com.welvitro.ready.testserver.resource.execution;

import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.google.inject.Guice;
import com.welvitro.ready.testserver.GuiceResourceProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProjectValidatorTest {
    private static String allowed;

    @BeforeClass
    public static void allowOneFolder() throws Exception {
        File folder = Files.createTempDirectory("allowed").toFile();
        // A real file inside the allowed folder, so the waitInside step names a file that exists.
        assertTrue(new File(folder, "ready.txt").createNewFile());
        allowed = folder.getPath();
        Properties properties = new Properties();
        properties.setProperty("allowed.file.paths", allowed);
        new GuiceResourceProvider(Guice.createInjector(), properties);
    }

    /**
     * Config attributes are passed as raw XML text, e.g. step("mockresponse", "mock",
     * "port='9999'") gives <testStep type='mockresponse' name='mock'><config
     * port='9999'/></testStep>.
     */
    static String step(String type, String name, String config) {
        return "<testStep type='" + type + "' name='" + name + "'><config " + config + "/></testStep>";
    }

    @Test
    public void refusesProhibitedStepsInaccessibleFilesAndLocalDataSinks() {
        // The disabled manual step and every *Inside step are absent from the expected list below;
        // templateOutside is still reported although its outFileName is inside, because its
        // template fileName is outside.
        String xml = "<soapui-project><testSuite name='S'><testCase name='C'>"
                + step("manualTestStep", "manual", "")
                + "<testStep type='manualTestStep' name='disabled' disabled='true'/>"
                + step("mockresponse", "mock", "port='9999'")
                + step("filewait", "waitOutside", "fileName='/elsewhere/f.txt'")
                + step("filewait", "waitInside", "fileName='" + allowed + "/ready.txt'")
                + step("createandwaitforremovefile", "createOutside", "folderPath='/elsewhere'")
                + step("createandwaitforremovefile", "createInside", "folderPath='" + allowed + "'")
                + step("datasink", "subReport", "dataSink='SubReport'")
                + step("datasink", "fileOutside", "dataSink='File' fileName='/elsewhere/out.csv'")
                + step("datasink", "fileInside", "dataSink='File' fileName='" + allowed + "/out.csv'")
                + step("datasink", "templateOutside", "dataSink='Excel' fileName='/elsewhere/t.xlsx' outFileName='" + allowed + "/o.xlsx'")
                + step("datasink", "excelOutside", "dataSink='Excel' outFileName='/elsewhere/o.xlsx'")
                + "</testCase></testSuite></soapui-project>";
        // Words 3 and 4 of each message are compared, e.g. "The test step manual is of type ..."
        // splits into The, test, step, manual, is, so index 3 gives the step name and index 4 the
        // kind of problem.
        List<String> problems = new ProjectValidator().collectProblems(
                new WsdlProjectPro(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null));
        // "The test step NAME is of type ..." / "NAME needs to use or modify a file ..." / "NAME has a DataSink ..."
        assertEquals(Arrays.asList("manual is", "mock is", "waitOutside needs", "createOutside needs", "subReport has",
                        "fileOutside has", "templateOutside has", "excelOutside has"),
                problems.stream().map(problem -> problem.split(" ")[3] + " " + problem.split(" ")[4]).collect(Collectors.toList()));
        // The full wording is checked for one message only, that it names the prohibited type.
        assertTrue(problems.get(0).contains("of type manualTestStep"));
    }
}
