// Stand-in, Swagger importer: reads a Swagger 2 definition with swagger-parser and
// adds to a project an interface and a test suite with one test case per operation, by writing
// the test engine's project XML and loading it into the project. Path template parameters have no
// value, so they are sent empty (/pets/{id} as /pets/).
package com.welvitro.swagger;

import com.eviware.soapui.impl.wsdl.WsdlProjectPro;

import io.swagger.models.HttpMethod;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Scheme;
import io.swagger.models.Swagger;
import io.swagger.parser.SwaggerParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Swagger2Importer {
    private final WsdlProjectPro project;
    private final boolean generateTests;
    private Swagger swagger;

    /** The content type is not needed: the parser tells JSON from YAML itself. */
    public Swagger2Importer(WsdlProjectPro project, String contentType, boolean generateTests) {
        this.project = project;
        this.generateTests = generateTests;
    }

    /** Reads the definition at a file or http URL; when it cannot be read, nothing is added. */
    public void importSwagger(String url) throws Exception {
        try {
            swagger = new SwaggerParser().read(url);
        } catch (RuntimeException e) {
            swagger = null; // the parser has logged why
        }
        if (swagger == null) {
            return;
        }
        String title = swagger.getInfo() == null ? null : StringUtils.trimToNull(swagger.getInfo().getTitle());
        title = title == null ? "API" : title;
        String base = "://" + StringUtils.defaultString(swagger.getHost())
                + StringUtils.removeEnd(StringUtils.defaultString(swagger.getBasePath()), "/");
        List<String> endpoints = new ArrayList<>();
        for (Scheme scheme : swagger.getSchemes() == null ? new ArrayList<Scheme>() : swagger.getSchemes()) {
            endpoints.add(scheme.toValue() + base);
        }
        if (endpoints.isEmpty()) {
            endpoints.add((url.startsWith("https:") ? "https" : "http") + base);
        }
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = add(document, "soapui-project");
        Element api = add(root, "interface", "name", title);
        for (String endpoint : endpoints) {
            add(api, "endpoint").setTextContent(endpoint);
        }
        if (generateTests && swagger.getPaths() != null && !swagger.getPaths().isEmpty()) {
            Element suite = add(root, "testSuite", "name", title + " TestSuite");
            for (Map.Entry<String, Path> path : swagger.getPaths().entrySet()) {
                for (Map.Entry<HttpMethod, Operation> operation : path.getValue().getOperationMap().entrySet()) {
                    String method = operation.getKey().name();
                    String name = StringUtils.defaultIfBlank(operation.getValue().getOperationId(),
                            method + " " + path.getKey());
                    add(add(add(suite, "testCase", "name", name), "testStep", "type", "restrequest", "name", name),
                            "config", "method", method, "endpoint", endpoints.get(0) + path.getKey().replaceAll("\\{[^}]*}", ""));
                }
            }
        }
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
        project.load(new ByteArrayInputStream(xml.toByteArray()));
    }

    /** The parsed definition, or null when it could not be read. */
    public Swagger getSwagger() {
        return swagger;
    }

    private static Element add(Node parent, String tag, String... attributes) {
        Element element = (parent instanceof Document ? (Document) parent : parent.getOwnerDocument()).createElement(tag);
        for (int i = 0; i < attributes.length; i += 2) {
            element.setAttribute(attributes[i], attributes[i + 1]);
        }
        parent.appendChild(element);
        return element;
    }
}
