/*
 * Checks four resolvers over a loaded project and two over a JSON recipe. Each reports the bare
 * names of the files its source refers to, and resolving a name rewrites that reference to
 * FileAttachments.createFileName of the execution id and the name. The class set-up makes one
 * temporary folder holding inside.p12 the allowed path through a GuiceResourceProvider. The recipe
 * test expects references inside that folder to be left as written and others to be listed and
 * replaced. The helpers gather names across all resolvers and hand every name to every resolver.
 */
package com.welvitro.ready.testserver.resource.files;

import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.impl.wsdl.teststeps.WsdlDataSourceTestStep;
import com.eviware.soapui.impl.wsdl.teststeps.datasource.ExcelDataSource;
import com.eviware.soapui.model.testsuite.TestStep;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.welvitro.ready.recipe.teststeps.DataSourceTestStepStruct;
import com.welvitro.ready.recipe.teststeps.HttpTestRequestStepStruct;
import com.welvitro.ready.recipe.teststeps.TestCaseStruct;
import com.welvitro.ready.testserver.GuiceResourceProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.welvitro.ready.testserver.resource.files.FileAttachments.createFileName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Which named files the pending resolvers count as unresolved, and that uploads replace those names. */
public class FileResolversTest {
    private static String inside;

    @BeforeClass
    public static void allowOneFolder() throws Exception {
        File folder = Files.createTempDirectory("allowed").toFile();
        // The only file in the allowed folder; the recipe test points both its client certificate
        // and a File DataSource at it.
        inside = new File(folder, "inside.p12").getPath();
        assertTrue(new File(inside).createNewFile());
        Properties properties = new Properties();
        properties.setProperty("allowed.file.paths", folder.getPath());
        new GuiceResourceProvider(Guice.createInjector(), properties);
    }

    /**
     * A TreeSet merges a name reported by more than one resolver and sorts the names, so the
     * toString comparisons below do not depend on resolver order.
     */
    static Set<String> unresolved(List<FileResolver> resolvers) {
        Set<String> names = new TreeSet<>();
        resolvers.forEach(resolver -> names.addAll(resolver.getUnresolvedFileNames()));
        return names;
    }

    /**
     * All resolvers share one list, so files gathers every File any of them adds; in the project
     * test that is where the attachment's replacement shows up.
     */
    static List<File> upload(List<FileResolver> resolvers, String executionId, Set<String> names) {
        List<File> files = new ArrayList<>();
        for (String name : names) {
            resolvers.forEach(resolver -> resolver.resolveFile(executionId, name, files));
        }
        return files;
    }

    @Test
    public void projectFilesAreListedByNameAndReplacedByTheirUploads() {
        // Four references, all outside the allowed folder: a project property, a WS-Security
        // crypto with a backslash path, an Excel DataSource and a REST attachment. The expected
        // names keep only the last path segment, so C:\keys\ks.jks is listed as ks.jks.
        String xml = "<soapui-project><property name='projectClientCertificatePath' value='/elsewhere/certs/client.p12'/>"
                + "<wssContainer><crypto source='C:\\keys\\ks.jks' password='x'/></wssContainer><testSuite name='S'><testCase name='C'>"
                + "<testStep type='datasource' name='D'><config dataSource='Excel' fileName='/elsewhere/in.xlsx'/></testStep>"
                + "<testStep type='restrequest' name='A'><config endpoint='http://localhost/x'>"
                + "<attachment name='a.txt' url='/elsewhere/a.txt'/></config></testStep></testCase></testSuite></soapui-project>";
        WsdlProjectPro project = new WsdlProjectPro(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
        // The copy holds the same step objects, so steps.get(0) is the DataSource step the
        // resolver rewrites and shows its new file name.
        List<TestStep> steps = new ArrayList<>(project.getTestSuiteList().get(0).getTestCaseList().get(0).getTestStepList());
        List<FileResolver> resolvers = Arrays.asList(new DataSourceResolver(steps), new AttachmentResolver(steps),
                new KeyStoreResolver(project), new ClientCertificateResolver(project));
        assertEquals("[a.txt, client.p12, in.xlsx, ks.jks]", unresolved(resolvers).toString());

        List<File> files = upload(resolvers, "run1", unresolved(resolvers));
        // Once every listed name has been resolved, none is reported again.
        assertEquals("[]", unresolved(resolvers).toString());
        assertEquals(createFileName("run1", "in.xlsx"), ((ExcelDataSource) ((WsdlDataSourceTestStep) steps.get(0)).getDataSource()).getFileName());
        assertEquals(createFileName("run1", "ks.jks"), project.getWssContainer().getCryptoList().get(0).getSource());
        assertEquals(createFileName("run1", "client.p12"), project.getPropertyValue("projectClientCertificatePath"));
        // The attachment is checked only through the File that upload collected, not through the
        // step.
        assertTrue(files.contains(new File(createFileName("run1", "a.txt"))));
    }

    @Test
    public void recipeFilesInsideTheAllowedPathsAreKeptAndOthersReplaced() throws Exception {
        // Single quotes are turned into double quotes before Jackson parses the text. A DataSource
        // step sits inside another DataSource step's testSteps, so nested.xlsx is found only if
        // the JSON resolver walks nested steps.
        TestCaseStruct recipe = new ObjectMapper().readValue(("{'clientCertFileName':'" + inside + "','testSteps':["
                + "{'type':'REST Request','clientCertificateFileName':'/elsewhere/step.p12'},"
                + "{'type':'DataSource','dataSource':{'file':{'file':'" + inside + "'}},'testSteps':["
                + "{'type':'DataSource','dataSource':{'excel':{'file':'/elsewhere/nested.xlsx'}}}]}]}").replace('\'', '"'), TestCaseStruct.class);
        List<FileResolver> resolvers = Arrays.asList(new ClientCertificateResolver(recipe), new JsonDataSourceResolver(recipe));
        // inside.p12 is referenced twice but is not listed, because it lies in the allowed folder.
        assertEquals("[nested.xlsx, step.p12]", unresolved(resolvers).toString());

        upload(resolvers, "run2", unresolved(resolvers));
        assertEquals("[]", unresolved(resolvers).toString());
        // References inside the allowed folder survive resolving unchanged.
        assertEquals(inside, recipe.clientCertFileName);
        assertEquals(createFileName("run2", "step.p12"), ((HttpTestRequestStepStruct) recipe.testSteps[0]).clientCertificateFileName);
        DataSourceTestStepStruct outer = (DataSourceTestStepStruct) recipe.testSteps[1];
        assertEquals(inside, outer.dataSource.file.file);
        assertEquals(createFileName("run2", "nested.xlsx"), ((DataSourceTestStepStruct) outer.testSteps[0]).dataSource.excel.file);
    }
}
