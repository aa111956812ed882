/*
 * Static helpers that read an issue's key and strip the GitLab issue prefix from a global id.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

/**
 * Helper class to work on GitLabIssue instances.
 */
public class GitLabIssueHelper {
	public static final String GID_PREFIX = "gid://gitlab/Issue/";

	public static String getKey(GitLabIssue gitLabIssue) {
		return gitLabIssue.getId();
	}

	/**
	 * "gid://gitlab/Issue/852033" => "852033"
	 */
	public static String extractIdFromGID(String globalId) {
		// Rejecting these inputs here means GitLabIssue construction fails fast on a bad id.
		if (globalId == null || !globalId.startsWith(GID_PREFIX)) {
			throw new IllegalArgumentException(String.format("Malformed GID received : %s", globalId));
		}

		return globalId.replace(GID_PREFIX, "");
	}

	private GitLabIssueHelper() {
		throw new IllegalStateException("This class is not meant to be instantiated");
	}
}
