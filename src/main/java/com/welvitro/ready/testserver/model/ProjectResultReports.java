/*
 * Wraps a list of run reports so that they serialize as one object.
 */
package com.welvitro.ready.testserver.model;

import io.swagger.annotations.ApiModel;

import java.util.List;

@ApiModel( value = "ProjectResultReports", description = "List of reports for test recipe executions" )
public class ProjectResultReports {
	private final List<ProjectResultReport> projectResultReports;

	public ProjectResultReports( List<ProjectResultReport> projectResultReports){
		// Keeps the caller's list reference as given, so later changes to that list show through
		// the getter.
		this.projectResultReports = projectResultReports;
	}

	public List<ProjectResultReport> getProjectResultReports() {
		return this.projectResultReports;
	}
}
