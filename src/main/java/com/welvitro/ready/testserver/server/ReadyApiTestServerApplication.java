/*
 * Jersey application for the API servlet that enables multipart request bodies and registers the
 * executions resource definition. It then scans the executions resource package and the Swagger
 * listing package for annotated resources and providers.
 */
package com.welvitro.ready.testserver.server;

import com.welvitro.ready.testserver.resource.ExecutionsResource;
import com.welvitro.ready.testserver.resource.ExecutionsResourceDefinition;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;

public class ReadyApiTestServerApplication extends ResourceConfig {

    public ReadyApiTestServerApplication() {
        register(MultiPartFeature.class);
        register(ExecutionsResourceDefinition.class);

        packages(ExecutionsResource.class.getPackage().getName(),
                ServerProperties.PROVIDER_PACKAGES,
                "io.swagger.jaxrs.listing");
    }
}
