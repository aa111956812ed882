/*
 * Mutable bean collecting the lookup data of one GitLab perimeter, with one list per kind of item,
 * each filled through its own setter. Fields start as null and stay null until set, so an unset
 * list is not the same as an empty one.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.controller.dto;

import java.util.List;

public class GitLabPerimeterInfoDto {
	private List<GitLabUserDto> users;
	/**
	 * Labels are kept as plain strings. The milestones, iterations, epics and boards below are
	 * reference objects instead.
	 */
	private List<String> labels;
	private List<GitLabNamedReferenceDto> milestones;
	private List<GitLabNamedReferenceDto> iterations;
	private List<GitLabNamedReferenceDto> epics;
	private List<GitLabNamedReferenceDto> boards;

	public List<GitLabUserDto> getUsers() {
		return users;
	}

	/**
	 * @param users the list of users of the perimeter
	 */
	public void setUsers(List<GitLabUserDto> users) {
		this.users = users;
	}

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	public List<GitLabNamedReferenceDto> getMilestones() {
		return milestones;
	}

	public void setMilestones(List<GitLabNamedReferenceDto> milestones) {
		this.milestones = milestones;
	}

	public List<GitLabNamedReferenceDto> getIterations() {
		return iterations;
	}

	public void setIterations(List<GitLabNamedReferenceDto> iterations) {
		this.iterations = iterations;
	}

	public List<GitLabNamedReferenceDto> getEpics() {
		return epics;
	}

	public void setEpics(List<GitLabNamedReferenceDto> epics) {
		this.epics = epics;
	}

	public List<GitLabNamedReferenceDto> getBoards() {
		return boards;
	}

	public void setBoards(List<GitLabNamedReferenceDto> boards) {
		this.boards = boards;
	}
}
