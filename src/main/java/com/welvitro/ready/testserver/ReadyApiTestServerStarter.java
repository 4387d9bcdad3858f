/*
 * Dispatches on the command-line arguments: exactly three arguments starting with --adduser or
 * --importcert run one maintenance action and return. Any other non-empty argument list prints the
 * usage line and exits with status 1. No arguments starts the server: it loads the properties,
 * builds the Guice injector, registers two event handlers on the core event bus, creates the
 * server and ties stopServer to JVM shutdown. The security manager handed to the server refuses
 * System.exit until allowExit is called, so the failed-start branch calls allowExit first.
 */
package com.welvitro.ready.testserver;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.ready.testserver.server.DefaultReadyApiTestServer;
import com.welvitro.ready.testserver.server.ReadyApiTestServerModule;
import com.welvitro.ready.testserver.server.ReadyApiTestServerProperties;
import com.welvitro.ready.testserver.util.PropertyUpgrader;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Starts the server, or with --adduser or --importcert adds a user or imports a certificate.
 */
public class ReadyApiTestServerStarter {

    public static final String PROPERTIES_FILE_NAME = "ready-api-testserver.properties";

    public static void main(String[] args) throws Exception {
        // Each option needs exactly the option and two values, so --adduser with only a name falls
        // through to the usage branch.
        if (args.length == 3 && args[0].equals("--adduser")) {
            new Users().addUser(args[1], args[2]);
            System.out.println("User " + args[1] + " added");
        } else if (args.length == 3 && args[0].equals("--importcert")) {
            // No ReadyApiTestServerSecurityManager has been created on this path, so this exit is
            // not refused by its checkExit.
            if (!CertificateImport.importCertificate(args[1], args[2])) {
                System.exit(1);
            }
            System.out.println("Certificate imported");
        } else if (args.length > 0) {
            System.err.println("Usage: [--adduser NAME PASSWORD | --importcert KEYSTORE PASSWORD]");
            System.exit(1);
        } else {
            // A relative File, so the properties file is read from, or created in, the process's
            // working directory.
            Properties properties = loadProperties(new File(PROPERTIES_FILE_NAME));
            ReadyApiTestServerSecurityManager securityManager = new ReadyApiTestServerSecurityManager();
            DefaultReadyApiTestServer server = createServer(properties, new ReadyApiTestServerModule(properties), securityManager);
            // The hook runs stopServer on any orderly JVM shutdown, including the System.exit
            // after a failed start.
            Runtime.getRuntime().addShutdownHook(new Thread(server::stopServer));
            if (!server.startServer()) {
                // checkExit of this manager throws SecurityException until this flag is set, and
                // the process would then not end with status 1.
                securityManager.allowExit();
                System.exit(1);
            }
        }
    }

    /**
     * The file is created from the bundled defaults when missing, else given the default keys it lacks.
     */
    public static Properties loadProperties(File propertyFile) throws IOException {
        if (propertyFile.exists()) {
            PropertyUpgrader.upgradePropertyFile(propertyFile);
        } else {
            FileUtils.copyURLToFile(ReadyApiTestServerStarter.class.getResource("/" + PROPERTIES_FILE_NAME), propertyFile);
        }
        return new ReadyApiTestServerProperties(propertyFile);
    }

    public static DefaultReadyApiTestServer createServer(Properties properties, Module module,
                                                         ReadyApiTestServerSecurityManager securityManager) throws IOException {
        Injector injector = Guice.createInjector(module);
        // The instance is not kept; it is built only for what its constructor does with the
        // injector and properties.
        new GuiceResourceProvider(injector, properties);
        // Handlers are taken from the injector so their @Inject constructors get their
        // dependencies; for example, TestStepResultHandler receives a MessageExchangeWriter. They
        // are registered before the server is returned, so even the first finished execution
        // reaches them.
        ReadyApiCoreModule.getEventBus().register(injector.getInstance(TestStepResultHandler.class));
        ReadyApiCoreModule.getEventBus().register(injector.getInstance(ExpiredExecutionHandler.class));
        return new DefaultReadyApiTestServer(new Users(), properties, securityManager);
    }
}
