// Stand-in, recipe library: turns a recipe into a project of one test suite with one
// test case, by writing the test engine's project XML and loading it.
package com.welvitro.ready.recipe;

import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.welvitro.ready.recipe.parser.RecipeParser;
import com.welvitro.ready.recipe.teststeps.DataSourceStruct;
import com.welvitro.ready.recipe.teststeps.DataSourceTestStepStruct;
import com.welvitro.ready.recipe.teststeps.HttpTestRequestStepStruct;
import com.welvitro.ready.recipe.teststeps.TestCaseStruct;
import com.welvitro.ready.recipe.teststeps.TestStepStruct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class JsonRecipeParser implements RecipeParser, ObjectRecipeParser {

    @Override
    public WsdlProjectPro parse(TestCaseStruct testCase) throws ParseException {
        if (testCase == null || testCase.testSteps == null || testCase.testSteps.length == 0) {
            throw new ParseException("The recipe has no test steps");
        }
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element project = add(document, "soapui-project", "name", "Recipe");
            addSteps(add(add(project, "testSuite", "name", "Recipe TestSuite"), "testCase", "name", "Recipe TestCase"),
                    testCase.testSteps);
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
            return new WsdlProjectPro(new ByteArrayInputStream(xml.toByteArray()), null);
        } catch (ParseException e) {
            throw e;
        } catch (Exception e) {
            throw new ParseException("Could not make a project of the recipe: " + e.getMessage(), e);
        }
    }

    /** A data source step's nested steps follow it in the same test case. */
    private static void addSteps(Element testCase, TestStepStruct[] steps) throws ParseException {
        for (TestStepStruct step : steps) {
            int number = testCase.getChildNodes().getLength() + 1;
            if (step instanceof HttpTestRequestStepStruct) {
                HttpTestRequestStepStruct request = (HttpTestRequestStepStruct) step;
                if (StringUtils.isBlank(request.url)) {
                    throw new ParseException("Request step " + number + " has no URL");
                }
                String method = StringUtils.defaultIfBlank(request.method, "GET").trim().toUpperCase(Locale.ROOT);
                Element config = add(add(testCase, "testStep", "type", "restrequest", "name", method + " request " + number),
                        "config", "method", method, "endpoint", request.url.trim(),
                        "sslKeystore", StringUtils.trimToNull(request.clientCertificateFileName));
                if (request.requestBody != null) {
                    add(config, "request").setTextContent(request.requestBody);
                }
            } else if (step instanceof DataSourceTestStepStruct) {
                DataSourceStruct source = ((DataSourceTestStepStruct) step).dataSource;
                boolean isFile = source != null && source.file != null && StringUtils.isNotBlank(source.file.file);
                if (!isFile && (source == null || source.excel == null || StringUtils.isBlank(source.excel.file))) {
                    throw new ParseException("Data source step " + number + " names no file");
                }
                add(add(testCase, "testStep", "type", "datasource", "name", "Data source " + number), "config",
                        "dataSource", isFile ? "File" : "Excel", "fileName", isFile ? source.file.file : source.excel.file);
                if (((DataSourceTestStepStruct) step).testSteps != null) {
                    addSteps(testCase, ((DataSourceTestStepStruct) step).testSteps);
                }
            } else {
                throw new ParseException("Step " + number + " is of no known type");
            }
        }
    }

    /** Adds an element with the given attribute names and values; null values are left out. */
    private static Element add(Node parent, String tag, String... attributes) {
        Element element = (parent instanceof Document ? (Document) parent : parent.getOwnerDocument()).createElement(tag);
        for (int i = 0; i < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
                element.setAttribute(attributes[i], attributes[i + 1]);
            }
        }
        parent.appendChild(element);
        return element;
    }
}
