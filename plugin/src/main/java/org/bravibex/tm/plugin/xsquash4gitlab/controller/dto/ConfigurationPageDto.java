/*
 * Bundles the data a project's configuration page is built from into one read-only object. Every
 * field is final, set once by the constructor and exposed only through getters. The constructor is
 * the Jackson creator. The callback flag is published under the JSON name isCallbackUrlSet.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.controller.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.bravibex.tm.domain.NamedReference;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.UserConfiguration;

public class ConfigurationPageDto {

	private final long projectId;
	private final List<NamedReference> servers;
	private final List<SynchronisationDto> synchronisations;
	private final Map<String, String> availableSquashFields;
	private final Map<String, String> availableGitLabFields;
	private final UserConfiguration userConfiguration;
	private final Map<String, List<String>> valueMappingsHelper;
	/**
	 * The field is final, but the object it points to is not. Calling setBoards on the returned
	 * instance still changes what this page exposes.
	 */
	private final BoardsByPerimeterByBugTrackerDto boardsByPerimeterByBugTracker;
	private final boolean isCallbackUrlSet;

	/**
	 * Stores every argument reference as given, with no copying and no null checks. A caller that
	 * keeps a passed list or map and mutates it later changes what the getters return.
	 */
	@JsonCreator
	public ConfigurationPageDto(long projectId,
								List<NamedReference> servers,
								List<SynchronisationDto> synchronisations,
								Map<String, String> availableSquashFields,
								Map<String, String> availableGitLabFields,
								UserConfiguration userConfiguration,
								Map<String, List<String>> valueMappingsHelper,
								BoardsByPerimeterByBugTrackerDto boardsByPerimeterByBugTracker,
								boolean isCallbackUrlSet
	) {
		this.projectId = projectId;
		this.servers = servers;
		this.synchronisations = synchronisations;
		this.availableSquashFields = availableSquashFields;
		this.availableGitLabFields = availableGitLabFields;
		this.userConfiguration = userConfiguration;
		this.valueMappingsHelper = valueMappingsHelper;
		this.boardsByPerimeterByBugTracker = boardsByPerimeterByBugTracker;
		this.isCallbackUrlSet = isCallbackUrlSet;
	}

	public long getProjectId() {
		return projectId;
	}

	public List<NamedReference> getServers() {
		return servers;
	}

	public List<SynchronisationDto> getSynchronisations() {
		return synchronisations;
	}

	public Map<String, String> getAvailableSquashFields() {
		return availableSquashFields;
	}

	public Map<String, String> getAvailableGitLabFields() {
		return availableGitLabFields;
	}

	public UserConfiguration getUserConfiguration() {
		return userConfiguration;
	}

	public Map<String, List<String>> getValueMappingsHelper() {
		return valueMappingsHelper;
	}

	public BoardsByPerimeterByBugTrackerDto getBoardsByPerimeterByBugTracker(){
		return boardsByPerimeterByBugTracker;
	}

	/**
	 * Without this annotation Jackson derives the name callbackUrlSet from the is-prefixed getter.
	 * The explicit name keeps the is prefix in the JSON.
	 */
	@JsonProperty("isCallbackUrlSet")
	public boolean isCallbackUrlSet(){
		return isCallbackUrlSet;
	}
}
