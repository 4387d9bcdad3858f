/*
 * Contract for a named source of test projects located by a base path, with switchable caching.
 */
package com.welvitro.ready.testserver.repository;

import com.eviware.soapui.impl.wsdl.WsdlProjectPro;

public interface ProjectRepository {

    String getRepositoryName();

    WsdlProjectPro getProject(String filename) throws ProjectFileNotFoundInRepositoryException;

    String getRepoURL();

    boolean isProjectCacheEnabled();

    void enableProjectCache();
}
