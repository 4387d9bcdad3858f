/*
 * Gives static access to injector-built services and to the server properties. The constructor
 * parses the allowed file paths into read permissions and initializes project repositories. It
 * then stores itself in the static instance, registers on the event bus and starts a periodic
 * license check. Every static getter goes through instance, so the constructor must run first or
 * they throw NullPointerException. A LicenseLostMessage sets a static flag that isLicenseExpired
 * reports. Property lookups fall back to defaults when a value is missing or unparsable.
 * isValidFilePath checks a path against the allowed permissions.
 */
package com.welvitro.ready.testserver;

import com.google.inject.Injector;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.ready.license.LicenseInfo;
import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.ready.license.events.LicenseLostMessage;
import com.welvitro.ready.license.protection.LicensedModule;
import com.welvitro.ready.testserver.log.MessageExchangeReader;
import com.welvitro.ready.testserver.repository.ProjectRepositories;
import com.welvitro.ready.testserver.resource.ExecutionsResource;
import com.welvitro.ready.testserver.resource.TimestampsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.lang3.StringUtils;

public class GuiceResourceProvider {
    public static final String MAX_CONCURRENT_REQUESTS_KEY = "max.concurrent.requests";
    private static final String EXECUTION_LOG_DIR_KEY = "test.execution.log.dir";
    /**
     * Used only when the log directory property is missing or empty; it resolves under the user's
     * home directory.
     */
    private static final String DEFAULT_EXECUTION_LOG_PATH = System.getProperty("user.home") + File.separator + ".readyapi"
            + File.separator + "testserverexecutionlogs/";
    private static final int LICENSE_CHECK_DELAY_MS = 5000;
    private static final int DEFAULT_MAX_CONCURRENT_REQUESTS = 25;

    private final Injector injector;
    private final Properties properties;
    /**
     * Each allowed path adds two read permissions: the path itself, and the path followed by the
     * separator and '-'. FilePermission treats that second form as everything below the path,
     * recursively.
     */
    private final List<FilePermission> allowedFilePermissions;

    private static GuiceResourceProvider instance;
    /**
     * Static and only ever set to true, so one license-loss event keeps it true for the life of
     * the JVM.
     */
    private static boolean licenseExpired = false;

    public GuiceResourceProvider(Injector injector, Properties properties) {
        this.injector = injector;
        this.properties = properties;
        String allowedFilePaths = properties.getProperty(ExecutionsResource.ALLOWED_FILE_PATHS_PROPERTY, "");
        // The empty check means a missing or blank property yields no permissions instead of one
        // for "". For example, "/data, /opt/x" is trimmed to "/data" and "/opt/x", which gives
        // four permissions.
        String[] splitPaths = StringUtils.isEmpty(allowedFilePaths) ? new String[0] : allowedFilePaths.split(",");
        allowedFilePermissions = new ArrayList<>(splitPaths.length * 2);
        for (String filePath : splitPaths) {
            String trimmedPath = filePath.trim();
            allowedFilePermissions.add(new FilePermission(trimmedPath, "read"));
            allowedFilePermissions.add(new FilePermission(trimmedPath + File.separator + '-', "read"));
        }
        ProjectRepositories projectRepositories = injector.getInstance(ProjectRepositories.class);
        projectRepositories.initializeProjectRepositories(properties);
        // instance must be set before the timer starts, because the timer task reaches the
        // injector through instance.
        instance = this;
        ReadyApiCoreModule.getEventBus().register(this);
        scheduleLicenseCheck();
    }

