// Stand-in for the host's link between a requirement and the remote issue it is synchronised from, stored with JPA.
package org.bravibex.tm.domain.requirement;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;

@Entity
@Table(name = "REQUIREMENT_SYNC_EXTENDER")
public class RequirementSyncExtender {

	@Id
	@GeneratedValue(generator = "host")
	private Long id;

	@OneToOne
	@JoinColumn(name = "REQUIREMENT_ID")
	private Requirement requirement;

	@Column(name = "REMOTE_REQ_ID")
	private String remoteReqId;

	@ManyToOne
	@JoinColumn(name = "REMOTE_SYNCHRONISATION_ID")
	private RemoteSynchronisation remoteSynchronisation;

	@Column(name = "REMOTE_URL")
	private String remoteUrl;

	@Column(name = "REMOTE_LAST_UPDATED")
	private Date remoteLastUpdated;

	@Enumerated(EnumType.STRING)
	@Column(name = "REMOTE_PERIMETER_STATUS")
	private RemoteRequirementPerimeterStatus remotePerimeterStatus = RemoteRequirementPerimeterStatus.UNKNOWN;

	public Long getId() {
		return id;
	}

	public Requirement getRequirement() {
		return requirement;
	}

	public void setRequirement(Requirement requirement) {
		this.requirement = requirement;
	}

	public String getRemoteReqId() {
		return remoteReqId;
	}

	public void setRemoteReqId(String remoteReqId) {
		this.remoteReqId = remoteReqId;
	}

	public RemoteSynchronisation getRemoteSynchronisation() {
		return remoteSynchronisation;
	}

	public void setRemoteSynchronisation(RemoteSynchronisation remoteSynchronisation) {
		this.remoteSynchronisation = remoteSynchronisation;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	public Date getRemoteLastUpdated() {
		return remoteLastUpdated;
	}

	public void setRemoteLastUpdated(Date remoteLastUpdated) {
		this.remoteLastUpdated = remoteLastUpdated;
	}

	public RemoteRequirementPerimeterStatus getRemotePerimeterStatus() {
		return remotePerimeterStatus;
	}

	public void setRemotePerimeterStatus(RemoteRequirementPerimeterStatus remotePerimeterStatus) {
		this.remotePerimeterStatus = remotePerimeterStatus;
	}
}
