/*
 * Exercises the project endpoints over HTTP. These cover project XML posted directly or as a
 * multipart part, composite projects sent as a zip, projects from the repository directory, and
 * runs held as PENDING until files outside the allowed directory are uploaded. The helpers build a
 * small project whose steps post the resolved project, suite and case properties to the recorded
 * callback path. A test then learns which case ran, and which parameters applied, by finding a
 * body such as nine:P1-S1-C1 in callbacks.
 */
package com.welvitro.ready.testserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.welvitro.ready.testserver.TestServer.ALLOWED_DIR;
import static com.welvitro.ready.testserver.TestServer.REPOSITORY_DIR;
import static com.welvitro.ready.testserver.TestServer.callbacks;
import static com.welvitro.ready.testserver.TestServer.endpoint;
import static com.welvitro.ready.testserver.TestServer.executions;
import static com.welvitro.ready.testserver.TestServer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Projects as XML, with parameters, composite, from a repository, pending on files. */
public class ProjectExecutionsTest {
    /**
     * Three parameter sets: one with no targetName sets project property p, one targets suite S
     * with s, and one targets case C with c. Step nine with all three applied posts nine:P1-S1-C1.
     */
    private static final String PARAMETERS = "[{\"properties\":{\"p\":\"P1\"}},{\"targetName\":\"S\",\"properties\":{\"s\":\"S1\"}},"
            + "{\"targetName\":\"C\",\"properties\":{\"c\":\"C1\"}}]";

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /** A step posting the project, suite and case properties p, s and c to the recorded /callback path. */
    static String step(String name) {
        // Unresolved properties expand to nothing, so without parameters step ten posts ten:--, as
        // the composite test expects.
        return "<testStep type='restrequest' name='" + name + "'><config method='POST' endpoint='" + endpoint + "/callback'>"
                + "<request>" + name + ":${#Project#p}-${#TestSuite#s}-${#TestCase#c}</request></config></testStep>";
    }

    /**
     * Puts the given steps in suite S, case C, and adds suite S2 with case C2 running step two, so
     * a test can choose a case by name; Dev is the only environment defined.
     */
    static String project(String steps) {
        return "<soapui-project name='P'><environment name='Dev'/><testSuite name='S'><testCase name='C'>" + steps
                + "</testCase></testSuite><testSuite name='S2'><testCase name='C2'>" + step("two") + "</testCase></testSuite></soapui-project>";
    }

    /**
     * Takes alternating file names and contents; byte arrays are used as they are, and anything
     * else is UTF-8 encoded from its toString. Parts are named part0, part2 and so on after their
     * index, and the given name becomes the file name. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static FormDataMultiPart parts(Object... nameAndContent) {
        FormDataMultiPart multiPart = new FormDataMultiPart();
        for (int i = 0; i < nameAndContent.length; i += 2) {
            byte[] content = nameAndContent[i + 1] instanceof byte[] ? (byte[]) nameAndContent[i + 1]
                    : nameAndContent[i + 1].toString().getBytes(StandardCharsets.UTF_8);
            multiPart.bodyPart(new StreamDataBodyPart("part" + i, new ByteArrayInputStream(content), (String) nameAndContent[i]));
        }
        return multiPart;
    }

    static Response post(WebTarget target, FormDataMultiPart multiPart) {
        // async=false makes the response hold the finished report rather than just an execution
        // id.
        return target.queryParam("async", false).request().post(Entity.entity(multiPart, multiPart.getMediaType()));
    }

    static Response postXml(WebTarget target, String xml) {
        // Without async=false, the answer carries an execution id and status to follow up, such as
        // PENDING.
        return target.request().post(Entity.entity(xml, MediaType.APPLICATION_XML));
    }

    static String status(Response response) throws Exception {
        return json(response).path("status").asText();
    }

    /**
     * Runs only case C2 of suite S2 in environment Dev and expects a report holding just that
     * suite and case. Then it checks four refusals with 400: an environment the project lacks, a
     * case not in the named suite, a project without suites, and a project with a manual step,
     * whose message names the step and its type.
     */
    @Test
    public void projectFileRunsTheChosenCaseInAnEnvironmentAndIsRefusedWhenInvalid() throws Exception {
        WebTarget xml = executions().path("xml");
        String project = project(step("one"));
        JsonNode started = json(postXml(xml.queryParam("testSuiteName", "S2").queryParam("testCaseName", "C2").queryParam("environment", "Dev"), project));
        JsonNode report = TestServer.awaitFinished(started.path("executionID").asText());
        assertEquals("FINISHED", report.path("status").asText());
        assertEquals(1, report.path("testSuiteResultReports").size());
        assertEquals("C2", report.path("testSuiteResultReports").get(0).path("testCaseResultReports").get(0).path("testCaseName").asText());

        // Prod is not defined; the project has only Dev.
        assertEquals(400, postXml(xml.queryParam("environment", "Prod"), project).getStatus());
        // C2 belongs to S2, not to S.
        assertEquals(400, postXml(xml.queryParam("testSuiteName", "S").queryParam("testCaseName", "C2"), project).getStatus());
        assertEquals(400, postXml(xml, "<soapui-project name='E'/>").getStatus());
        Response refused = postXml(xml, project("<testStep type='manualTestStep' name='M'/>"));
        assertEquals(400, refused.getStatus());
        assertTrue(refused.readEntity(String.class).contains("The test step M is of type manualTestStep"));
    }

