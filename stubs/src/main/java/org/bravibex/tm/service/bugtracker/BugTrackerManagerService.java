// Stand-in for the host's server service.
package org.bravibex.tm.service.bugtracker;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;

@Service
@Transactional(readOnly = true)
public class BugTrackerManagerService {

	@PersistenceContext
	private EntityManager entityManager;

	public List<BugTracker> findByKind(String kind) {
		return entityManager.createQuery("select b from BugTracker b where b.kind = :kind order by b.name", BugTracker.class)
			.setParameter("kind", kind)
			.getResultList();
	}
}
