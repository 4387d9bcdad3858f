/*
 * Supplies the Swagger description of the test server API. The annotation carries the title,
 * version, contact and the HTTP and HTTPS schemes, and as a ReaderListener the class adds a
 * basic-auth security definition once Swagger has scanned the resources.
 */
package com.welvitro.ready.testserver.resource;

import io.swagger.annotations.Contact;
import io.swagger.annotations.Info;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.jaxrs.Reader;
import io.swagger.jaxrs.config.ReaderListener;
import io.swagger.models.Swagger;
import io.swagger.models.auth.BasicAuthDefinition;

@SwaggerDefinition(
        info = @Info(
                title = "Ready! API TestServer API",
                version = "1.0.0",
                description = "API for executing test recipes",
                contact = @Contact(name = "Example Vendor",
                        url = "http://vendor.example/product/test-server")
        ),
        schemes = {
                SwaggerDefinition.Scheme.HTTP,
                SwaggerDefinition.Scheme.HTTPS,
        })
public class ExecutionsResourceDefinition implements ReaderListener {
    // Key under which the basic-auth definition appears in the generated Swagger document.
    public static final String BASIC_AUTH_SCHEME = "basicAuth";

    // Nothing to prepare before the scan; the override only satisfies ReaderListener.
    @Override
    public void beforeScan(Reader reader, Swagger swagger) {
    }

    @Override
    public void afterScan(Reader reader, Swagger swagger) {
        // Done after the scan, so the definition lands in the finished model.
        swagger.addSecurityDefinition(BASIC_AUTH_SCHEME, new BasicAuthDefinition());
    }
}
