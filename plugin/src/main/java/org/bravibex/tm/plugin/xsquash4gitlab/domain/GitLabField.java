/*
 * Enumerates the issue fields that can be mapped, each bound to the raw string that names it, such
 * as "milestoneTitle".
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

import java.util.Arrays;

/**
 * This enum lists the possible GitLab fields.
 */
public enum GitLabField {
	REFERENCE("reference"),
	TITLE("title"),
	DESCRIPTION("description"),
	AUTHOR("author"),
	CREATED_AT("createdAt"),
	UPDATED_BY("updatedBy"),
	UPDATED_AT("updatedAt"),
	LABELS("labels"),
	MILESTONE_TITLE("milestoneTitle"),
	MILESTONE_DUE_DATE("milestoneDueDate"),
	MILESTONE_EXPIRED("milestoneExpired"),
	WEIGHT("weight"),
	DUE_DATE("dueDate"),
	CONFIDENTIAL("confidential"),
	DISCUSSION_LOCKED("discussionLocked"),
	EPIC("epic"),
	ASSIGNEES("assignees");

	public final String rawValue;

	GitLabField(String rawValue) {
		this.rawValue = rawValue;
	}

	/**
	 * Uses an exact, case-sensitive match over all constants; "dueDate" gives DUE_DATE, while
	 * "DueDate", an unknown string or null throw IllegalArgumentException.
	 */
	public static GitLabField fromRawValue(String rawValue) {
		return Arrays.stream(GitLabField.values())
			.filter(gitLabField -> gitLabField.rawValue.equals(rawValue))
			.findFirst()
			.orElseThrow(() -> new IllegalArgumentException("Could not find corresponding GitLabField for: " + rawValue));
	}
}
