package org.bravibex.tm.plugin.xsquash4gitlab.domain;

/**
 * POJO to transport GitLab note data from GraphQL response to import plugin.
 */
public class GitLabNote {
	/**
	 * The GID is kept whole; unlike GitLabIssue, no short id is extracted.
	 */
	private final String globalId;
	private final String body;

	public GitLabNote(String globalId, String body) {
		this.globalId = globalId;
		this.body = body;
	}

	public String getGlobalId() {
		return globalId;
	}

	public String getBody() {
		return body;
	}
}
