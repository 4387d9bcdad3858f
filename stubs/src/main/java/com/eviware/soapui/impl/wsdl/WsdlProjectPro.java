// Stand-in for the test engine: a project loaded from XML, from a file, a stream or a composite
// project folder. Elements are matched by local name (namespace prefixes are ignored):
//
// <soapui-project name="P">
//   <property name="k" value="v"/>          (also directly inside testSuite and testCase)
//   <environment name="Dev"/>
//   <interface name="api"><endpoint>http://localhost:8080</endpoint></interface>
//   <wssContainer><crypto source="/path/ks.p12" password="pw" type="KEYSTORE"/></wssContainer>
//   <testSuite name="S" disabled="false">
//     <testCase name="C" disabled="false">
//       <testStep type="restrequest" name="Get" disabled="false">
//         <config method="GET" endpoint="http://localhost:8080/x?a=1" sslKeystore="">
//           <request>optional body</request>
//           <header name="Accept" value="application/json"/>
//           <attachment name="a.txt" url="/path/a.txt" contentId="a" contentType="text/plain" cached="false"/>
//         </config>
//       </testStep>
//     </testCase>
//   </testSuite>
// </soapui-project>
//
// Step types and their config attributes:
//   httprequest, restrequest    method (GET), endpoint, path, mediaType (else guessed from the body),
//                               sslKeystore (a crypto label); <request>, <header>, <attachment>
//   request (SOAP)              the same with method POST, mediaType text/xml, soapAction
//   datasource                  dataSource="File|Excel" fileName
//   datasink                    dataSink="File|Excel|SubReport" fileName outFileName
//   mockresponse                port
//   calltestcase                targetTestCase (a case name)
//   filewait                    fileName
//   createandwaitforremovefile  folderPath
//   anything else               a plain step that keeps its type and is not run
// Without a path, a whole URL as endpoint is split into the endpoint (scheme and host) and the path.
// A cached attachment (cached="true") holds its content as base64 text. Values may use ${name},
// ${#Project#name}, ${#TestSuite#name} and ${#TestCase#name}.
//
// A composite project is a folder holding settings.xml (a project file as above) and a folder per
// test suite; each suite folder holds an optional settings.xml (a <testSuite> element, named after
// the folder when missing) and one file per test case (a <testCase> element), read in name order.
package com.eviware.soapui.impl.wsdl;

