// Stand-in for the host's sync extender repository.
package org.bravibex.tm.service.internal.repository;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;
import org.bravibex.tm.domain.requirement.RemoteRequirementPerimeterStatus;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;

@Repository
public class RequirementSyncExtenderDao {

	@PersistenceContext
	private EntityManager entityManager;

	/** Null when the synchronisation has no requirement for that remote key. */
	public RequirementSyncExtender retrieveByRemoteKeyAndSyncId(String remoteKey, long remoteSynchronisationId) {
		return entityManager.createQuery("select e from RequirementSyncExtender e where e.remoteReqId = :key "
				+ "and e.remoteSynchronisation.id = :syncId", RequirementSyncExtender.class)
			.setParameter("key", remoteKey)
			.setParameter("syncId", remoteSynchronisationId)
			.getResultStream().findFirst().orElse(null);
	}

	/** Sets the perimeter status of the synchronisation's requirements of these remote keys. */
	public void updatePerimeter(Long remoteSynchronisationId, List<String> remoteKeys, RemoteRequirementPerimeterStatus status) {
		entityManager.createQuery("update RequirementSyncExtender e set e.remotePerimeterStatus = :status "
				+ "where e.remoteSynchronisation.id = :syncId and e.remoteReqId in :keys")
			.setParameter("status", status)
			.setParameter("syncId", remoteSynchronisationId)
			.setParameter("keys", remoteKeys)
			.executeUpdate();
	}
}
