/*
 * Immutable value object for one GitLab issue, carrying its identifiers, text, dates, milestone,
 * iteration, labels, assignees and notes. The constructor derives the short id from the global id
 * through GitLabIssueHelper, so an issue can only exist with a well-formed global id. withPath is
 * the one way to change a value: it builds a copy that differs only in its path.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

import java.util.Date;
import java.util.List;

import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;

/**
 * POJO to transport GitLab issue data from GraphQL response to import plugin.
 */
public class GitLabIssue {
	private final String globalId;
	/**
	 * Derived, never passed in; GitLabIssueHelper.getKey returns this value.
	 */
	private final String id;
	/**
	 * Boxed for the getter, yet the constructor takes a primitive int, so it is never null.
	 */
	private final Integer iid;
	private final String title;
	private final String webUrl;
	private final Integer projectId;
	private final String path;
	private final String description;
	private final String author;
	private final Date createdAt;
	private final String updatedBy;
	private final Date updatedAt;
	/**
	 * The milestone keeps its due date and expiry, while the iteration is only a named reference.
	 */
	private final GitLabMilestone milestone;
	private final GitLabNamedReferenceDto iteration;
	private final String webPath;
	private final List<String> labels;
	private final Integer weight;
	private final Date dueDate;
	private final boolean confidential;
	private final boolean discussionLocked;
	private final String epic;
	/**
	 * These list references are final, but the lists are kept as passed, so the caller can still
	 * change their contents.
	 */
	private final List<String> assignees;
	private final List<GitLabNote> notes;


	public GitLabIssue(String globalId, int iid, String title, String webUrl, Integer projectId, String path,
					   String description, String author, Date createdAt, String updatedBy, Date updatedAt,
					   GitLabMilestone milestone, GitLabNamedReferenceDto iteration, String webPath, List<String> labels, Integer weight,
					   Date dueDate, boolean confidential, boolean discussionLocked, String epic,
					   List<String> assignees, List<GitLabNote> notes) {
		this.globalId = globalId;
		this.id = GitLabIssueHelper.extractIdFromGID(globalId);
		this.iid = iid;
		this.title = title;
		this.webUrl = webUrl;
		this.projectId = projectId;
		this.path = path;
		this.description = description;
		this.author = author;
		this.createdAt = createdAt;
		this.updatedBy = updatedBy;
		this.updatedAt = updatedAt;
		this.labels = labels;
		this.milestone = milestone;
		this.weight = weight;
		this.dueDate = dueDate;
		this.confidential = confidential;
		this.discussionLocked = discussionLocked;
		this.iteration = iteration;
		this.webPath = webPath;
		this.epic = epic;
		this.assignees = assignees;
		this.notes = notes;
	}

	public String getGlobalId() {
		return globalId;
	}

	public String getId() {
		return id;
	}

	public Integer getIid() {
		return iid;
	}

	public String getTitle() {
		return title;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public GitLabMilestone getMilestone() {
		return milestone;
	}

	public GitLabNamedReferenceDto getIteration() {
		return iteration;
	}

	public String getWebPath() {
		return webPath;
	}

	public String getPath() {
		return path;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public List<String> getLabels() {
		return labels;
	}

	public Integer getWeight() {
		return weight;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public boolean isConfidential() {
		return confidential;
	}

	public boolean isDiscussionLocked() {
		return discussionLocked;
	}

	public String getEpic() {
		return epic;
	}

	public List<String> getAssignees() {
		return assignees;
	}

	public List<GitLabNote> getNotes() {
		return notes;
	}

	/**
	 * Goes through the constructor again, so the id is re-derived from the same global id and
	 * every other field is shared with this issue.
	 */
	public GitLabIssue withPath(String path) {
		return new GitLabIssue(this.globalId, this.iid, this.title, this.webUrl, this.projectId, path, this.description,
			this.author, this.createdAt, this.updatedBy, this.updatedAt, this.milestone, this.iteration, this.webPath, this.labels,
			this.weight, this.dueDate, this.confidential, this.discussionLocked, this.epic, this.assignees, this.notes);
	}
}
