// Stand-in for the host's project finder.
package org.bravibex.tm.service.project;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.project.GenericProject;

@Service
@Transactional(readOnly = true)
public class GenericProjectFinder {

	@PersistenceContext
	private EntityManager entityManager;

	public GenericProject findById(Long projectId) {
		return entityManager.find(GenericProject.class, projectId);
	}
}
