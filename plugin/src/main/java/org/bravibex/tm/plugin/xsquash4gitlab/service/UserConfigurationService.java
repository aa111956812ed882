/*
 * Builds a project's UserConfiguration from the string map the host keeps for this plugin in the
 * requirement workspace. It starts from a fresh UserConfiguration and overwrites only what is
 * stored under attributeMappings, valuesMapping and testReportingEnabled, so any absent key keeps
 * its default.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service;

import static org.bravibex.tm.api.workspace.WorkspaceType.REQUIREMENT_WORKSPACE;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.stereotype.Service;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.FieldMapping;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.UserConfiguration;
import org.bravibex.tm.plugin.xsquash4gitlab.exception.Xsquash4GitLabConfigurationException;
import org.bravibex.tm.service.project.GenericProjectManagerService;

/**
 * Reads back the project configuration that PluginRequirementDao.storeConfigurationForProject
 * stores; a project with nothing stored gets the defaults of UserConfiguration.
 */
@Service
public class UserConfigurationService {

	/**
	 * Unknown JSON properties are ignored, so a stored field mapping with extra keys still reads
	 * instead of failing.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private final GenericProjectManagerService projectManager;

	public UserConfigurationService(GenericProjectManagerService projectManager) {
		this.projectManager = projectManager;
	}

	public UserConfiguration getUserConfiguration(Long projectId) {
		Map<String, String> stored = projectManager.getPluginConfiguration(projectId, REQUIREMENT_WORKSPACE, "squash.tm.plugin.xsquash4gitlab");
		UserConfiguration userConfiguration = new UserConfiguration();
		if (stored.containsKey("attributeMappings")) {
			try {
				// The TypeReference keeps the element type at runtime, so Jackson builds
				// FieldMapping objects rather than plain maps.
				userConfiguration.setFieldMappings(MAPPER.readValue(stored.get("attributeMappings"), new TypeReference<List<FieldMapping>>() { }));
			} catch (IOException e) {
				// A malformed JSON list becomes this exception, naming the project and keeping the
				// Jackson error as its cause.
				throw new Xsquash4GitLabConfigurationException("Could not read the field mappings of project " + projectId, e);
			}
		}
		if (stored.containsKey("valuesMapping")) {
			userConfiguration.setYamlFieldValueMapping(stored.get("valuesMapping"));
		}
		if (stored.containsKey("testReportingEnabled")) {
			// parseBoolean gives true only for "true" in any case, so any other stored text, such
			// as "yes", turns reporting off.
			userConfiguration.setTestReportingEnabled(Boolean.parseBoolean(stored.get("testReportingEnabled")));
		}
		return userConfiguration;
	}
}
