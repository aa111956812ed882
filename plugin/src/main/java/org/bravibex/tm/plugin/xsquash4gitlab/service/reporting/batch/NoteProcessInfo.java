/*
 * Immutable description of one note write, built only through the two factories. A null note id
 * marks a creation. Equality covers every field, so the Set that GitLabReportingScheduler receives
 * holds identical writes only once.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch;

import java.util.Objects;

/**
 * One note to write on a GitLab issue: a new note, or the new body of an existing note.
 */
public final class NoteProcessInfo {

	private final String issueGlobalId;
	private final String body;
	private final String noteGlobalId;

	private NoteProcessInfo(String issueGlobalId, String body, String noteGlobalId) {
		this.issueGlobalId = issueGlobalId;
		this.body = body;
		this.noteGlobalId = noteGlobalId;
	}

	public static NoteProcessInfo forCreation(String issueGlobalId, String body) {
		return new NoteProcessInfo(issueGlobalId, body, null);
	}

	public static NoteProcessInfo forUpdate(String issueGlobalId, String body, String noteGlobalId) {
		return new NoteProcessInfo(issueGlobalId, body, noteGlobalId);
	}

	/**
	 * Creation depends only on the note id being absent, so forUpdate given a null note id also
	 * counts as a creation.
	 */
	public boolean isCreation() {
		return noteGlobalId == null;
	}

	public String getIssueGlobalId() {
		return issueGlobalId;
	}

	public String getBody() {
		return body;
	}

	public String getNoteGlobalId() {
		return noteGlobalId;
	}

	/**
	 * Two creations with the same issue and body are equal, which lets a set drop the second one.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		NoteProcessInfo that = (NoteProcessInfo) o;
		return Objects.equals(issueGlobalId, that.issueGlobalId) && Objects.equals(body, that.body)
			&& Objects.equals(noteGlobalId, that.noteGlobalId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(issueGlobalId, body, noteGlobalId);
	}
}
