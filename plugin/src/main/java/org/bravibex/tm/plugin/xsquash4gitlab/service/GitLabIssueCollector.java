package org.bravibex.tm.plugin.xsquash4gitlab.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;

/**
 * Keeps the issues that the synchronisations of one run fetched, by global id, for the reporting
 * that follows. An issue fetched twice is kept as last fetched.
 */
public class GitLabIssueCollector {

	private final Map<String, GitLabIssue> issuesByGlobalId = new HashMap<>();

	public void collectIssues(List<GitLabIssue> issues) {
		issues.forEach(issue -> issuesByGlobalId.put(issue.getGlobalId(), issue));
	}

	public ReadOnly readOnly() {
		return new ReadOnly(Collections.unmodifiableMap(issuesByGlobalId));
	}

	public static final class ReadOnly {
		private final Map<String, GitLabIssue> issuesByGlobalId;

		private ReadOnly(Map<String, GitLabIssue> issuesByGlobalId) {
			this.issuesByGlobalId = issuesByGlobalId;
		}

		public Optional<GitLabIssue> getIssue(String globalId) {
			return Optional.ofNullable(issuesByGlobalId.get(globalId));
		}
	}
}
