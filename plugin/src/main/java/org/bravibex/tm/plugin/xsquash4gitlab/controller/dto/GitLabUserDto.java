package org.bravibex.tm.plugin.xsquash4gitlab.controller.dto;

/**
 * A GitLab user: the username and the name that the configuration page displays.
 */
public class GitLabUserDto {

	private final String username;
	private final String displayedName;

	public GitLabUserDto(String username, String displayedName) {
		this.username = username;
		this.displayedName = displayedName;
	}

	public String getUsername() {
		return username;
	}

	public String getDisplayedName() {
		return displayedName;
	}
}
