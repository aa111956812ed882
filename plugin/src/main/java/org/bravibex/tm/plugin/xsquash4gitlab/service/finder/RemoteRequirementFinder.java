package org.bravibex.tm.plugin.xsquash4gitlab.service.finder;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bravibex.tm.domain.requirement.RequirementSyncExtender;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssueHelper;
import org.bravibex.tm.service.internal.repository.RequirementSyncExtenderDao;

/**
 * Splits remote issues into those to create and those to update, based on the sync extenders
 * already stored for one synchronisation. Holds no state besides the DAO.
 */
public class RemoteRequirementFinder {

	private static final Duration UPDATE_INTERVAL_THRESHOLD = Duration.ofSeconds(1);

	private final RequirementSyncExtenderDao requirementSyncExtenderDao;

	public RemoteRequirementFinder(RequirementSyncExtenderDao requirementSyncExtenderDao) {
		this.requirementSyncExtenderDao = requirementSyncExtenderDao;
	}

	/**
	 * Sort remote requirements based on their availability in tm requirements synchronization tables.
	 *
	 * @param gitLabIssues a list of requirement coming from remote
	 * @param remoteSyncId a sync id which will be managed
	 */
	public Result findRemoteRequirementsToUpdate(List<GitLabIssue> gitLabIssues, long remoteSyncId) {
		// Sets use GitLabIssue equality, so equal issues given twice are kept once.
		Set<GitLabIssue> toUpdate = new HashSet<>();
		Set<GitLabIssue> toCreate = new HashSet<>();

		Map<String, RequirementSyncExtender> knownExtenders = new HashMap<>();

		gitLabIssues.forEach(issue -> {
			String remoteKey = GitLabIssueHelper.getKey(issue);
			// One DAO lookup per issue. An issue with no extender for this sync id is treated as
			// new.
			RequirementSyncExtender knownSyncExtender = requirementSyncExtenderDao.retrieveByRemoteKeyAndSyncId(remoteKey, remoteSyncId);
			if (knownSyncExtender == null) {
				toCreate.add(issue);
			} else {
				// Every known issue is recorded here, even unmodified ones, so isKnownSyncExtender
				// is also true for issues left out of toUpdate.
				knownExtenders.put(remoteKey, knownSyncExtender);
				if (hasRemoteModifications(issue, knownSyncExtender)) {
					toUpdate.add(issue);
				}
			}
		});

		return Result.of(toCreate, toUpdate, knownExtenders);
	}

	/**
	 * The field @remoteLastUpdated defined in class RequirementSyncExtender is used to check if remote requirement has
	 * been modified.
	 * <p>
	 * Field difference must be higher than UPDATE_INTERVAL_THRESHOLD duration to consider issue is updated
	 *
	 * @param issue               reference to the issue coming from Remote
	 * @param knownSyncExtender   the requirement we have in database
	 * @return true is the issue has been modified in remote repository, false otherwise
	 */
	public static boolean hasRemoteModifications(GitLabIssue issue, RequirementSyncExtender knownSyncExtender) {
		long lastModification = issue.getUpdatedAt().getTime();
		long lastSync = knownSyncExtender.getRemoteLastUpdated().getTime();

		// The threshold is converted to milliseconds (1 s gives 1000). The absolute difference
		// counts drift either way: 1500 ms apart means modified, exactly 1000 ms apart does not.
		if (Math.abs(lastModification - lastSync) > 1000 * UPDATE_INTERVAL_THRESHOLD.getSeconds()) {
			return true;
		}
		return false;
	}

	public static final class Result {
		public final Set<GitLabIssue> toCreate;
		public final Set<GitLabIssue> toUpdate;
		public final Map<String, RequirementSyncExtender> knownExtenders;

		private Result(Set<GitLabIssue> toCreate, Set<GitLabIssue> toUpdate, Map<String, RequirementSyncExtender> knownExtenders) {
			this.toCreate = toCreate;
			this.toUpdate = toUpdate;
			this.knownExtenders = knownExtenders;
		}

		public static Result of(Set<GitLabIssue> toCreate, Set<GitLabIssue> toUpdate, Map<String, RequirementSyncExtender> knownExtenders) {
			return new RemoteRequirementFinder.Result(toCreate, toUpdate, knownExtenders);
		}

		public boolean isKnownSyncExtender(String issueKey) {
			return knownExtenders.containsKey(issueKey);
		}

		/**
		 * True when the issue is in either set; known issues without remote changes give false.
		 */
		public boolean shouldUpdateOrCreate(GitLabIssue gitLabIssue) {
			if (toCreate.contains(gitLabIssue) || toUpdate.contains(gitLabIssue)) {
				return true;
			}
			return false;
		}
	}
}
