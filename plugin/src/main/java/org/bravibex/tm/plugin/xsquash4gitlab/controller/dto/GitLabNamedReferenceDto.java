package org.bravibex.tm.plugin.xsquash4gitlab.controller.dto;

/**
 * A GitLab entity reduced to its id and its title.
 */
public class GitLabNamedReferenceDto {

	private final String id;
	private final String title;

	public GitLabNamedReferenceDto(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
