/*
 * Mutable holder for the scope of a GitLab board: a milestone, an iteration, an assignee, a list
 * of labels and a weight. The constructor stores every argument as given, with no null checks, and
 * the setters replace single values.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

import java.util.List;

import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;

public class GitLabBoardScope {

	private GitLabNamedReferenceDto milestone;
	private GitLabNamedReferenceDto iteration;
	/**
	 * The list is kept by reference, so later changes the caller makes to it show up through
	 * getLabels.
	 */
	private List<GitLabNamedReferenceDto> labels;
	private GitLabNamedReferenceDto assignee;
	/**
	 * Boxed so that a scope without a weight can be represented by null.
	 */
	private Integer weight;

	public GitLabBoardScope(GitLabNamedReferenceDto milestone, GitLabNamedReferenceDto iteration,
							List<GitLabNamedReferenceDto> labels, GitLabNamedReferenceDto assignee, Integer weight) {
		this.milestone = milestone;
		this.iteration = iteration;
		this.labels = labels;
		this.assignee = assignee;
		this.weight = weight;
	}

	public GitLabNamedReferenceDto getMilestone() {
		return milestone;
	}

	public void setMilestone(GitLabNamedReferenceDto milestone) {
		this.milestone = milestone;
	}

	public GitLabNamedReferenceDto getIteration() {
		return iteration;
	}

	public void setIteration(GitLabNamedReferenceDto iteration) {
		this.iteration = iteration;
	}

	public List<GitLabNamedReferenceDto> getLabels() {
		return labels;
	}

	public void setLabels(List<GitLabNamedReferenceDto> labels) {
		this.labels = labels;
	}

	public GitLabNamedReferenceDto getAssignee() {
		return assignee;
	}

	public void setAssignee(GitLabNamedReferenceDto assignee) {
		this.assignee = assignee;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}
}
