/*
 * Java security policy that gives each protection domain one of two fixed permission sets, both
 * built once in the constructor from the server properties. Code whose code source marks it as
 * compiled Groovy script code gets a short allow-list: temp-dir access, reads of selected SoapUI
 * system properties, read access to the lib, ext and scripts directories, the socket grants and
 * the configured file paths. Every other domain gets a single permission that allows everything
 * except sockets and files outside its own lists. Script code also gets that default set while the
 * Groovy engine reports compiling, or when groovy.allow.all is true.
 */
package com.welvitro.ready.testserver.server;

import com.eviware.soapui.support.scripting.groovy.SoapUIGroovyScriptEngine;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.testserver.GuiceResourceProvider;
import com.welvitro.ready.testserver.repository.ProjectRepository;
import com.welvitro.ready.testserver.resource.ExecutionsResource;
import com.welvitro.ready.testserver.resource.FileTimestampsProvider;

import java.io.File;
import java.io.FilePermission;
import java.net.SocketPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.PropertyPermission;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadyApiTestServerSecurityPolicy extends Policy {
    /**
     * System property that overrides the lib directory; when it is unset, the lib directory is
     * taken next to the home directory.
     */
    private static final String serverLibPropertyName = "server.lib";
    private static final Logger logger = LoggerFactory.getLogger(ReadyApiTestServerSecurityPolicy.class);
    // full access to everything below the system temp directory
    private static final Permission tempDirPermission = new FilePermission(System.getProperty("java.io.tmpdir") + File.separator + "-", "read,write,delete");

    /**
     * Fixed part of the script permission set; these are its only PropertyPermissions, so script
     * code cannot read any other system property.
     */
    private static final List<Permission> basePermissions = Arrays.asList(
            tempDirPermission,
            new RuntimePermission("setContextClassLoader"),
            // support all commonly used SoapUI system properties
            new PropertyPermission("soapui.bind.address", "read"),
            new PropertyPermission("soapui.https.protocols", "read"),
            new PropertyPermission("soapui.https.ciphers", "read"),
            new PropertyPermission("soapui.https.session.invalidate", "read"),
            new PropertyPermission("soapui.http.global.headers.cache", "read"),
            new PropertyPermission("soapui.http.global.headers.replace", "read"),
            new PropertyPermission("line.separator", "read"),
            new PropertyPermission("file.encoding", "read"),
            new PropertyPermission("soapui.request.encoding", "read"),
            new PropertyPermission("soapui.bodypart.encoding", "read"),
            new PropertyPermission("soapui.savewss", "read"),
            new PropertyPermission("soapui.mtom.strict", "read"),
            new PropertyPermission("soapui.sslcontext.algorithm", "read"),
            new PropertyPermission("soapui.loader.username", "read"),
            new PropertyPermission("soapui.loader.password", "read"),
            new PropertyPermission("soapui.properties", "read"),
            new PropertyPermission("soapui.enablenamedthreads", "read")
    );

    /**
     * File grants for non-script code: read anywhere, write under logs, read/write/delete under
     * the temp, db and dashboard trees, and write on the data directory entry itself (not its
     * contents) and on the timestamps file.
     */
    private static final List<Permission> dataDirPermissions = Arrays.asList(
            tempDirPermission,
            new FilePermission(ReadyApiPaths.relativeToReadyApiDataDir("logs").resolve("-").toString(), "write"),
            new FilePermission("<<ALL FILES>>", "read"),

            new FilePermission(ReadyApiPaths.readyApiDataDir().toString(), "write"),
            new FilePermission(ReadyApiPaths.relativeToReadyApiDataDir("db").resolve("-").toString(), "read,write,delete"),
            new FilePermission(ReadyApiPaths.relativeToReadyApiDataDir("dashboard").resolve("-").toString(), "read,write,delete"),
            new FilePermission(ReadyApiPaths.relativeToReadyApiDataDir(FileTimestampsProvider.TIME_STAMPS_FILE_NAME).toString(), "write")
    );

    /**
     * Comma-separated host specs for outgoing connect grants; a missing value means "*".
     */
    static final String allowedConnectTargetsKey = "allowed.connect.targets";
    /**
     * Only a value that Boolean.parseBoolean reads as true adds an accept grant for any host on
     * top of the loopback ones.
     */
    static final String allowExternalRequestsKey = "allow.external.requests";
    private final PermissionCollection defaultPermissions;
    private final PermissionCollection scriptPermissions;
    private final Properties properties;
    /**
     * Stays true unless the groovy.allow.all system property is set to a value that
     * Boolean.valueOf reads as true; it is read once, in the constructor.
     */
    private boolean groovyRestricted = true;

    public ReadyApiTestServerSecurityPolicy(Properties properties) {
        this.properties = properties;

        // Socket grants are built once and go into both sets, so connect and accept rules are the
        // same for script and non-script code.
        List<Permission> socketPermissions = createSocketPermissions(properties);
        defaultPermissions = new ImmutablePermissionCollection(createAlmostAllPermissions(socketPermissions));
        scriptPermissions = new ImmutablePermissionCollection(combinePermissions(socketPermissions));
        String property = System.getProperty("groovy.allow.all");
        if (property != null) {
            groovyRestricted = !Boolean.valueOf(property);
        }
    }

    /**
     * Puts every file grant into one AlmostAllPermission, so the default set implies any
     * permission except socket and file ones not matched by its lists; the file list holds the
     * data-dir grants, then the configured paths, the execution log's parent and the log itself,
     * then each project repository URL.
     */
    private List<Permission> createAlmostAllPermissions(List<Permission> socketPermissions) {
        List<Permission> filePermissions = new ArrayList<Permission>(dataDirPermissions);
        filePermissions.addAll(allowedFilePathPermissions());
        //allow writing in execution log and execution log + '../'
        addReadWriteDeletePermission(filePermissions, GuiceResourceProvider.getNonEmptyExecutionLogPath() + "/../");
        addReadWriteDeletePermission(filePermissions, GuiceResourceProvider.getNonEmptyExecutionLogPath());
        for (ProjectRepository repository : GuiceResourceProvider.getProjectRepositories().getAllProjectRepositories()) {
            addReadWriteDeletePermission(filePermissions, repository.getRepoURL());
        }
        return Collections.<Permission>singletonList(new AlmostAllPermission(socketPermissions, filePermissions));
    }

    /**
     * An empty or missing property yields no grants; otherwise each comma-separated piece is used
     * exactly as written. This runs once for each of the two sets, giving separate lists.
     */
    private List<Permission> allowedFilePathPermissions() {
        List<Permission> allowedFilePermissions = new ArrayList<Permission>();
        String allowedFilePaths = properties.getProperty(ExecutionsResource.ALLOWED_FILE_PATHS_PROPERTY, "");
        if (!StringUtils.isEmpty(allowedFilePaths)) {
            String[] paths = allowedFilePaths.split(",");
            for (String path : paths) {
                addReadWriteDeletePermission(allowedFilePermissions, path);
            }
        }
        return allowedFilePermissions;
    }

    /**
     * Turns a directory into a recursive grant: "/opt/data" becomes "/opt/data" + separator + "-",
     * while "/opt/data/" only gets "-" appended. The trailing "-" matches every file and directory
     * below the path, but not the path itself.
     */
    private void addReadWriteDeletePermission(List<Permission> permissionList, String path) {
        String grantedPath = path;
        if (!grantedPath.endsWith("/") && !grantedPath.endsWith(File.separator)) {
            grantedPath += File.separator;
        }
        permissionList.add(new FilePermission(grantedPath + "-", "read,write,delete"));
    }

    /**
     * Unlike the default set, this one has no data-dir, execution-log or repository grants and
     * holds plain permissions rather than an AlmostAllPermission, so anything it does not list is
     * denied.
     */
    private List<Permission> combinePermissions(List<Permission> socketPermissions) {
        List<Permission> result = new ArrayList<Permission>(basePermissions);
        result.addAll(readyApiDirectoryPermissions());
        result.addAll(socketPermissions);
        result.addAll(allowedFilePathPermissions());
        return result;
    }

    private List<Permission> createSocketPermissions(Properties properties) {
        List<Permission> socketPermissions = new ArrayList<Permission>();

        // The default "*" with no port range grants connect to any host on any port.
        String property = properties.getProperty(allowedConnectTargetsKey, "*");
        for (String target : property.split(",")) {
            // An entry the SocketPermission constructor rejects is logged and skipped, and the
            // remaining entries still get their grants.
            try {
                socketPermissions.add(new SocketPermission(target, "connect"));
            } catch (Exception e) {
                logger.warn("Illegal host wildcard specification read from {} property: {} - ignored!", allowedConnectTargetsKey, target);
            }
        }

        // Accepting connections from loopback is always granted, whatever the properties say.
        socketPermissions.add(new SocketPermission("localhost", "accept"));
        socketPermissions.add(new SocketPermission("127.0.0.1", "accept"));
        socketPermissions.add(new SocketPermission("0:0:0:0:0:0:0:1", "accept"));

        if (Boolean.parseBoolean(properties.getProperty(allowExternalRequestsKey, "false"))) {
            socketPermissions.add(new SocketPermission("*", "accept"));
        }

        return socketPermissions;
    }

    /**
     * Each directory gets a recursive read-only grant only if it exists when the policy is built.
     * A missing one is logged and left out, so script code cannot read it even if it is created
     * later.
     */
    private List<Permission> readyApiDirectoryPermissions() {
        List<Permission> permissions = new ArrayList<Permission>();

        File readyApiHomeDir = ReadyApiPaths.readyApiHomeDir().toFile();
        String libDirectory = System.getProperty(serverLibPropertyName);
        // With no override and a home directory of /opt/ready/bin, this resolves to
        // /opt/ready/lib.
        File libDir = libDirectory == null ? new File(readyApiHomeDir.getParentFile(), "lib") : new File(libDirectory);
        if (libDir.exists()) {
            permissions.add(new FilePermission(libDir.getAbsolutePath() + File.separator + "-", "read"));
        } else {
            logger.warn("Lib directory not found at {}", libDir);
        }

        File extDir = new File(readyApiHomeDir, "ext");
        if (extDir.exists()) {
            permissions.add(new FilePermission(extDir.getAbsolutePath() + File.separator + "-", "read"));
        } else {
            logger.warn("Extensions directory not found at {}", extDir);
        }

        File scriptsDir = new File(readyApiHomeDir, "scripts");
        if (scriptsDir.exists()) {
            permissions.add(new FilePermission(scriptsDir.getAbsolutePath() + File.separator + "-", "read"));
        } else {
            logger.warn("Scripts directory not found at {}", scriptsDir);
        }

        return permissions;
    }

    @Override
    public PermissionCollection getPermissions(ProtectionDomain domain) {
        // All three conditions must hold for the short script list; as soon as isCompiling()
        // returns true, or groovyRestricted is false, script domains get the same set as
        // everything else.
        if (groovyRestricted && isGroovyShellDomain(domain) && !SoapUIGroovyScriptEngine.isCompiling()) {
            return scriptPermissions;
        } else {
            return defaultPermissions;
        }
    }

    // code compiled from Groovy scripts is loaded from a "file:/groovy/shell" code source
    private boolean isGroovyShellDomain(ProtectionDomain domain) {
        // A domain with no code source is never treated as script code; the match is a substring
        // test on the code source's string form.
        return domain.getCodeSource() != null && domain.getCodeSource().toString().contains("file:/groovy/shell");
    }

    /**
     * Fixed permission set returned to callers. add throws, so the shared sets cannot be extended,
     * and implies returns at the first stored permission that implies the request.
     */
    private static class ImmutablePermissionCollection extends PermissionCollection {
        private final Permission[] permissions;

        public ImmutablePermissionCollection(List<Permission> permissions) {
            // The list is copied into an array, so later changes to the source list do not reach
            // this collection.
            this.permissions = permissions.toArray(new Permission[permissions.size()]);
        }

        @Override
        public void add(Permission permission) {
            throw new UnsupportedOperationException("add() not supported");
        }

        @Override
        public boolean implies(Permission permission) {
            for (Permission p : permissions) {
                if (p.implies(permission)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Enumeration<Permission> elements() {
            return Collections.enumeration(Arrays.asList(permissions));
        }
    }

    /**
     * Permission that stands for every permission type, except that SocketPermission and
     * FilePermission requests pass only when one of its own lists implies them.
     */
    private static class AlmostAllPermission extends Permission {

        private List<Permission> socketPermissions;
        private List<Permission> filePermissions;

        public AlmostAllPermission(List<Permission> socketPermissions, List<Permission> filePermissions) {
            super("<almost all permissions>");
            this.socketPermissions = Collections.unmodifiableList(socketPermissions);
            this.filePermissions = Collections.unmodifiableList(filePermissions);
        }

        @Override
        public boolean implies(Permission permission) {
            // For example, a RuntimePermission or PropertyPermission returns true here, while
            // FilePermission("/etc/passwd", "write") needs a matching file grant; reading any file
            // passes through the <<ALL FILES>> read grant.
            if (permission instanceof SocketPermission) {
                return isPermitted(permission, socketPermissions);
            } else if (permission instanceof FilePermission) {
                return isPermitted(permission, filePermissions);
            } else {
                return true;
            }
        }

        private boolean isPermitted(Permission permission, List<Permission> allowedPermissions) {
            for (Permission p : allowedPermissions) {
                if (p.implies(permission)) {
                    return true;
                }
            }
            // Only socket and file denials are logged, at info level; other permission types never
            // reach this method.
            logger.info("Permission denied: " + permission);
            return false;
        }

        @Override
        public String getActions() {
            return "<almost all actions>";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            // Equality and hash code use only the socket grants, so two instances with different
            // file grants compare equal.
            AlmostAllPermission that = (AlmostAllPermission) o;

            return socketPermissions != null ? socketPermissions.equals(that.socketPermissions) : that.socketPermissions == null;
        }

        @Override
        public int hashCode() {
            return socketPermissions != null ? socketPermissions.hashCode() : 0;
        }
    }
}
