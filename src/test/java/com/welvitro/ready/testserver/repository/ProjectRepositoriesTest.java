/*
 * Tests how repositories are read from properties and how a file-based repository loads and caches
 * projects, each test in its own temporary folder. With the cache on, a project object is reused
 * until the modification time of its file changes, or for a composite project the time of any of
 * its case files. With the cache off, every request loads anew. Names that are missing or reach
 * outside the repository are refused.
 */
package com.welvitro.ready.testserver.repository;

import com.eviware.soapui.impl.wsdl.WsdlProjectPro;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ProjectRepositoriesTest {
    /**
     * Both are fixed at class load, a minute either side of now, so moving a file from PAST to
     * FUTURE is a clear change of modification time.
     */
    private static final long PAST = System.currentTimeMillis() - 60_000;
    private static final long FUTURE = System.currentTimeMillis() + 60_000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the file under the temporary root, creating parent folders, then backdates it to
     * PAST.
     */
    private File write(String path, String text) throws IOException {
        File file = new File(folder.getRoot(), path);
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        assertTrue(file.setLastModified(PAST));
        return file;
    }

    private FileBasedProjectRepository repository(boolean cache) {
        // Named r and rooted at the repo folder under the temporary root.
        FileBasedProjectRepository repository = new FileBasedProjectRepository("r", new File(folder.getRoot(), "repo").getPath());
        if (cache) {
            repository.enableProjectCache();
        }
        return repository;
    }

    @Test
    public void repositoriesAreNamedInThePropertiesWithTheirCacheFlag() throws Exception {
        // Each repository.NAME key defines a repository, and repository.NAME.cache=true turns its
        // cache on; the entry named default becomes the default repository.
        Properties properties = new Properties();
        properties.setProperty("repository.default", "/a");
        properties.setProperty("repository.cached", "/b");
        properties.setProperty("repository.cached.cache", "true");
        ProjectRepositories repositories = new ProjectRepositories();
        repositories.initializeProjectRepositories(properties);
        // The .cache key adds no repository of its own, so the two plain keys give 2.
        assertEquals(2, repositories.getAllProjectRepositories().size());
        assertFalse(repositories.getDefaultRepository().isProjectCacheEnabled());
        assertTrue(repositories.getProjectRepository("cached").isProjectCacheEnabled());
        assertEquals("/b", repositories.getProjectRepository("cached").getRepoURL());
        try {
            repositories.getProjectRepository("other");
            fail();
        } catch (RepositoryNotFoundException expected) {
        }
    }

    @Test
    public void cachedProjectIsReusedUntilItsFileChangesAndUnknownFilesAreRefused() throws Exception {
        File file = write("repo/p.xml", "<soapui-project name='P'/>");
        // This file lies beside the repo folder, so ../outside.xml names a real file outside the
        // repository.
        write("outside.xml", "<soapui-project name='O'/>");
        FileBasedProjectRepository cached = repository(true);
        WsdlProjectPro first = cached.getProject("p.xml");
        assertSame(first, cached.getProject("p.xml"));
        assertTrue(file.setLastModified(FUTURE));
        // The later modification time makes the cached copy stale, so a new object is loaded.
        assertNotSame(first, cached.getProject("p.xml"));

        FileBasedProjectRepository uncached = repository(false);
        // Without the cache, two loads of the same file give two distinct objects.
        assertNotSame(uncached.getProject("p.xml"), uncached.getProject("p.xml"));
        for (String name : new String[]{"missing.xml", "../outside.xml"}) {
            try {
                // A missing name and a name leading out of the repository both fail with the same
                // exception.
                cached.getProject(name);
                fail(name);
            } catch (ProjectFileNotFoundInRepositoryException expected) {
            }
        }
    }

    @Test
    public void cachedCompositeProjectIsReloadedWhenACaseFileChanges() throws Exception {
        // A composite project is a folder with settings.xml at its root and a suite folder S that
        // holds the case file C.xml.
        write("repo/composite/settings.xml", "<soapui-project name='P'/>");
        File caseFile = write("repo/composite/S/C.xml", "<testCase name='C'/>");
        FileBasedProjectRepository cached = repository(true);
        WsdlProjectPro first = cached.getProject("composite");
        assertSame(first, cached.getProject("composite"));
        // Only the case file changes here, and that alone must make the cache reload.
        assertTrue(caseFile.setLastModified(FUTURE));
        assertNotSame(first, cached.getProject("composite"));
    }
}