    private void scheduleLicenseCheck() {
        // The first run comes after 5000 ms and later runs every 10000 ms. A null factory or
        // service skips that run, and the timer thread is not a daemon.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                LicenseManagerServiceFactory factory = getLicenseManagerServiceFactory();
                if (factory != null) {
                    LicenseManagerService licenseManagerService = factory.getLicenseManagerServiceForModule(LicensedModule.ReadyAPIServer);
                    if (licenseManagerService != null) {
                        licenseManagerService.runtimeExpiration();
                    }
                }
            }
        }, LICENSE_CHECK_DELAY_MS, LICENSE_CHECK_DELAY_MS * 2);
    }

    @Handler
    public void handleLicenseEvent(LicenseLostMessage licenseLostMessage) {
        licenseExpired = true;
    }

    public static boolean isLicenseExpired() {
        return licenseExpired;
    }

    /**
     * Unlike the timer task, this path does not check the factory for null.
     */
    private static LicenseManagerService getLicenseManagerService(LicensedModule licensedModule) {
        return getLicenseManagerServiceFactory().getLicenseManagerServiceForModule(licensedModule);
    }

    static LicenseManagerServiceFactory getLicenseManagerServiceFactory() {
        return instance.injector.getInstance(LicenseManagerServiceFactory.class);
    }

    public static MessageExchangeReader getMessageExchangeReader() {
        return instance.injector.getInstance(MessageExchangeReader.class);
    }

    /**
     * Without license info, both limits are 0. Otherwise the concurrency limit comes from the
     * properties (default 25) and the daily quota comes from the license.
     */
    public static UsageLimits getUserLimits() {
        LicenseManagerService licenseManagerService = getLicenseManagerService(LicensedModule.ReadyAPIServer);
        LicenseInfo licenseInfo = licenseManagerService.getLicenseInfo();
        if (licenseInfo != null) {
            int maxConcurrentRequests = getCustomProperty(MAX_CONCURRENT_REQUESTS_KEY, DEFAULT_MAX_CONCURRENT_REQUESTS);
            return new UsageLimits(maxConcurrentRequests, licenseInfo.getDailyTestCaseExecutionsQuota());
        } else {
            return new UsageLimits(0, 0);
        }
    }

    /**
     * A missing key fails on toString of null and a non-numeric value fails parsing, and both give
     * defaultValue. For example, "40" returns 40, while "abc" returns the default.
     */
    public static int getCustomProperty(String key, int defaultValue) {
        int customInt;
        try {
            customInt = Integer.parseInt(instance.properties.get(key).toString());
        } catch (Exception e) {
            customInt = defaultValue;
        }
        return customInt;
    }

    /**
     * A missing key returns defaultValue, which may be null; getNonEmptyExecutionLogPath relies on
     * that.
     */
    public static String getProperty(String key, String defaultValue) {
        String value;
        try {
            value = instance.properties.get(key).toString();
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }

    public static TimestampsProvider getTimestampsProvider() {
        return instance.injector.getInstance(TimestampsProvider.class);
    }

    /**
     * Returns false for an empty path or one that no allowed permission covers. The first covering
     * permission decides: true if the file exists, MissingFileException if it does not. For
     * example, with "/data" allowed, an existing "/data/a.xml" is covered by "/data/-" and returns
     * true.
     */
    public static boolean isValidFilePath(String filePath) throws MissingFileException {
        if (StringUtils.isEmpty(filePath)) {
            return false;
        } else {
            FilePermission filePermission = new FilePermission(filePath, "read");
            for (FilePermission allowedFilePermission : instance.allowedFilePermissions) {
                if (allowedFilePermission.implies(filePermission)) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        return true;
                    } else {
                        throw new MissingFileException(filePath);
                    }
                }
            }
            return false;
        }
    }

    public static String getNonEmptyExecutionLogPath() {
        String execLogPath = getProperty(EXECUTION_LOG_DIR_KEY, null);
        return StringUtils.isEmpty(execLogPath) ? DEFAULT_EXECUTION_LOG_PATH : execLogPath;
    }

    public static File getExecutionLogDirectory() throws FileNotFoundException {
        File logDir = new File(getNonEmptyExecutionLogPath());
        if (!logDir.exists()) {
            // When mkdirs fails, isDirectory still accepts a directory that appeared in the
            // meantime, so only a true failure to create it throws.
            boolean folderCreated = logDir.mkdirs() || logDir.isDirectory();
            if (!folderCreated){
                throw new FileNotFoundException( "Couldn't create dir: " + logDir.getAbsolutePath());
            }
        }
        return logDir;
    }

    public static ProjectRepositories getProjectRepositories(){
        return instance.injector.getInstance(ProjectRepositories.class);
    }
}
