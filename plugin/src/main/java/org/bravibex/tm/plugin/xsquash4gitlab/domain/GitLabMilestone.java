/*
 * Immutable holder for one milestone: id, title, due date and an expired flag.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

import java.util.Date;

/**
 * POJO to transport GitLab milestone from GraphQL query to import plugin.
 */
public class GitLabMilestone {
	private final String id;
	private final String title;
	/**
	 * May hold null, as the constructor does not check it; the expired flag is stored as given,
	 * not computed from this date.
	 */
	private final Date dueDate;
	private final boolean expired;

	public GitLabMilestone(String id, String title, Date dueDate, boolean expired) {
		this.id = id;
		this.title = title;
		this.dueDate = dueDate;
		this.expired = expired;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public boolean isExpired() {
		return expired;
	}
}
