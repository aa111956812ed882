// Stand-in for the host's custom field binding service.
package org.bravibex.tm.service.customfield;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.customfield.BindableEntity;
import org.bravibex.tm.domain.customfield.CustomFieldBinding;

@Service
@Transactional(readOnly = true)
public class CustomFieldBindingFinderService {

	@PersistenceContext
	private EntityManager entityManager;

	public List<CustomFieldBinding> findCustomFieldsForProjectAndEntity(Long projectId, BindableEntity entity) {
		return entityManager.createQuery("select b from CustomFieldBinding b where b.boundProject.id = :projectId "
				+ "and b.boundEntity = :entity order by b.id", CustomFieldBinding.class)
			.setParameter("projectId", projectId)
			.setParameter("entity", entity)
			.getResultList();
	}
}
