// Stand-in for the host's testing status service, over the test figures kept on requirements.
package org.bravibex.tm.service.statistics.testingstatus;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;

@Service
@Transactional(readOnly = true)
public class RemoteTestingStatusService {

	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * The statistics of every requirement synchronised by a synchronisation of this kind.
	 */
	public RemoteRequirementStatisticsDictionary getRemoteRequirementStatisticsDictionary(String synchronisationKind) {
		RemoteRequirementStatisticsDictionary dictionary = new RemoteRequirementStatisticsDictionary();
		entityManager.createQuery("select e from RequirementSyncExtender e where e.remoteSynchronisation.kind = :kind "
				+ "and e.requirement is not null", RequirementSyncExtender.class)
			.setParameter("kind", synchronisationKind)
			.getResultList()
			.forEach(extender -> dictionary.add(extender.getRemoteSynchronisation().getServer().getId(),
				extender.getRemoteReqId(), extender.getRequirement()));
		return dictionary;
	}
}
