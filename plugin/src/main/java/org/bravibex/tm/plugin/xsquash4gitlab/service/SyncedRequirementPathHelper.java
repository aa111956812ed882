package org.bravibex.tm.plugin.xsquash4gitlab.service;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabMilestone;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;

public class SyncedRequirementPathHelper {

	/**
	 * Wraps both malformed-path failures into InvalidWebPathException, so callers handle a single
	 * exception type.
	 */
	public static String getRelativePathFromWebPath(String webPath) {
		try {
			return getRelativePathFromWebPathUnsafe(webPath);
		} catch (IllegalArgumentException | StringIndexOutOfBoundsException ex) {
			throw new InvalidWebPathException("Cannot convert webPath into relative target folder path", ex);
		}
	}

	private static String getRelativePathFromWebPathUnsafe(String webPath) {
		// Check the webPath format

		// The webPath is expected to contain "/-/", which separates the
		// namespace path from the rest of the path.
		// a valid webPath should be something like:
		// /namespace/projectName/-/blob/master/filepath.md
		// /namespace/groupName/subgroupName/-/epics/12

		int indexOfDiscriminator = webPath.indexOf("/-/");
		if (indexOfDiscriminator < 0) {
			throw new IllegalArgumentException(String.format("Received malformed webPath '%s'.", webPath));
		}
		// Example: "/ns/project/-/issues/3" gives "ns/project". The first character is dropped as
		// the leading slash. When "/-/" sits at index 0, substring throws
		// StringIndexOutOfBoundsException, which the caller wraps.
		return webPath.substring(1, indexOfDiscriminator);
	}

	/**
	 * ITERATION and MILESTONE yield bare titles, not full paths, and issues lacking one or with a
	 * null title are skipped. TREE yields namespace paths. Duplicates collapse in the set, and
	 * FLAT yields an empty set.
	 */
	public static Set<String> getTargetPaths(GitLabRemoteSynchronisation synchronisation, List<GitLabIssue> gitLabIssues) {
		Set<String> foldersToCreate = new HashSet<>();

		switch (synchronisation.getSyncedRequirementHierarchy()) {
			case ITERATION:

				foldersToCreate = gitLabIssues.stream()
					.map(GitLabIssue::getIteration)
					.filter(Objects::nonNull)
					.map(GitLabNamedReferenceDto::getTitle)
					.filter(Objects::nonNull)
					.collect(Collectors.toSet());

				break;
			case MILESTONE:

				foldersToCreate = gitLabIssues.stream()
					.map(GitLabIssue::getMilestone)
					.filter(Objects::nonNull)
					.map(GitLabMilestone::getTitle)
					.filter(Objects::nonNull)
					.collect(Collectors.toSet());
				break;
			case TREE:

				// A single malformed web path aborts the whole collection with
				// InvalidWebPathException.
				foldersToCreate = gitLabIssues.stream()
					.map(GitLabIssue::getWebPath)
					.map(SyncedRequirementPathHelper::getRelativePathFromWebPath)
					.collect(Collectors.toSet());

				break;
			case FLAT:
			default:
				// As this method is intended to return target paths to create
				// an empty set is the expected behavior for Flat & default cases
				break;
		}
		return foldersToCreate;
	}


	public static String buildRequirementPath(GitLabRemoteSynchronisation synchronisation, GitLabIssue gitLabIssue, String requirementName, String rootFolderPath) {
		return String.join("/",
			buildGroupFolderPath(synchronisation, gitLabIssue, rootFolderPath),
			requirementName);
	}

	/**
	 * Example: TREE with root "Root" and web path "/ns/proj/-/issues/1" gives "Root/ns/proj". TREE
	 * throws InvalidWebPathException on a malformed web path.
	 */
	public static String buildGroupFolderPath(@NotNull GitLabRemoteSynchronisation synchronisation, @NotNull GitLabIssue gitLabIssue, @NotNull String rootFolderPath) {
		switch (synchronisation.getSyncedRequirementHierarchy()) {
			case ITERATION:

				GitLabNamedReferenceDto iteration = gitLabIssue.getIteration();
				if (iteration != null && iteration.getTitle() != null) {
					return String.join("/", rootFolderPath, iteration.getTitle());
				}
				break;
			case MILESTONE:

				GitLabMilestone milestone = gitLabIssue.getMilestone();
				if (milestone != null) {
					return String.join("/", rootFolderPath, milestone.getTitle());
				}
				break;
			case TREE:

				return String.join("/", rootFolderPath, getRelativePathFromWebPath(gitLabIssue.getWebPath()));
			case FLAT:
				return rootFolderPath;
			default:
		}
		// Reached when the issue has no iteration, an iteration without title or no milestone, or
		// the hierarchy matches no case.
		// The requirement then stays in the root folder.
		return rootFolderPath;
	}

	private SyncedRequirementPathHelper() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}

	// Exceptions

	static class InvalidWebPathException extends RuntimeException {

		public InvalidWebPathException(String message, RuntimeException cause) {
			super(message, cause);
		}
	}
}