import com.eviware.soapui.config.TestStepConfig;
import com.eviware.soapui.impl.wsdl.support.wss.WssContainer;
import com.eviware.soapui.impl.wsdl.support.wss.crypto.CryptoType;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCase;
import com.eviware.soapui.impl.wsdl.teststeps.CreateAndWaitForRemoveFileTestStep;
import com.eviware.soapui.impl.wsdl.teststeps.FileWaitTestStep;
import com.eviware.soapui.impl.wsdl.teststeps.RestTestRequestStep;
import com.eviware.soapui.impl.wsdl.teststeps.TestRequest;
import com.eviware.soapui.impl.wsdl.teststeps.WsdlDataSinkTestStep;
import com.eviware.soapui.impl.wsdl.teststeps.WsdlDataSourceTestStep;
import com.eviware.soapui.impl.wsdl.teststeps.WsdlMockResponseTestStep;
import com.eviware.soapui.impl.wsdl.teststeps.WsdlRunTestCaseTestStep;
import com.eviware.soapui.impl.wsdl.teststeps.WsdlTestRequestStep;
import com.eviware.soapui.impl.wsdl.teststeps.WsdlTestStep;
import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.iface.Attachment;
import com.eviware.soapui.model.iface.Interface;
import com.eviware.soapui.model.project.Project;
import com.eviware.soapui.support.types.StringToStringsMap;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WsdlProjectPro extends AbstractTestPropertyHolderWsdlModelItem implements Project {
    private static final String SETTINGS = "settings.xml";

    private final List<WsdlTestSuite> testSuites = new ArrayList<>();
    private final List<Interface> interfaces = new ArrayList<>();
    private final List<String> environments = new ArrayList<>();
    private final WssContainer wssContainer = new WssContainer();
    private final Map<String, Long> compositeTimestamps = new HashMap<>();
    private String path;
    private boolean composite;
    private volatile String activeEnvironment;

    public WsdlProjectPro() {
        super("Project");
    }

    // Loads a project file, or a composite project when the path is a folder.
    public WsdlProjectPro(String path) {
        this();
        this.path = path;
        File file = new File(path);
        try {
            if (file.isDirectory()) {
                composite = true;
                loadComposite(file);
            } else {
                load(parse(file), file.getName());
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not load the project " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * The second argument is ignored, while the library's constructor attaches the project to the
     * workspace passed there.
     */
    public WsdlProjectPro(InputStream in, Object unused) {
        this();
        try {
            load(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not load the project: " + e.getMessage(), e);
        }
    }

    // Adds the name (if set), properties, environments, interfaces, cryptos and suites of a project XML.
    public void load(InputStream in) throws IOException {
        load(parse(in, "the project"), "the project");
    }

    private void load(Element root, String source) throws IOException {
        expect(root, "soapui-project", source);
        if (!root.getAttribute("name").isEmpty()) {
            setName(root.getAttribute("name"));
        }
        readProperties(root, this);
        for (Element environment : children(root, "environment")) {
            environments.add(environment.getAttribute("name"));
        }
        for (Element element : children(root, "interface")) {
            String[] endpoints = children(element, "endpoint").stream().map(e -> e.getTextContent().trim()).toArray(String[]::new);
            interfaces.add(new WsdlInterface(UUID.randomUUID().toString(), element.getAttribute("name"), endpoints));
        }
        for (Element container : children(root, "wssContainer")) {
            for (Element crypto : children(container, "crypto")) {
                if (!crypto.getAttribute("source").isEmpty()) {
                    // Each crypto is added as KEYSTORE and its type attribute is ignored, whereas
                    // the library keeps each crypto's stored type.
                    wssContainer.addCrypto(crypto.getAttribute("source"), crypto.getAttribute("password"), CryptoType.KEYSTORE);
                }
            }
        }
        for (Element element : children(root, "testSuite")) {
            testSuites.add(readTestSuite(element));
        }
    }

    private void loadComposite(File folder) throws IOException {
        File settings = new File(folder, SETTINGS);
        if (settings.isFile()) {
            load(parse(settings), settings.getPath());
        } else {
            setName(folder.getName());
        }
        for (File suiteFolder : listFiles(folder, File::isDirectory)) {
            File suiteSettings = new File(suiteFolder, SETTINGS);
            WsdlTestSuite testSuite = new WsdlTestSuite(this, suiteFolder.getName(), false);
            if (suiteSettings.isFile()) {
                Element element = parse(suiteSettings);
                expect(element, "testSuite", suiteSettings.getPath());
                testSuite = readTestSuite(element);
                testSuite.setName(element.getAttribute("name").isEmpty() ? suiteFolder.getName() : testSuite.getName());
            }
            for (File caseFile : listFiles(suiteFolder, f -> f.isFile() && f.getName().endsWith(".xml") && !f.getName().equals(SETTINGS))) {
                Element element = parse(caseFile);
                expect(element, "testCase", caseFile.getPath());
                WsdlTestCase testCase = readTestCase(testSuite, element);
                testSuite.getTestCaseList().add(testCase);
                compositeTimestamps.put(testCase.getId(), System.currentTimeMillis());
            }
            testSuites.add(testSuite);
            compositeTimestamps.put(testSuite.getId(), System.currentTimeMillis());
        }
        compositeTimestamps.put("all-loaded", System.currentTimeMillis());
    }

    private static List<File> listFiles(File folder, FileFilter filter) {
        File[] files = folder.listFiles(f -> filter.accept(f) && !f.getName().startsWith(".") && !f.getName().startsWith("__"));
        List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        list.sort(Comparator.comparing(File::getName));
        return list;
    }

    private WsdlTestSuite readTestSuite(Element element) {
        WsdlTestSuite testSuite = new WsdlTestSuite(this, element.getAttribute("name"), isDisabled(element));
        readProperties(element, testSuite);
        for (Element child : children(element, "testCase")) {
            testSuite.getTestCaseList().add(readTestCase(testSuite, child));
        }
        return testSuite;
    }

    private WsdlTestCase readTestCase(WsdlTestSuite testSuite, Element element) {
        WsdlTestCase testCase = new WsdlTestCase(testSuite, element.getAttribute("name"), isDisabled(element));
        readProperties(element, testCase);
        for (Element child : children(element, "testStep")) {
            testCase.getTestStepList().add(readTestStep(testCase, child));
        }
        return testCase;
    }

    private WsdlTestStep readTestStep(WsdlTestCase testCase, Element element) {
        List<Element> configs = children(element, "config");
        Element config = configs.isEmpty() ? null : configs.get(0);
        Map<String, String> attributes = new HashMap<>();
        NamedNodeMap nodes = config == null ? null : config.getAttributes();
        for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
            attributes.put(localName(nodes.item(i)), nodes.item(i).getNodeValue());
        }
        String type = element.getAttribute("type");
        TestStepConfig c = new TestStepConfig(type, element.getAttribute("name"), isDisabled(element), attributes);
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "httprequest", "restrequest" -> new RestTestRequestStep(testCase, c, readRequest(c, config, "GET", ""));
            case "request" -> new WsdlTestRequestStep(testCase, c, readRequest(c, config, "POST", "text/xml"));
            case "datasource" -> new WsdlDataSourceTestStep(testCase, c);
            case "datasink" -> new WsdlDataSinkTestStep(testCase, c);
            case "mockresponse" -> new WsdlMockResponseTestStep(testCase, c);
            case "calltestcase" -> new WsdlRunTestCaseTestStep(testCase, c);
            case "filewait" -> new FileWaitTestStep(testCase, c);
            case "createandwaitforremovefile" -> new CreateAndWaitForRemoveFileTestStep(testCase, c);
            default -> new WsdlTestStep(testCase, c);
        };
    }

    private static TestRequest readRequest(TestStepConfig config, Element element, String method, String mediaType) {
        String body = "";
        StringToStringsMap headers = new StringToStringsMap();
        List<Attachment> attachments = new ArrayList<>();
        if (element != null) {
            for (Element request : children(element, "request")) {
                body = request.getTextContent();
            }
            for (Element header : children(element, "header")) {
                headers.add(header.getAttribute("name"), header.getAttribute("value"));
            }
            for (Element a : children(element, "attachment")) {
                attachments.add(new TestRequest.FileAttachment(a.getAttribute("name"), a.getAttribute("url"), a.getAttribute("contentId"),
                        a.getAttribute("contentType"), Boolean.parseBoolean(a.getAttribute("cached")), a.getTextContent().trim()));
            }
        }
        if (!config.getAttribute("soapAction").isEmpty()) {
            headers.add("SOAPAction", "\"" + config.getAttribute("soapAction") + "\"");
        }
        return new TestRequest(config.getAttribute("method").isEmpty() ? method : config.getAttribute("method"),
                config.getAttribute("endpoint"), config.getAttribute("path"), body,
                config.getAttribute("mediaType").isEmpty() ? mediaType : config.getAttribute("mediaType"),
                headers, attachments.toArray(new Attachment[0]), config.getAttribute("sslKeystore"));
    }

    private static void readProperties(Element element, AbstractTestPropertyHolderWsdlModelItem item) {
        for (Element property : children(element, "property")) {
            String value = property.hasAttribute("value") ? property.getAttribute("value") : property.getTextContent();
            item.setPropertyValue(property.getAttribute("name"), value);
        }
    }

    private static boolean isDisabled(Element element) {
        return Boolean.parseBoolean(element.getAttribute("disabled"));
    }

    private static void expect(Element element, String name, String source) throws IOException {
        if (!name.equals(localName(element))) {
            throw new IOException(source + " holds <" + element.getTagName() + "> where <" + name + "> was expected");
        }
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private static List<Element> children(Element element, String name) {
        List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(node))) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static Element parse(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return parse(in, file.getPath());
        }
    }

    private static Element parse(InputStream in, String source) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(in).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(source + " is not valid XML: " + e.getMessage(), e);
        }
    }

    @Override
    public List<WsdlTestSuite> getTestSuiteList() {
        return testSuites;
    }

    public WsdlTestSuite getTestSuiteByName(String name) {
        return testSuites.stream().filter(s -> s.getName().equals(name)).findFirst().orElse(null);
    }

    public int getTestSuiteCount() {
        return testSuites.size();
    }

    public List<Interface> getInterfaceList() {
        return interfaces;
    }

    public Interface getInterfaceAt(int index) {
        return interfaces.get(index);
    }

    public String[] getEnvironmentNames() {
        return environments.toArray(new String[0]);
    }

    public void setActiveEnvironment(String name) {
        activeEnvironment = name;
    }

    public WssContainer getWssContainer() {
        return wssContainer;
    }

    public boolean isComposite() {
        return composite;
    }

    // The file or folder the project was loaded from; null for a project read from a stream.
    public String getPath() {
        return path;
    }

    // When the item (or "all-loaded": the whole project) of a composite project was loaded.
    public Long getCompositeTimestamps(String id) {
        return compositeTimestamps.get(id);
    }

    @Override
    public void release() {
        testSuites.forEach(WsdlTestSuite::release);
    }

    private record WsdlInterface(String getId, String getName, String[] getEndpoints) implements Interface {
        @Override
        public List<? extends ModelItem> getOperationList() {
            // Always empty, while the library's interfaces list the operations they define.
            return List.of();
        }
    }
}
