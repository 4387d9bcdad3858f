/*
 * Checked exception for a project file that is missing or outside its repository.
 */
package com.welvitro.ready.testserver.repository;

public class ProjectFileNotFoundInRepositoryException extends Exception {

    ProjectFileNotFoundInRepositoryException(String repositoryName, String filename) {
        super(String.format("Project file: %s doesn't exist in repository: %s.", filename, repositoryName));
    }
}