    @Test
    public void multipartProjectFileTakesParametersForProjectSuiteAndCase() throws Exception {
        // Only case C runs, and the body of step nine shows that the project, suite and case
        // values from parameters.json were all applied.
        Response response = post(executions().path("xml").queryParam("testCaseName", "C"),
                parts("project.xml", project(step("nine")), "parameters.json", PARAMETERS));
        assertEquals("FINISHED", status(response));
        assertTrue(callbacks.contains("nine:P1-S1-C1"));
    }

    @Test
    public void compositeProjectRunsFromZipAndFromMultipartWithParameters() throws Exception {
        // Case C of suite S lives under composite/S, beside the project's settings.xml, which is
        // the layout this test expects a composite zip to be read from.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("composite/settings.xml"));
            out.write("<soapui-project name='Composite'/>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("composite/S/C.xml"));
            out.write(("<testCase name='C'>" + step("ten") + "</testCase>").getBytes(StandardCharsets.UTF_8));
        }
        WebTarget composite = executions().path("composite").queryParam("async", false);
        JsonNode report = json(composite.request().post(Entity.entity(zip.toByteArray(), "application/zip")));
        assertEquals("FINISHED", report.path("status").asText());
        assertEquals("Composite", report.path("projectName").asText());
        assertTrue(callbacks.contains("ten:--"));

        // The same zip sent as a multipart part next to parameters.json; this time the step posts
        // ten:P1-S1-C1.
        assertEquals("FINISHED", status(post(composite, parts("project.zip", zip.toByteArray(), "parameters.json", PARAMETERS))));
        assertTrue(callbacks.contains("ten:P1-S1-C1"));
    }

    @Test
    public void repositoryProjectRunsWithParametersAndUnknownNamesAreRefused() throws Exception {
        // The project is written into REPOSITORY_DIR so projectFileName can find it, and the JSON
        // body carries the same parameters.
        FileUtils.writeStringToFile(new File(REPOSITORY_DIR, "twelve.xml"), project(step("twelve")), StandardCharsets.UTF_8);
        WebTarget target = executions().path("project").queryParam("projectFileName", "twelve.xml");
        Response response = target.queryParam("async", false).queryParam("testSuiteName", "S").request().post(Entity.json(PARAMETERS));
        assertEquals("FINISHED", status(response));
        assertTrue(callbacks.contains("twelve:P1-S1-C1"));

        // An unknown repositoryName and a file absent from the repository are both refused with
        // 400.
        assertEquals(400, target.queryParam("repositoryName", "elsewhere").request().post(Entity.json("[]")).getStatus());
        assertEquals(400, executions().path("project").queryParam("projectFileName", "missing.xml").request().post(Entity.json("[]")).getStatus());
    }

