/*
 * Wires the server's dependency graph. configure first points a log configuration system property
 * at the log file if that file exists. It then installs the core, analytics, database, dashboard
 * database and SoapUICoreModule modules and binds the recipe parser, the message exchange reader
 * and writer, and the handlers, mostly as singletons. The version constant is resolved once, when
 * the class loads, from the jar manifest or from a build-info resource.
 */
package com.welvitro.ready.testserver.server;

import com.eviware.soapui.SoapUICoreModule;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.name.Names;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.ready.db.DashboardDbModule;
import com.welvitro.ready.db.DbModule;
import com.welvitro.ready.recipe.JsonRecipeParser;
import com.welvitro.ready.recipe.parser.RecipeParser;
import com.welvitro.ready.testserver.ExpiredExecutionHandler;
import com.welvitro.ready.testserver.TestStepResultHandler;
import com.welvitro.ready.testserver.log.HarMessageExchangeReader;
import com.welvitro.ready.testserver.log.HarMessageExchangeWriter;
import com.welvitro.ready.testserver.log.MessageExchangeReader;
import com.welvitro.ready.testserver.log.MessageExchangeWriter;
import com.welvitro.ready.testserver.repository.ProjectRepositories;
import com.welvitro.ready.testserver.resource.FileTimestampsProvider;
import com.welvitro.ready.testserver.resource.TimestampsProvider;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Ready! API Test Server's Guice Dependency Injection Module.
 */
public class ReadyApiTestServerModule extends AbstractModule {

    public static final String READY_API_SERVER_NAME = "ReadyApiTestServer";

    public static final String BUILDINFO_PROPERTIES = "/readyApiTestServerBuildinfo.properties";

    /**
     * Computed at class initialisation, before any constructor runs.
     */
    public static final String READY_API_SERVER_VERSION = getVersion();

    public static final String LOG_FILE_PROPERTY = "log4j.configuration";

    private String logFileName;

    private Properties properties;

    public ReadyApiTestServerModule(Properties properties) {
        this.properties = properties;
        // Log configuration file name, taken from log4j.configuration or this default and resolved
        // against the working directory.
        this.logFileName = properties.getProperty(LOG_FILE_PROPERTY, "ready-api-testserver-log4j.xml");
    }

    @Override
    protected void configure() {
        // Runs before any module is installed, so the property is already set when those modules
        // are configured.
        setLogProperty();
        install(new ReadyApiCoreModule());
        install(new ReadyApiTestServerAnalyticsModule(properties));
        install(new DbModule());
        install(new DashboardDbModule());
        install(new SoapUICoreModule());
        bind(RecipeParser.class).to(JsonRecipeParser.class).in(Scopes.SINGLETON);
        // Injection points named commandLine always receive true.
        bind(Boolean.class).annotatedWith(Names.named("commandLine")).toInstance(true);
        // Unscoped, so each injection gets a new FileTimestampsProvider.
        bind(TimestampsProvider.class).to(FileTimestampsProvider.class);
        bind(MessageExchangeWriter.class).to(HarMessageExchangeWriter.class).in(Scopes.SINGLETON);
        bind(MessageExchangeReader.class).to(HarMessageExchangeReader.class).in(Scopes.SINGLETON);
        bind(TestStepResultHandler.class).in(Scopes.SINGLETON);
        bind(ExpiredExecutionHandler.class).in(Scopes.SINGLETON);
        bind(ProjectRepositories.class).in(Scopes.SINGLETON);
    }

    private void setLogProperty() {
        File logFile = new File(logFileName);
        if(logFile.exists()) {
            // The property is set only when the file exists; otherwise it keeps whatever value it
            // had.
            System.setProperty("soapui.log4j.config", logFile.getPath());
        }
    }

    private static String getVersion() {
        // The manifest's Implementation-Version wins; it is null when the classes are not loaded
        // from a jar with that attribute.
        String version = ReadyApiTestServerModule.class.getPackage().getImplementationVersion();
        if(version != null) {
            return version;
        }
        // The leading slash makes the path absolute on the classpath. A missing resource gives a
        // null stream, load then throws, and the catch returns UNKNOWN VERSION.
        try (InputStream buildInfo = ReadyApiCoreModule.class.getResourceAsStream(BUILDINFO_PROPERTIES)) {
            Properties props = new Properties();
            props.load(buildInfo);
            String buildVersion = props.getProperty("version");
            if (StringUtils.isEmpty(buildVersion)) {
                return "UNKNOWN VERSION";
            }
            return buildVersion;
        } catch(Exception e) {
            return "UNKNOWN VERSION";
        }
    }
}
