/*
 * Checked exception thrown when a repository name has no configured entry.
 */
package com.welvitro.ready.testserver.repository;

public class RepositoryNotFoundException extends Exception {

	RepositoryNotFoundException(String repositoryName) {
		super("No repository found with name: " + repositoryName);
	}
}
