package org.bravibex.tm.plugin.xsquash4gitlab.service;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;
import org.bravibex.tm.domain.project.GenericProject;

/**
 * The host values that a GitLab value can be mapped to, where they depend on the project.
 */
@Service
public class FieldMappingService {

	/**
	 * The codes of the project's requirement categories.
	 */
	public List<String> getAvailableCategoryValues(GenericProject project) {
		return new ArrayList<>(project.getRequirementCategoryCodes());
	}
}
