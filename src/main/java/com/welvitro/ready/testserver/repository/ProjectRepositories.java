/*
 * Builds a name-to-repository registry from "repository.<name>" properties and serves lookups by
 * name. A missing name raises RepositoryNotFoundException.
 */
package com.welvitro.ready.testserver.repository;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ProjectRepositories
{
	private Map<String, ProjectRepository> repositories;
	private static final String REPOSITORY_PREFIX = "repository.";
	private static final String CACHE_SUFFIX = ".cache";

	public ProjectRepositories() {
		this.repositories = new HashMap<>();
	}

	// Initialize, fill repositories
	public void initializeProjectRepositories( Properties properties )
	{
		// Non-string keys in the Properties table are ignored.
		for( Map.Entry<Object, Object> property : properties.entrySet() )
		{
			if (property.getKey() instanceof String) {
				String key = (String) property.getKey();
				// Cache flags share the prefix, so keys ending in ".cache" are skipped here and
				// read below instead.
				if( key.startsWith( REPOSITORY_PREFIX ) && !key.endsWith( CACHE_SUFFIX ) )
				{
					// each repository defined on new line, "repository.name1"="path1"
					String name = key.substring( key.indexOf( "." ) + 1 );
					// The name is everything after the first dot. For example, "repository.main"
					// gives "main", and "repository.a.b" gives "a.b".
					FileBasedProjectRepository projectRepository = new FileBasedProjectRepository( name,
							(String) property.getValue() );
					// repository.name1.cache=true
					if( Boolean.valueOf( (String) properties.get( REPOSITORY_PREFIX + projectRepository.getRepositoryName() + CACHE_SUFFIX ) ) )
					{
						// Boolean.valueOf is true only for "true", ignoring case; a missing flag
						// yields false, so caching stays off.
						projectRepository.enableProjectCache();
					}
					// A name defined twice keeps whichever entry is visited last.
					repositories.put( name, projectRepository );
				}
			}
		}
	}

	public ProjectRepository getProjectRepository( String repositoryName ) throws RepositoryNotFoundException
	{
		ProjectRepository repository = repositories.get( repositoryName );
		if( repository == null )
		{
			throw new RepositoryNotFoundException( repositoryName );
		}
		return repository;
	}

	public Collection<ProjectRepository> getAllProjectRepositories()
	{
		return repositories.values();
	}

	public ProjectRepository getDefaultRepository() throws RepositoryNotFoundException
	{
		// The default repository is simply the one configured as "repository.default".
		return getProjectRepository( "default" );
	}
}