    /**
     * Builds one case with a data source outside and one inside ALLOWED_DIR, an attachment
     * outside, and an HTTPS step, and posts it with a client certificate outside. The run is held
     * PENDING with exactly the three outside files listed by base name; the inside CSV is not
     * listed.
     */
    @Test
    public void filesOutsideTheAllowedPathsHoldTheRunUntilUploaded() throws Exception {
        // The same key store CertificateImportTest imports, uploaded here as the client
        // certificate.
        byte[] keyStore = Files.readAllBytes(new File("src/test/resources/imported.p12").toPath());
        FileUtils.writeStringToFile(new File(ALLOWED_DIR, "inside.csv"), "a\n1", StandardCharsets.UTF_8);
        String https = TestServer.httpsBase + "/swagger.json";
        String project = project("<testStep type='datasource' name='D'><config dataSource='File' fileName='/elsewhere/data.csv'/></testStep>"
                + "<testStep type='datasource' name='I'><config dataSource='File' fileName='" + ALLOWED_DIR + "/inside.csv'/></testStep>"
                + "<testStep type='restrequest' name='A'><config method='POST' endpoint='" + endpoint + "/callback'>"
                + "<attachment name='a.txt' url='/elsewhere/a.txt'/></config></testStep>"
                + "<testStep type='restrequest' name='H'><config endpoint='" + https + "'/></testStep>");
        WebTarget xml = executions().path("xml").queryParam("testCaseName", "C");
        JsonNode pending = json(postXml(xml.queryParam("clientCertFileName", "/elsewhere/client.p12")
                .queryParam("clientCertPassword", "changeit"), project));
        assertEquals("PENDING", pending.path("status").asText());
        assertEquals(3, pending.path("unresolvedFiles").size());
        for (String name : new String[]{"data.csv", "a.txt", "client.p12"}) {
            assertTrue(pending.path("unresolvedFiles").toString().contains("\"" + name + "\""));
        }
        WebTarget files = executions().path(pending.path("executionID").asText()).path("files");
        // Uploading only data.csv leaves two files unresolved, which is answered with 412.
        assertEquals(412, post(files, parts("data.csv", "a\n1")).getStatus());
        // With all three uploaded, the run proceeds synchronously, and the attachment's content
        // reaches the callback body.
        JsonNode report = json(post(files, parts("data.csv", "a\n1", "a.txt", "attached text", "client.p12", keyStore)));
        assertEquals(report.toString(), "FINISHED", report.path("status").asText());
        assertTrue(callbacks.stream().anyMatch(body -> body.contains("attached text")));
        // The execution is no longer pending, so another upload is answered with 422.
        assertEquals(422, post(files, parts("data.csv", "a\n1")).getStatus());

        // A JSON recipe whose REST step names a client certificate outside the allowed paths is
        // held in the same way, with only that file unresolved.
        String recipe = "{\"testSteps\":[{\"type\":\"REST Request\",\"URL\":\"" + https
                + "\",\"clientCertificateFileName\":\"/elsewhere/client.p12\",\"clientCertificatePassword\":\"changeit\"}]}";
        pending = json(executions().request().post(Entity.json(recipe)));
        assertEquals("[{\"fileName\":\"client.p12\"}]", pending.path("unresolvedFiles").toString());
        report = json(post(executions().path(pending.path("executionID").asText()).path("files"), parts("client.p12", keyStore)));
        assertEquals(report.toString(), "FINISHED", report.path("status").asText());

        // A missing file inside the allowed directory is refused at once with 400 instead of being
        // held pending.
        String missingInside = "<testStep type='datasource' name='M'><config dataSource='File' fileName='" + ALLOWED_DIR + "/none.csv'/></testStep>";
        assertEquals(400, postXml(executions().path("xml"), project(missingInside)).getStatus());
    }
}
