// Stand-in for the test engine: the HTTP request of a request step, and its sending. With
// attachments it is sent as multipart/form-data (the body as part "body"). Server certificates are
// not checked; on https the client key store is the crypto the step names by label, else the
// project's client certificate (properties projectClientCertificatePath and -Password).
package com.eviware.soapui.impl.wsdl.teststeps;

import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.impl.wsdl.support.wss.WssCrypto;
import com.eviware.soapui.impl.wsdl.support.wss.crypto.KeyMaterialWssCrypto;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestRunContext;
import com.eviware.soapui.model.iface.Attachment;
import com.eviware.soapui.model.testsuite.TestStepResult.TestStepStatus;
import com.eviware.soapui.support.StringUtils;
import com.eviware.soapui.support.types.StringToStringsMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class TestRequest {
    private static final Pattern URL_BASE = Pattern.compile("([a-zA-Z][\\w+.-]*://[^/?#]*)(.*)");

    private final String method;
    private final String path;
    private final String body;
    private final String mediaType;
    private final StringToStringsMap headers;
    private final Attachment[] attachments;
    private volatile String endpoint;
    private volatile String sslKeystore;

    // Without a path, a whole URL given as endpoint is split into endpoint (scheme and host) and path.
    public TestRequest(String method, String endpoint, String path, String body, String mediaType,
                       StringToStringsMap headers, Attachment[] attachments, String sslKeystore) {
        Matcher matcher = URL_BASE.matcher(endpoint);
        boolean split = path.isEmpty() && matcher.matches();
        this.method = method.toUpperCase(Locale.ROOT);
        this.endpoint = split ? matcher.group(1) : endpoint;
        this.path = split ? matcher.group(2) : path;
        this.body = body;
        this.mediaType = mediaType;
        this.headers = headers;
        this.attachments = attachments;
        this.sslKeystore = sslKeystore;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public Attachment[] getAttachments() {
        return attachments;
    }

    public String getSslKeystore() {
        return sslKeystore;
    }

    public void setSslKeystore(String sslKeystore) {
        this.sslKeystore = sslKeystore;
    }

    // Sends the request; the step passes when a response below 400 arrives.
    WsdlTestStepResult send(MessageExchangeStepResult result, WsdlTestStep step, WsdlTestRunContext context) {
        String url = step.expand(endpoint + path, context);
        result.endpoint = url;
        result.properties.put("Method", method);
        result.properties.put("URL", url);
        result.attachments = attachments;
        result.requestContent = step.expand(body, context);
        String start = result.requestContent.trim();
        result.requestContentType = !mediaType.isEmpty() ? mediaType : start.startsWith("{") || start.startsWith("[")
                ? "application/json" : start.startsWith("<") ? "application/xml" : "text/plain";
        HttpClientContext httpContext = HttpClientContext.create();
        RequestBuilder builder = RequestBuilder.create(method);
        String message;
        try {
            builder.setUri(url);
            headers.forEach((name, values) -> values.forEach(value -> builder.addHeader(name, step.expand(value, context))));
            if (attachments.length > 0) {
                String boundary = "----=_Part_" + UUID.randomUUID();
                byte[] content = multipart(boundary, result, context);
                result.requestContentType = "multipart/form-data; boundary=\"" + boundary + "\"";
                builder.setEntity(new ByteArrayEntity(content, ContentType.parse(result.requestContentType)));
            } else if (!result.requestContent.isEmpty()) {
                ContentType type = ContentType.parse(result.requestContentType);
                type = type.getCharset() == null ? type.withCharset(StandardCharsets.UTF_8) : type;
                builder.setEntity(new ByteArrayEntity(result.requestContent.getBytes(type.getCharset()), type));
            }
            try (CloseableHttpClient client = createClient(url, step);
                 CloseableHttpResponse response = client.execute(builder.build(), httpContext)) {
                HttpEntity entity = response.getEntity();
                byte[] content = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
                ContentType type = entity == null || entity.getContentType() == null ? null : ContentType.get(entity);
                result.responseContent = new String(content, type == null || type.getCharset() == null ? StandardCharsets.UTF_8 : type.getCharset());
                result.responseContentLength = content.length;
                result.responseContentType = type == null ? null : entity.getContentType().getValue();
                message = response.getStatusLine().toString();
                result.responseHeaders.add("#status#", message);
                for (Header header : response.getAllHeaders()) {
                    result.responseHeaders.add(header.getName(), header.getValue());
                }
                result.properties.put("HTTP Version", response.getProtocolVersion().toString());
                result.hasResponse = true;
                message = response.getStatusLine().getStatusCode() < 400 ? null : message;
            }
        } catch (Exception e) {
            message = e.toString();
        }
        HttpRequest sent = httpContext.getRequest() != null ? httpContext.getRequest() : builder.build();
        for (Header header : sent.getAllHeaders()) {
            result.requestHeaders.add(header.getName(), header.getValue());
        }
        result.properties.putIfAbsent("HTTP Version", sent.getProtocolVersion().toString());
        return message == null ? result.finish(TestStepStatus.OK) : result.finish(TestStepStatus.FAILED, message);
    }

    private CloseableHttpClient createClient(String url, WsdlTestStep step) throws Exception {
        SSLContextBuilder ssl = SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE);
        WsdlProjectPro project = step.getTestCase().getTestSuite().getProject();
        String keyStore = project.getPropertyValue("projectClientCertificatePath");
        String password = project.getPropertyValue("projectClientCertificatePassword");
        WssCrypto crypto = StringUtils.hasContent(sslKeystore) ? project.getWssContainer().findCrypto(sslKeystore) : null;
        if (crypto instanceof KeyMaterialWssCrypto) {
            keyStore = crypto.getSource();
            password = ((KeyMaterialWssCrypto) crypto).getPassword();
        }
        if (StringUtils.hasContent(keyStore) && url.regionMatches(true, 0, "https:", 0, 6)) {
            char[] secret = password == null ? new char[0] : password.toCharArray();
            ssl.loadKeyMaterial(KeyStore.getInstance(new File(keyStore), secret), secret);
        }
        RequestConfig config = RequestConfig.custom().setConnectTimeout(30_000).setSocketTimeout(60_000).build();
        return HttpClients.custom().setSSLContext(ssl.build()).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                .setDefaultRequestConfig(config).disableAutomaticRetries().build();
    }

    // A cached attachment holds its content as base64; otherwise its file is read from its url or,
    // when that is missing, from where an upload for this execution lies (<tmpdir>/<ExecutionID>/<name>).
    private byte[] multipart(String boundary, MessageExchangeStepResult result, WsdlTestRunContext context) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!result.requestContent.isEmpty()) {
            writePart(out, boundary, "body", "", result.requestContentType, result.requestContent.getBytes(StandardCharsets.UTF_8));
        }
        for (Attachment attachment : attachments) {
            File file = new File(attachment.getUrl());
            if (!file.isFile()) {
                file = new File(System.getProperty("java.io.tmpdir") + File.separator + context.getProperty("ExecutionID"), new File(attachment.getName()).getName());
            }
            byte[] content = attachment.isCached() ? Base64.getMimeDecoder().decode(((FileAttachment) attachment).content()) : Files.readAllBytes(file.toPath());
            String name = StringUtils.hasContent(attachment.getContentID()) ? attachment.getContentID() : attachment.getName();
            writePart(out, boundary, name, "; filename=\"" + attachment.getName() + "\"", attachment.getContentType(), content);
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static void writePart(ByteArrayOutputStream out, String boundary, String name, String fileName, String type, byte[] content)
            throws IOException {
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"" + fileName + "\r\nContent-Type: "
                + (StringUtils.hasContent(type) ? type : "application/octet-stream") + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    // content: the base64 content of a cached attachment.
    public record FileAttachment(String getName, String getUrl, String getContentID, String getContentType, boolean isCached, String content)
            implements Attachment {
    }
}
