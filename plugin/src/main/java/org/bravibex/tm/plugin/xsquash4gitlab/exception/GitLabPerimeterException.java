package org.bravibex.tm.plugin.xsquash4gitlab.exception;

/**
 * The perimeter is neither a project nor a group on the GitLab server.
 */
public class GitLabPerimeterException extends RuntimeException {

	public GitLabPerimeterException(String perimeter) {
		super("Unknown GitLab project or group: " + perimeter);
	}
}
