/*
 * Creates and updates notes on GitLab issues through GraphQL mutations run by a GitLabClient. Both
 * public methods build their mutation from a global id and a body, execute it, and convert the
 * returned payload in the same way. A missing payload, a missing error list or any error entry
 * throws through checkNoErrors, and so does a payload that carries no note. Otherwise the note's
 * id and body are extracted into a GitLabNote.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import java.util.List;
import java.util.Optional;

import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabConverters;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabNote;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.CreateNoteMutation;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.UpdateNoteMutation;

/**
 * Writes notes on GitLab issues, by global ids.
 */
public class GitLabNoteClient {

	private final GitLabClient gitLabClient;

	public GitLabNoteClient(GitLabClient gitLabClient) {
		this.gitLabClient = gitLabClient;
	}

	/**
	 * @param issueGlobalId global id of the issue, in the form gid://gitlab/Issue/1
	 * @return the created note
	 */
	public GitLabNote createNote(String issueGlobalId, String body) {
		CreateNoteMutation mutation = CreateNoteMutation.builder().noteableId(issueGlobalId).body(body).build();
		return gitLabClient.executeAndConvert(mutation, data -> {
			CreateNoteMutation.CreateNote payload = data.createNote();
			// A null payload passes null errors, which throws, so the payload.note() call below is
			// only reached when the payload exists.
			checkNoErrors(payload == null ? null : payload.errors(), issueGlobalId);
			// GitLab can accept the mutation with an empty error list yet return no note; that
			// case is turned into an exception instead of a null result.
			return Optional.ofNullable(payload.note())
				.map(note -> GitLabConverters.extractGitLabNote(note, CreateNoteMutation.Note::id, CreateNoteMutation.Note::body))
				.orElseThrow(() -> GitLabConverters.exception("No note was created on " + issueGlobalId));
		});
	}

	/**
	 * @param noteGlobalId global id of the note, in the form gid://gitlab/Note/1
	 * @return the updated note
	 */
	public GitLabNote updateNote(String noteGlobalId, String body) {
		UpdateNoteMutation mutation = UpdateNoteMutation.builder().id(noteGlobalId).body(body).build();
		return gitLabClient.executeAndConvert(mutation, data -> {
			UpdateNoteMutation.UpdateNote payload = data.updateNote();
			// Same guard as in createNote: it protects payload.note() below from a null payload.
			checkNoErrors(payload == null ? null : payload.errors(), noteGlobalId);
			return Optional.ofNullable(payload.note())
				.map(note -> GitLabConverters.extractGitLabNote(note, UpdateNoteMutation.Note::id, UpdateNoteMutation.Note::body))
				.orElseThrow(() -> GitLabConverters.exception("Note " + noteGlobalId + " was not updated"));
		});
	}

	/**
	 * Only an empty list passes: a null list is treated as a refusal too. The message prints the
	 * list as given, so a null list shows as null.
	 */
	private static void checkNoErrors(List<String> errors, String globalId) {
		if (errors == null || !errors.isEmpty()) {
			throw GitLabConverters.exception("GitLab refused the note on " + globalId + ": " + errors);
		}
	}
}
