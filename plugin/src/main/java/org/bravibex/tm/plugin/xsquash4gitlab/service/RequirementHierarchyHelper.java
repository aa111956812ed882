package org.bravibex.tm.plugin.xsquash4gitlab.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SyncedRequirementHierarchy;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValueId;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.IterationWildcardId;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.MilestoneWildcardId;

import xsquash4gitlab.org.jetbrains.annotations.NotNull;

/**
 * Static rules deciding whether a synced requirement must be moved to another folder after a
 * GitLab sync.
 */
public class RequirementHierarchyHelper {

	/**
	 * Raw wildcard values that mark a milestone filter as timestamped. They are compared with the
	 * filter's string values.
	 */
	private static final List<String> MILESTONE_TIMESTAMP_RAW_VALUES = Arrays.asList(MilestoneWildcardId.STARTED.rawValue(),
		MilestoneWildcardId.UPCOMING.rawValue());

	private static final List<String> ITERATION_TIMESTAMP_RAW_VALUES = Collections.singletonList(IterationWildcardId.CURRENT.rawValue());

	/**
	 * Defines whether a synced requirement should be moved after GitLab sync
	 * @param currentRequirementPath current path of the synced requirement
	 * @param isGitLabIssueStillInPerimeter whether the synced GitLab issue is still available in the perimeter
	 * @param gitLabIssue GitLab Issue data required to update synced requirement
	 * @param hasRemoteModifications whether the GitLab requirement has remote modification
	 * @return true if the requirement should be moved after GitLab sync
	 */
	public static boolean shouldMoveSyncedRequirement(
		@NotNull GitLabRemoteSynchronisation synchronisation,
		@NotNull String rootFolderPath,
		@NotNull String currentRequirementPath,
		boolean isGitLabIssueStillInPerimeter,
		@NotNull GitLabIssue gitLabIssue,
		boolean hasRemoteModifications) {

		// The guards below return false in order, and the path checks only run for modified issues
		// in iteration- or milestone-organised syncs.
		if (!hasRemoteModifications) {
			return false;
		}

		if (!isOrganisedByIterationOrMilestone(synchronisation)) {
			return false;
		}

		// An issue that left the perimeter is still considered only for a milestone hierarchy
		// filtered on started or upcoming milestones, or an iteration hierarchy filtered on the
		// current iteration.
		if (!isGitLabIssueStillInPerimeter && !isRestrictedToTimestampedIterationOrMilestone(synchronisation)) {
			return false;
		}

		// This is a substring test, not a prefix test, so the root path may match anywhere in the
		// current path.
		boolean isRequirementDescendantOfRootFolder = currentRequirementPath.contains(rootFolderPath);

		if (!isRequirementDescendantOfRootFolder) {
			return false;
		}

		// By design, if the tree is organized by milestone, the hierarchy doesn't go any deeper
		String groupFolderPath = SyncedRequirementPathHelper.buildGroupFolderPath(synchronisation,
			gitLabIssue, rootFolderPath);

		// This is the fallback result, used when neither missing-iteration nor missing-milestone
		// case applies.
		boolean isRequirementDescendantOfTargetGroupFolder = currentRequirementPath.contains(groupFolderPath + "/");

		// An issue without an iteration belongs directly in the root folder, so a requirement
		// still sitting in a subfolder must move.
		if (isOrganisedByIteration(synchronisation)
			&& issueHasNoIterationAndCurrentGroupFolderPathIsNotRootFolder(gitLabIssue, currentRequirementPath, rootFolderPath)) {
			return true;
		}

		if (isOrganisedByMilestone(synchronisation)
			&& issueHasNoMilestoneAndCurrentGroupFolderPathIsNotRootFolder(gitLabIssue, currentRequirementPath, rootFolderPath)) {
			return true;
		}

		// Example: root "R" and iteration "Sprint 1" give target "R/Sprint 1". A requirement at
		// "R/Sprint 2/Req" or "R/Sprint 10/Req" moves, one at "R/Sprint 1/Req" stays.
		return !isRequirementDescendantOfTargetGroupFolder;
	}

