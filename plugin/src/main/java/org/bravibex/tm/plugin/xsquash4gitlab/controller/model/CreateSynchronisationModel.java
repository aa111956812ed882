package org.bravibex.tm.plugin.xsquash4gitlab.controller.model;

import java.util.List;

import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;

/**
 * What a new synchronisation is built from: its name, the GitLab server, the project or group path,
 * how issues are selected (GitLabRemoteSelectType name, and the board id for a board), the host path
 * of its folder, the SyncedRequirementHierarchy name and the filters.
 */
public class CreateSynchronisationModel {

	private String name;
	private Long serverId;
	private String perimeter;
	private String selectType;
	private String selectValue;
	private String synchronisationPath;
	private String hierarchy;
	private List<SynchronisationFilterValue> filterValues;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getServerId() {
		return serverId;
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}

	public String getPerimeter() {
		return perimeter;
	}

	public void setPerimeter(String perimeter) {
		this.perimeter = perimeter;
	}

	public String getSelectType() {
		return selectType;
	}

	public void setSelectType(String selectType) {
		this.selectType = selectType;
	}

	public String getSelectValue() {
		return selectValue;
	}

	public void setSelectValue(String selectValue) {
		this.selectValue = selectValue;
	}

	public String getSynchronisationPath() {
		return synchronisationPath;
	}

	public void setSynchronisationPath(String synchronisationPath) {
		this.synchronisationPath = synchronisationPath;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}

	public List<SynchronisationFilterValue> getFilterValues() {
		return filterValues;
	}

	public void setFilterValues(List<SynchronisationFilterValue> filterValues) {
		this.filterValues = filterValues;
	}
}
