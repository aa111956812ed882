/*
 * Builds and lists the plug-in's synchronisations and reads a project setting, all inside
 * read-only transactions. A synchronisation is a host RemoteSynchronisation tagged with this
 * plug-in's kind, wrapped in a GitLabRemoteSynchronisation that holds the plug-in's own options.
 * Building one from a creation model fills both layers without persisting anything. Listing loads
 * every row of the kind and keeps those of the project in memory.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.SynchronisationDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.model.CreateSynchronisationModel;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SyncedRequirementHierarchy;
import org.bravibex.tm.service.internal.repository.RemoteSynchronisationDao;

/**
 * The plug-in's synchronisations and project settings.
 */
@Service
@Transactional(readOnly = true)
public class ConfigurationService {

	/**
	 * Stamped on every synchronisation built here and used again to find them. Rows stored under
	 * another kind are not listed.
	 */
	private static final String SYNCHRONISATION_KIND = "squash.tm.plugin.xsquash4gitlab";

	private final RemoteSynchronisationDao remoteSynchronisationDao;
	private final UserConfigurationService userConfigurationService;

	@PersistenceContext
	private EntityManager entityManager;

	public ConfigurationService(RemoteSynchronisationDao remoteSynchronisationDao, UserConfigurationService userConfigurationService) {
		this.remoteSynchronisationDao = remoteSynchronisationDao;
		this.userConfigurationService = userConfigurationService;
	}

	/**
	 * Builds a synchronisation of this plug-in from the model, without saving it.
	 */
	public GitLabRemoteSynchronisation buildGitLabRemoteSynchronisationFromModel(Project project, CreateSynchronisationModel model)
		throws IOException {
		RemoteSynchronisation remoteSynchronisation = new RemoteSynchronisation();
		remoteSynchronisation.setName(model.getName());
		remoteSynchronisation.setKind(SYNCHRONISATION_KIND);
		remoteSynchronisation.setProject(project);
		// EntityManager.find returns null for an unknown id, so an unknown server id leaves the
		// server unset instead of failing here.
		remoteSynchronisation.setServer(entityManager.find(BugTracker.class, model.getServerId()));
		remoteSynchronisation.setSelectType(model.getSelectType());
		remoteSynchronisation.setSelectValue(model.getSelectValue());

		// The host fields are set first; the plug-in's settings below are stored through the
		// wrapper.
		GitLabRemoteSynchronisation synchronisation = new GitLabRemoteSynchronisation(remoteSynchronisation);
		synchronisation.setPerimeter(model.getPerimeter());
		synchronisation.setSynchronisationPath(model.getSynchronisationPath());
		synchronisation.setFilterValues(model.getFilterValues());
		// The model's hierarchy string must match a constant name exactly, such as TREE. A
		// lower-case name or any other string makes valueOf throw IllegalArgumentException, and
		// null throws NullPointerException.
		synchronisation.setSyncedRequirementHierarchy(SyncedRequirementHierarchy.valueOf(model.getHierarchy()));
		return synchronisation;
	}

	public List<SynchronisationDto> getRemoteSynchronisationsByProject(Long projectId) {
		// Filters in memory over every synchronisation of the kind. equals is called on projectId,
		// so a null projectId throws as soon as at least one synchronisation exists.
		return remoteSynchronisationDao.findByKind(SYNCHRONISATION_KIND).stream()
			.filter(remoteSynchronisation -> projectId.equals(remoteSynchronisation.getProject().getId()))
			.map(remoteSynchronisation -> new SynchronisationDto(new GitLabRemoteSynchronisation(remoteSynchronisation)))
			.collect(Collectors.toList());
	}

	public boolean isTestReportingEnabled(Long projectId) {
		// Reads the setting from the project's user configuration, the same source the importer
		// uses for field mappings.
		return userConfigurationService.getUserConfiguration(projectId).isTestReportingEnabled();
	}
}
