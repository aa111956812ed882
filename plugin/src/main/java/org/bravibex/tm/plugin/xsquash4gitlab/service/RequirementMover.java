package org.bravibex.tm.plugin.xsquash4gitlab.service;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;
import org.bravibex.tm.domain.requirement.Requirement;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.service.finder.RemoteRequirementFinder;
import org.bravibex.tm.service.internal.repository.RequirementSyncExtenderDao;
import org.bravibex.tm.service.requirement.RequirementLibraryService;

/**
 * Moves the requirements of issues that left the synchronisation's perimeter but still exist, when
 * their folder no longer matches the issue.
 */
@Component("squash.tm.plugin.xsquash4gitlab.requirementMover")
public class RequirementMover {

	private final RequirementSyncExtenderDao requirementSyncExtenderDao;
	private final RequirementLibraryService requirementLibraryService;

	public RequirementMover(RequirementSyncExtenderDao requirementSyncExtenderDao, RequirementLibraryService requirementLibraryService) {
		this.requirementSyncExtenderDao = requirementSyncExtenderDao;
		this.requirementLibraryService = requirementLibraryService;
	}

	/**
	 * @param unprocessedGitLabIssues the synchronised keys that were not fetched, with their issue when it still exists
	 */
	public void moveMisplacedRequirements(GitLabRemoteSynchronisation synchronisation, Map<String, Optional<GitLabIssue>> unprocessedGitLabIssues) {
		// only a synchronisation restricted to started or upcoming milestones, or to the current
		// iteration, sees issues leave its perimeter while they keep their place
		if (!RequirementHierarchyHelper.isRestrictedToTimestampedIterationOrMilestone(synchronisation)) {
			return;
		}
		String rootFolderPath = synchronisation.getSynchronisationPath();
		long synchronisationId = synchronisation.getRemoteSynchronisation().getId();
		unprocessedGitLabIssues.forEach((key, gitLabIssue) -> gitLabIssue.ifPresent(issue -> {
			RequirementSyncExtender extender = requirementSyncExtenderDao.retrieveByRemoteKeyAndSyncId(key, synchronisationId);
			Requirement requirement = extender.getRequirement();
			boolean hasRemoteModifications = RemoteRequirementFinder.hasRemoteModifications(issue, extender);
			if (RequirementHierarchyHelper.shouldMoveSyncedRequirement(synchronisation, rootFolderPath, requirement.getPath(), false, issue, hasRemoteModifications)) {
				requirementLibraryService.moveRequirement(requirement, requirementLibraryService.findOrCreateFolder(
					synchronisation.getRemoteSynchronisation().getProject(),
					SyncedRequirementPathHelper.buildGroupFolderPath(synchronisation, issue, rootFolderPath)));
			}
		}));
	}
}
