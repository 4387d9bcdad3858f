/*
 * Loads test projects from files under a base directory and can cache them by file name. When
 * caching is on, getProject reloads a cached project once its files change on disk. A plain
 * project is checked against its single file. A composite project is checked per interface and per
 * test suite, by looking at each child's file in that item's folder. Paths that resolve outside
 * the base directory, and files that do not exist, are rejected with
 * ProjectFileNotFoundInRepositoryException.
 */
package com.welvitro.ready.testserver.repository;

import com.eviware.soapui.impl.support.loadsave.CompositeProjects;
import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.iface.Interface;
import com.eviware.soapui.model.testsuite.TestSuite;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FileBasedProjectRepository implements ProjectRepository
{

	private final String repositoryName;
	private final String repoURL;
	/**
	 * Off by default; only enableProjectCache turns it on, and nothing here turns it off again.
	 */
	private boolean projectCacheEnabled;
	/**
	 * Cached projects are keyed by the requested file name, while load times are keyed by project
	 * ID.
	 */
	private Map<String, WsdlProjectPro> projects;
	private Map<String, Long> projectTimestamps;

	FileBasedProjectRepository( String repositoryName, String repoURL ) {
		this.projects = new HashMap<String, WsdlProjectPro>();
		this.projectTimestamps = new HashMap<String, Long>();
		this.repositoryName = repositoryName;
		this.repoURL = repoURL;
	}

	@Override
	public String getRepositoryName() {
		return repositoryName;
	}

	@Override
	public WsdlProjectPro getProject( String filename ) throws ProjectFileNotFoundInRepositoryException {
		WsdlProjectPro project;

		// Check if project in cache, if not load into cache
		if( projectCacheEnabled ) {
			project = projects.get( filename );
			// A cache miss and a stale entry are handled the same way: reload and overwrite.
			if( project == null || isProjectModified( project ) ) {
				project = loadProject( filename );
				projects.put( filename, project );
				// The load time is recorded after loading, so any file change after this moment
				// marks the project as modified.
				projectTimestamps.put( project.getId(), System.currentTimeMillis() );
			}
		}
		else {
			project = loadProject( filename );
		}
		return project;
	}

	private boolean isProjectModified( WsdlProjectPro project ) {
		boolean modified = false;
		if( !project.isComposite() ) {
			// Compares the cached load time with the project file's last-modified time. The entry
			// exists because every cached project had its time stored when it was loaded.
			if( projectTimestamps.get( project.getId() ) < new File( project.getPath() ).lastModified() ) {
				// project file has been modified since it was cached
				modified = true;
			}
		}
		else // handle composite references with file timestamp
		{
			// Interfaces are checked first; suites are only checked if no interface changed.
			for( Interface modelItem : project.getInterfaceList() ) {
				if( isModelItemModified( project, modelItem, modelItem.getOperationList() ) ) {
					modified = true;
					break;
				}
			}

			if( !modified ) {
				for( TestSuite modelItem : project.getTestSuiteList() ) {
					if( isModelItemModified( project, modelItem, modelItem.getTestCaseList() ) ) {
						modified = true;
						break;
					}
				}
			}
		}
		return modified;
	}

	private boolean isModelItemModified( WsdlProjectPro project, ModelItem modelItem, List<? extends ModelItem> modelItemList ) {
		// The item's folder sits under the project path and is named after the item.
		String modelItemFileName = CompositeProjects.getFileNameForModelItem( modelItem );
		File itemFile = new File( project.getPath(), modelItemFileName );

		for( ModelItem child : modelItemList ) {
			// Each child's own file in the item's folder, for example project/suite/case.xml.
			if( isFileModified( project, new File( itemFile, CompositeProjects.getFileNameForModelItem( child ) ), child.getId() ) ) {
				return true;
			}
		}

		return false;
	}

	private boolean isFileModified( WsdlProjectPro project, File file, String itemID ) {
		boolean modified = false;
		// A missing file counts as unmodified, so deleted children do not force a reload.
		if( file.exists() ) {
			if( project.getCompositeTimestamps( itemID ) != null ) {
				modified = project.getCompositeTimestamps( itemID ) < file.lastModified();
			}
			else {
				// Children with no timestamp of their own fall back to the project's "all-loaded"
				// timestamp.
				modified = project.getCompositeTimestamps( "all-loaded" ) < file.lastModified();
			}
		}
		return modified;
	}

	private WsdlProjectPro loadProject( String filename ) throws ProjectFileNotFoundInRepositoryException {
		String projectFilePath = getRepoURL() + File.separator + filename;
		File projectFile = new File(projectFilePath);
		// Containment is checked before existence, so a path that escapes the base fails even if
		// the file exists there.
		if (!isInsideRepository(new File(getRepoURL() + File.separator), projectFile) || !projectFile.exists()) {
			throw new ProjectFileNotFoundInRepositoryException(getRepositoryName(), filename);
		}
		return new WsdlProjectPro( projectFilePath );
	}

	private static boolean isInsideRepository( File baseDir, File file ) {
		// Both paths are made absolute and normalized, then compared by name elements. For
		// example, with base "/repos/a" the name "../b/p.xml" resolves to "/repos/b/p.xml", which
		// fails. "/repos/ab" would not match either, because the compare works on whole path
		// elements, not characters.
		Path base = baseDir.toPath().toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		return target.startsWith( base );
	}

	@Override
	public String getRepoURL() {
		return this.repoURL;
	}

	@Override
	public boolean isProjectCacheEnabled() {
		return this.projectCacheEnabled;
	}

	@Override
	public void enableProjectCache() {
		this.projectCacheEnabled = true;
	}
}
