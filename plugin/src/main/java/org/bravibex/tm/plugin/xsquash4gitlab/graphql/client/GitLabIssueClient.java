package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import java.util.Optional;

import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabIssueConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetIssueByIdQuery;

/**
 * Looks up a single issue by its global id. Unlike the group client, it keeps its own GitLabClient
 * reference instead of extending AbstractGitLabClient.
 */
public class GitLabIssueClient {

	private final GitLabClient gitLabClient;

	public GitLabIssueClient(GitLabClient gitLabClient) {
		this.gitLabClient = gitLabClient;
	}

	/**
	 * Function to fetch single issue from GitLab
	 *
	 * @param globalId String - global issue ID in the form of gid://gitlab/Issue/1
	 * @return the issue if it was found, empty otherwise
	 */
	public Optional<GitLabIssue> findIssueByGlobalId(String globalId) {
		// The global id alone identifies the issue, so no group or project path is needed.
		GetIssueByIdQuery query = GetIssueByIdQuery.builder()
			.id(globalId)
			.build();

		return gitLabClient.executeAndConvert(query, GitLabIssueConverter::convertSingleIssue);
	}
}
