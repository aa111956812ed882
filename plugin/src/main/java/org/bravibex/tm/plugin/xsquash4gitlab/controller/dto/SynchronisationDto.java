/*
 * Flattens a GitLabRemoteSynchronisation and the host RemoteSynchronisation it wraps into one
 * read-only object. The id, name, server, selection, enable flag, statuses and dates come from the
 * remote synchronisation. Perimeter, folder path, hierarchy and filters come from the GitLab side.
 * All fields are final and are set once, in the constructor.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.controller.dto;

import java.util.Date;
import java.util.List;

import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.domain.synchronisation.SynchronisationStatus;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;

/**
 * What the configuration page shows of one synchronisation: its stored options and its status.
 */
public class SynchronisationDto {

	private final Long id;
	private final String name;
	private final Long serverId;
	private final String perimeter;
	private final String selectType;
	private final String selectValue;
	private final String synchronisationPath;
	private final String hierarchy;
	private final List<SynchronisationFilterValue> filterValues;
	/**
	 * Enable flag and both statuses are read from the remote synchronisation, not from the GitLab
	 * wrapper.
	 */
	private final boolean synchronisationEnable;
	private final SynchronisationStatus synchronisationStatus;
	private final SynchronisationStatus lastSynchronisationStatus;
	private final Date lastSyncDate;
	private final Date lastSuccessfulSyncDate;

	public SynchronisationDto(GitLabRemoteSynchronisation synchronisation) {
		RemoteSynchronisation remote = synchronisation.getRemoteSynchronisation();
		this.id = remote.getId();
		this.name = remote.getName();
		// The remote synchronisation must have a server; only its id is kept here.
		this.serverId = remote.getServer().getId();
		this.perimeter = synchronisation.getPerimeter();
		this.selectType = remote.getSelectType();
		this.selectValue = remote.getSelectValue();
		this.synchronisationPath = synchronisation.getSynchronisationPath();
		// The hierarchy is sent as its constant's name, the same string form
		// CreateSynchronisationModel takes for it. The constructor calls name() directly, so a
		// synchronisation without a hierarchy cannot be converted.
		this.hierarchy = synchronisation.getSyncedRequirementHierarchy().name();
		// The filter list is stored as the entity returned it; no copy is made in this
		// constructor.
		this.filterValues = synchronisation.getFilterValues();
		this.synchronisationEnable = remote.isSynchronisationEnable();
		this.synchronisationStatus = remote.getSynchronisationStatus();
		this.lastSynchronisationStatus = remote.getLastSynchronisationStatus();
		this.lastSyncDate = remote.getLastSyncDate();
		this.lastSuccessfulSyncDate = remote.getLastSuccessfulSyncDate();
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Long getServerId() {
		return serverId;
	}

	public String getPerimeter() {
		return perimeter;
	}

	public String getSelectType() {
		return selectType;
	}

	public String getSelectValue() {
		return selectValue;
	}

	public String getSynchronisationPath() {
		return synchronisationPath;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public List<SynchronisationFilterValue> getFilterValues() {
		return filterValues;
	}

	public boolean isSynchronisationEnable() {
		return synchronisationEnable;
	}

	public SynchronisationStatus getSynchronisationStatus() {
		return synchronisationStatus;
	}

	public SynchronisationStatus getLastSynchronisationStatus() {
		return lastSynchronisationStatus;
	}

	public Date getLastSyncDate() {
		return lastSyncDate;
	}

	public Date getLastSuccessfulSyncDate() {
		return lastSuccessfulSyncDate;
	}
}
