// Stand-in for the host's remote synchronisation entity: the members the plug-in calls, stored with JPA.
package org.bravibex.tm.domain.synchronisation;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.project.Project;

@Entity
@Table(name = "REMOTE_SYNCHRONISATION")
public class RemoteSynchronisation {

	@Id
	@GeneratedValue(generator = "host")
	private Long id;

	private String name;

	private String kind;

	@Column(length = 10000)
	private String options;

	@Column(name = "SELECT_TYPE")
	private String selectType;

	@Column(name = "SELECT_VALUE")
	private String selectValue;

	@Column(name = "SYNC_ENABLE")
	private boolean synchronisationEnable = true;

	@ManyToOne
	@JoinColumn(name = "SERVER_ID")
	private BugTracker server;

	@ManyToOne
	@JoinColumn(name = "PROJECT_ID")
	private Project project;

	@Column(name = "LAST_SYNC_DATE")
	private Date lastSyncDate;

	@Column(name = "LAST_SUCCESSFUL_SYNC_DATE")
	private Date lastSuccessfulSyncDate;

	@Enumerated(EnumType.STRING)
	@Column(name = "SYNC_STATUS")
	private SynchronisationStatus synchronisationStatus;

	@Enumerated(EnumType.STRING)
	@Column(name = "LAST_SYNC_STATUS")
	private SynchronisationStatus lastSynchronisationStatus;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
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

	public boolean isSynchronisationEnable() {
		return synchronisationEnable;
	}

	public void setSynchronisationEnable(boolean synchronisationEnable) {
		this.synchronisationEnable = synchronisationEnable;
	}

	public BugTracker getServer() {
		return server;
	}

	public void setServer(BugTracker server) {
		this.server = server;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public Date getLastSyncDate() {
		return lastSyncDate;
	}

	public void setLastSyncDate(Date lastSyncDate) {
		this.lastSyncDate = lastSyncDate;
	}

	public Date getLastSuccessfulSyncDate() {
		return lastSuccessfulSyncDate;
	}

	public void setLastSuccessfulSyncDate(Date lastSuccessfulSyncDate) {
		this.lastSuccessfulSyncDate = lastSuccessfulSyncDate;
	}

	public SynchronisationStatus getSynchronisationStatus() {
		return synchronisationStatus;
	}

	public void setSynchronisationStatus(SynchronisationStatus synchronisationStatus) {
		this.synchronisationStatus = synchronisationStatus;
	}

	public SynchronisationStatus getLastSynchronisationStatus() {
		return lastSynchronisationStatus;
	}

	public void setLastSynchronisationStatus(SynchronisationStatus lastSynchronisationStatus) {
		this.lastSynchronisationStatus = lastSynchronisationStatus;
	}
}