	private static boolean isOrganisedByIterationOrMilestone(@NotNull GitLabRemoteSynchronisation synchronisation) {
		return (Arrays.asList(SyncedRequirementHierarchy.ITERATION, SyncedRequirementHierarchy.MILESTONE).contains(synchronisation.getSyncedRequirementHierarchy()));
	}

	private static boolean isOrganisedByIteration(@NotNull GitLabRemoteSynchronisation synchronisation) {
		return SyncedRequirementHierarchy.ITERATION.equals(synchronisation.getSyncedRequirementHierarchy());
	}

	private static boolean isOrganisedByMilestone(@NotNull GitLabRemoteSynchronisation synchronisation) {
		return SyncedRequirementHierarchy.MILESTONE.equals(synchronisation.getSyncedRequirementHierarchy());
	}

	private static boolean issueHasNoMilestoneAndCurrentGroupFolderPathIsNotRootFolder(GitLabIssue issue, String currentRequirementPath, String rootFolderPath) {
		if (Objects.isNull(issue.getMilestone()) && currentGroupFolderPathIsNotRootFolder(currentRequirementPath, rootFolderPath)) {
			return true;
		}
		return false;
	}

	private static boolean issueHasNoIterationAndCurrentGroupFolderPathIsNotRootFolder(GitLabIssue issue, String currentRequirementPath, String rootFolderPath) {
		if ((Objects.isNull(issue.getIteration()) || Objects.isNull(issue.getIteration().getTitle())) && currentGroupFolderPathIsNotRootFolder(currentRequirementPath, rootFolderPath)) {
			return true;
		}
		return false;
	}

	/**
	 * Example: "R/Sprint 1/Req" has parent "R/Sprint 1", which is not "R", so the result is true.
	 * "R/Req" has parent "R", so the result is false.
	 */
	private static boolean currentGroupFolderPathIsNotRootFolder(String currentRequirementPath, String rootFolderPath) {
		String[] currentRequirementPathArray = currentRequirementPath.split("/");
		// Remove the requirement itself from the currentGroupFolderPath
		String[] currentGroupFolderPathArray = Arrays.copyOf(currentRequirementPathArray, currentRequirementPathArray.length - 1);
		String currentGroupFolderPath = String.join("/", currentGroupFolderPathArray);

		return !rootFolderPath.equals(currentGroupFolderPath);
	}

	/**
	 * @return whether the synchronisation is restricted to timestamped milestones (started or upcoming)
	 * or to the current iteration
	 */
	public static boolean isRestrictedToTimestampedIterationOrMilestone(@NotNull GitLabRemoteSynchronisation synchronisation) {
		if (!isRestrictedToTimestampedIteration(synchronisation) && !isRestrictedToTimestampedMilestone(synchronisation)) {
			return false;
		}

		return true;
	}

	private static boolean isRestrictedToTimestampedIteration(GitLabRemoteSynchronisation synchronisation) {

		// Only counts when the hierarchy is ITERATION and an ITERATION filter holds the
		// current-iteration wildcard.
		if (SyncedRequirementHierarchy.ITERATION.equals(synchronisation.getSyncedRequirementHierarchy()) &&
			synchronisation
				.getFilterValues()
				.stream()
				.filter(fv -> SynchronisationFilterValueId.ITERATION.name().equals(fv.getId()))
				.anyMatch(fv -> fv.getStringValues().stream().anyMatch(ITERATION_TIMESTAMP_RAW_VALUES::contains))) {
			return true;
		}

		return false;
	}

	private static boolean isRestrictedToTimestampedMilestone(GitLabRemoteSynchronisation synchronisation) {

		// Only counts when the hierarchy is MILESTONE and a MILESTONE filter holds a started or
		// upcoming wildcard.
		if (SyncedRequirementHierarchy.MILESTONE.equals(synchronisation.getSyncedRequirementHierarchy()) &&
			synchronisation
				.getFilterValues()
				.stream()
				.filter(fv -> SynchronisationFilterValueId.MILESTONE.name().equals(fv.getId()))
				.anyMatch(fv -> fv.getStringValues().stream().anyMatch(MILESTONE_TIMESTAMP_RAW_VALUES::contains))) {
			return true;
		}

		return false;
	}


	private RequirementHierarchyHelper() {
		throw new IllegalStateException("This class is not meant to be instantiated");
	}
}
