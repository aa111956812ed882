// Stand-in for the host's requirement library: folders by path, requirements created in and moved between
// folders, custom field values.
package org.bravibex.tm.service.requirement;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.customfield.CustomField;
import org.bravibex.tm.domain.customfield.CustomFieldValue;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.requirement.Requirement;
import org.bravibex.tm.domain.requirement.RequirementFolder;

@Service
@Transactional
public class RequirementLibraryService {

	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * The folder of this path, such as /Project/a/b, created with its missing parent folders.
	 */
	public RequirementFolder findOrCreateFolder(Project project, String path) {
		String projectRoot = "/" + project.getName();
		if (!path.startsWith(projectRoot + "/")) {
			throw new IllegalArgumentException("Folder path " + path + " is not in project " + project.getName());
		}
		RequirementFolder folder;
		int slash = projectRoot.length();
		do {
			slash = path.indexOf('/', slash + 1);
			String folderPath = slash < 0 ? path : path.substring(0, slash);
			folder = entityManager.createQuery("select f from RequirementFolder f where f.project = :project and f.path = :path", RequirementFolder.class)
				.setParameter("project", project).setParameter("path", folderPath)
				.getResultStream().findFirst().orElse(null);
			if (folder == null) {
				folder = new RequirementFolder(project, folderPath);
				entityManager.persist(folder);
			}
		} while (slash >= 0);
		return folder;
	}

	public Requirement createRequirement(RequirementFolder folder, String name) {
		Requirement requirement = new Requirement(folder, name);
		entityManager.persist(requirement);
		return requirement;
	}

	public void moveRequirement(Requirement requirement, RequirementFolder folder) {
		requirement.setFolder(folder);
	}

	/**
	 * Sets the value of the custom field of this code; a code no custom field has is ignored.
	 */
	public void setCustomFieldValue(Requirement requirement, String customFieldCode, String value) {
		entityManager.createQuery("select c from CustomField c where c.code = :code", CustomField.class)
			.setParameter("code", customFieldCode)
			.getResultStream().findFirst()
			.ifPresent(customField -> {
				CustomFieldValue customFieldValue = entityManager.createQuery("select v from CustomFieldValue v "
						+ "where v.requirement = :requirement and v.customField = :customField", CustomFieldValue.class)
					.setParameter("requirement", requirement).setParameter("customField", customField)
					.getResultStream().findFirst()
					.orElseGet(() -> {
						CustomFieldValue created = new CustomFieldValue(requirement, customField);
						entityManager.persist(created);
						return created;
					});
				customFieldValue.setValue(value);
			});
	}
}
