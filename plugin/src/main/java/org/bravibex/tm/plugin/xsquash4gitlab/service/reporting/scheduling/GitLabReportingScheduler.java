package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.scheduling;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabNoteClient;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.NoteProcessInfo;

/**
 * Writes the reporting notes, each through the note client of its GitLab server. A note that
 * GitLab refuses is logged and the others are still written.
 */
@Component
public class GitLabReportingScheduler {

	private static final Logger LOGGER = LoggerFactory.getLogger(GitLabReportingScheduler.class);

	public void collectNoteProcessInfos(Map<GitLabClient, Set<NoteProcessInfo>> noteProcessInfosByClient) {
		noteProcessInfosByClient.forEach((client, noteProcessInfos) -> {
			GitLabNoteClient noteClient = client.getNoteClient();
			noteProcessInfos.forEach(info -> {
				try {
					if (info.isCreation()) {
						noteClient.createNote(info.getIssueGlobalId(), info.getBody());
					} else {
						noteClient.updateNote(info.getNoteGlobalId(), info.getBody());
					}
				} catch (RuntimeException e) {
					LOGGER.error(String.format("Could not write the reporting note on %s", info.getIssueGlobalId()), e);
				}
			});
		});
	}
}
