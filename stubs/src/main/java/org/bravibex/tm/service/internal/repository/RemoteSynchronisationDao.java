// Stand-in for the host's remote synchronisation repository.
package org.bravibex.tm.service.internal.repository;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;

@Repository
@Transactional(readOnly = true)
public class RemoteSynchronisationDao {

	@PersistenceContext
	private EntityManager entityManager;

	public List<RemoteSynchronisation> findByKind(String kind) {
		return entityManager.createQuery("select s from RemoteSynchronisation s where s.kind = :kind order by s.id", RemoteSynchronisation.class)
			.setParameter("kind", kind)
			.getResultList();
	}
}
