/*
 * Runs the embedded Jetty HTTP/HTTPS server. The constructor reads the ports and the
 * external-access flag. startServer builds the connectors, mounts the Jersey API and Swagger
 * servlets behind Basic authentication, starts Jetty, installs the security policy and manager,
 * then blocks until the server stops. HTTPS uses an imported key store, decrypted to a temporary
 * file, when both certificate files exist; otherwise it uses the bundled key store. stopServer
 * stops the running instance and removes the temporary file; server and tempKeyStoreFile are the
 * state the two paths share.
 */
package com.welvitro.ready.testserver.server;

import com.eviware.soapui.support.preferences.UserPreferences;
import com.welvitro.ready.testserver.CertificateImport;
import com.welvitro.ready.testserver.EncryptionHandler;
import com.welvitro.ready.testserver.ReadyApiTestServerSecurityManager;
import com.welvitro.ready.testserver.Users;

import io.swagger.jersey.config.JerseyJaxrsConfig;

import java.io.File;
import java.io.FileInputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.URI;
import java.security.KeyStore;
import java.security.Policy;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultReadyApiTestServer implements ReadyApiTestServer {

    private static final Logger log = LoggerFactory.getLogger(DefaultReadyApiTestServer.class);

    private static final String keyStorePassword = "<KEYSTORE_PASSWORD>";
    private static final String keyStorePath = "ready-api-testserver.keystore";

    public static final String HTTPS_PORT_PROPERTY = "server.port.https";
    public static final String HTTPS_PORT_LEGACY_PROPERTY = "server.port";
    public static final String HTTP_PORT_PROPERTY = "server.port.http";

    /**
     * Ports come from the properties; a value of 0 or below leaves that connector out.
     */
    private int httpsPort;
    private int httpPort;
    private Server server;
    /**
     * Decrypted copy of the imported key store; it stays null unless configureImportedKeyStore
     * ran, and it is deleted in stopServer and at JVM exit.
     */
    private File tempKeyStoreFile;
    private EncryptionHandler encryptionHandler = new EncryptionHandler();
    private Users users;
    private boolean allowExternalRequests;
    private Properties properties;
    private final ReadyApiTestServerSecurityManager securityManager;

    public DefaultReadyApiTestServer(Users users, Properties properties, ReadyApiTestServerSecurityManager securityManager) {
        this.users = users;
        this.properties = properties;
        this.securityManager = securityManager;
        loadConfiguration(properties);
    }

    private void loadConfiguration(Properties properties) {
        // A missing key defaults to 0, which disables the connector; a non-numeric value throws
        // NumberFormatException out of the constructor.
        httpPort = Integer.parseInt(properties.getProperty(HTTP_PORT_PROPERTY, "0"));
        // Lookup order for HTTPS is server.port.https, then server.port, then 0; e.g. a file with
        // only server.port=8443 gives httpsPort 8443.
        httpsPort = Integer.parseInt(properties.getProperty(HTTPS_PORT_PROPERTY, properties.getProperty(HTTPS_PORT_LEGACY_PROPERTY, "0")));
        // If the key is absent or holds any text other than true (case-insensitive), the
        // connectors stay bound to localhost.
        allowExternalRequests = Boolean.parseBoolean(properties.getProperty(ReadyApiTestServerSecurityPolicy.allowExternalRequestsKey, "false"));
    }

    @Override
    public boolean startServer() {
        server = new Server();
        HttpConfiguration httpConfiguration = createHttpConfiguration();

        if(httpPort > 0) {
            server.addConnector(createHttpConnector(httpConfiguration));
        }

        if(httpsPort > 0) {
            server.addConnector(createHttpsConnector(httpConfiguration));
        }

        // With both ports at 0 there is nothing to listen on, so startup is refused before any
        // handler is built.
        if(server.getConnectors().length == 0) {
            log.error("Couldn't start Ready! API TestServer! " +
                    "No http or https ports defined in configuration file.");
            return false;
        }

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);

        // Init orders 1 and 2 make the API servlet initialise before the Swagger servlet at
        // startup.
        registerApiServlet(handler, 1);
        registerSwaggerServlet(handler, 2);

        configureSecurity(handler);

        server.setHandler(handler);

        try {
            server.start();
            for(URI uri : getListeningUris(server)) {
                log.info("Ready! API TestServer listening at: {}", uri);
            }
            if(!allowExternalRequests) {
                log.info("Allowing connections from localhost only. This setting can be changed in the configuration file.");
            }

            // The policy and the security manager are installed only after Jetty has started.
            Policy.setPolicy(new ReadyApiTestServerSecurityPolicy(properties));
            System.setSecurityManager(securityManager);

            // Blocks the caller until the server's thread pool stops, e.g. via stopServer from
            // another thread; only then is true returned.
            server.join();
            return true;
        }
        catch (BindException e) {
            log.error("Couldn't start Ready! API TestServer! " +
                    "Port {} already in use. It can be changed in the configuration file.", describePorts());
            return false;
        }
        catch(Exception e) {
            log.error("Couldn't start Ready! API TestServer!", e);
            return false;
        }
        finally {
            try {
                server.stop();
            }
            catch(Exception e) {}
            server.destroy();
        }
    }

    /**
     * Builds one URI per network connector and skips any connector whose URI cannot be built; the
     * result feeds the startup log lines.
     */
    private List<URI> getListeningUris(Server server) {
        List<URI> uris = new ArrayList<>();
        for(Connector connector : server.getConnectors()) {
            if(connector instanceof NetworkConnector) {
                ContextHandler contextHandler = server.getChildHandlerByClass(ContextHandler.class);
                URI uri = buildUri((NetworkConnector) connector, contextHandler);
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        return uris;
    }

    private URI buildUri(NetworkConnector connector, ContextHandler contextHandler) {
        try {
            // Jetty names the TLS factory's protocol like SSL-http/1.1, so an SSL- prefix on the
            // connector's first factory means https.
            String scheme = connector.getDefaultConnectionFactory().getProtocol().startsWith("SSL-") ?
                    "https" : "http";
            String host = connector.getHost();
            if(contextHandler != null && contextHandler.getVirtualHosts() != null && contextHandler
                    .getVirtualHosts().length > 0) {
                host = contextHandler.getVirtualHosts()[0];
            }
            if (host == null) {
                host = InetAddress.getLocalHost().getHostAddress();
            }
            String path = contextHandler == null ? null : contextHandler.getContextPath();
            if (path == null) {
                path = "/";
            }

            // The multi-argument URI constructor quotes illegal characters; any failure here is
            // logged and yields null.
            return new URI(scheme, null, host, connector.getLocalPort(), path, null, null);
        }
        catch(Exception e) {
            log.warn("Error getting server URI", e);
            return null;
        }
    }

    /**
     * Text for the port-in-use message: http 8080 and https 8443 give "8080 or 8443", while http 0
     * and https 8443 give "8443".
     */
    private String describePorts() {
        if(httpPort != 0) {
            if(httpsPort != 0) {
                return String.format("%d or %d", httpPort, httpsPort);
            }
            return String.valueOf(httpPort);
        }
        return String.valueOf(httpsPort);
    }

    private HttpConfiguration createHttpConfiguration() {
        HttpConfiguration config = new HttpConfiguration();
        // Gives Jetty the HTTPS port for redirecting requests that need a confidential connection;
        // it is 0 when HTTPS is off.
        config.setSecurePort(httpsPort);
        config.setOutputBufferSize(32768);
        return config;
    }

    private ServerConnector createHttpConnector(HttpConfiguration config) {
        log.warn("********************************************************************************");
        log.warn("* WARNING! You are using unencrypted http which can be intercepted and read by an attacker.");
        log.warn("* Disable http in the property file");
        log.warn("********************************************************************************");
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(config));
        // Binding to localhost accepts connections from the local machine only; without a host,
        // Jetty binds all interfaces.
        if(!allowExternalRequests) {
            connector.setHost("localhost");
        }
        connector.setPort(httpPort);
        return connector;
    }

    private ServerConnector createHttpsConnector(HttpConfiguration config) {
        // Copies the shared configuration so the SecureRequestCustomizer, which adds TLS details
        // to each request, does not reach the plain HTTP connector.
        HttpConfiguration https = new HttpConfiguration(config);
        https.addCustomizer(new SecureRequestCustomizer());

        SslContextFactory sslContextFactory = new SslContextFactory();

        // The imported certificate is used only when both the encrypted key store and its
        // encrypted password file exist. Any failure while reading them, including an undetectable
        // key store type, falls back to the bundled key store.
        if(CertificateImport.CERTIFICATE_FILE.exists() &&
                CertificateImport.CERTIFICATE_PASSWORD_FILE.exists()) {
            try {
                configureImportedKeyStore(sslContextFactory);
            } catch (Exception e) {
                log.error("Couldn't read certificate info - using default!", e);
                configureDefaultKeyStore(sslContextFactory);
            }
        }
        else {
            configureDefaultKeyStore(sslContextFactory);

        }

        // Connection factories chain in order: TLS first, then HTTP/1.1 over the decrypted stream.
        ServerConnector sslConnector = new ServerConnector(server,
                new SslConnectionFactory(sslContextFactory, "http/1.1"),
                new HttpConnectionFactory(https));
        sslConnector.setPort(httpsPort);
        if(!allowExternalRequests) {
            sslConnector.setHost("localhost");
        }
        return sslConnector;
    }

    private void configureDefaultKeyStore(SslContextFactory sslContextFactory) {
        log.warn("********************************************************************************");
        log.warn("* WARNING! You are using the default server certificate, " +
                "which means that traffic, including credentials, " +
                " can be intercepted and read by an attacker.");
        log.warn("* Import your own SSL certificate by running this script with the --importcert option!");
        log.warn("********************************************************************************");
        sslContextFactory.setKeyStorePath(keyStorePath);
        sslContextFactory.setKeyStorePassword(keyStorePassword);
    }

    private void configureImportedKeyStore(SslContextFactory sslContextFactory) throws Exception {
        // Jetty needs a file path, so the decrypted key store is written to a temp file; it is
        // also removed at JVM exit in case stopServer never runs.
        tempKeyStoreFile = File.createTempFile("ready", ".dat");
        tempKeyStoreFile.deleteOnExit();

        // The key data from user preferences decrypts both the key store file and the password
        // file.
        String keyData = new UserPreferences().getKeyData();
        encryptionHandler.copyFromEncryptedFile(CertificateImport.CERTIFICATE_FILE, tempKeyStoreFile, keyData);
        sslContextFactory.setKeyStorePath(tempKeyStoreFile.getAbsolutePath());

        String keyStorePassword = encryptionHandler.
                readStringFromEncryptedFile(CertificateImport.CERTIFICATE_PASSWORD_FILE, keyData);
        sslContextFactory.setKeyStorePassword(keyStorePassword);

        String type = detectKeyStoreType(tempKeyStoreFile, keyStorePassword);
        sslContextFactory.setKeyStoreType(type);
    }

    /**
     * Tries each type in CertificateImport.KEY_STORE_TYPES in order and returns the first that
     * loads the file with the password. A wrong password also makes a type fail, and
     * IllegalStateException is thrown when none load.
     */
    private String detectKeyStoreType(File keyStoreFile, String keyStorePassword) {
        for (String type : CertificateImport.KEY_STORE_TYPES) {
            try (FileInputStream fis = new FileInputStream(keyStoreFile)) {
                KeyStore.getInstance(type).load(fis, keyStorePassword.toCharArray());
                return type;
            } catch (Exception e) {
                // not this type, try the next one
            }
        }
        throw new IllegalStateException("Type of imported key store could not be determined!");
    }

    private void configureSecurity(ServletContextHandler handler) {
        Properties users = this.users.getUsers();
        // An empty user list ends the process via exitWithError, because every /v1/readyapi path
        // requires a login.
        if(users.size() < 1) {
            exitWithoutUsers();
        }
        SecurityHandler sh = new BasicAuthSecurityHandler(users);
        handler.setSecurityHandler(sh);
        server.setHandler(handler);
    }

    private void exitWithoutUsers() {
        exitWithError("No users defined! " +
                "Run the server with the option --adduser to add a user and password");
    }

    private void exitWithError(String message) {
        securityManager.allowExit();
        System.err.println(message);
        System.exit(-1);
    }

    @Override
    public boolean stopServer() {
        // The field is null when the server was never started or was already stopped here, so a
        // repeated call returns false.
        if(server == null) {
            return false;
        }

        try {
            server.stop();
            // Deletes the decrypted key store as soon as the server is down; a failed delete is
            // logged and does not fail the stop.
            if (tempKeyStoreFile != null && tempKeyStoreFile.exists() && !tempKeyStoreFile.delete()){
                log.warn("Couldn't delete key store file {}", tempKeyStoreFile.getAbsolutePath());
            }
        } catch (Exception e) {
            log.error("Couldn't stop Ready! API TestServer: " + e.getMessage());
            return false;
        } finally {
            server.destroy();
            server = null;
        }
        return true;
    }

    private void registerApiServlet(ServletContextHandler handler, int startupOrder) {
        // Jersey's ServletContainer serves every path and builds its resources from
        // ReadyApiTestServerApplication, named in the init parameter.
        ServletHolder apiServlet = handler.addServlet(ServletContainer.class, "/*");
        apiServlet.setInitParameter("javax.ws.rs.Application",
                ReadyApiTestServerApplication.class.getCanonicalName());
        apiServlet.setInitOrder(startupOrder);
        // ApiOriginFilter runs on every path, but only for direct requests, not for forwards,
        // includes or error dispatches.
        handler.addFilter(ApiOriginFilter.class, "*", EnumSet.of(DispatcherType.REQUEST));
    }

    private void registerSwaggerServlet(ServletContextHandler handler, int startupOrder) {
        ServletHolder swagger = handler.addServlet(JerseyJaxrsConfig.class, "/api/*");
        swagger.setInitParameter("api.version", "1.0.0");
        swagger.setInitOrder(startupOrder);
    }
}
