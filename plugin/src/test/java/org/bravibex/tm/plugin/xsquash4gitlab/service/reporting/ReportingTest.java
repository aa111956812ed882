/*
 * Checks the test-status notes that a synchronisation run writes on GitLab issues. Each test
 * builds a fresh HostContext in its own temporary directory, and teardown closes it and resets the
 * default locale. Notes are read back from the issue JSON that host.gitLabData returns and are
 * told apart from the seed's notes by their signature text.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting;

import static org.bravibex.tm.plugin.xsquash4gitlab.HostContext.issue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.fasterxml.jackson.databind.JsonNode;

import org.bravibex.tm.plugin.xsquash4gitlab.HostContext;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.UserConfiguration;
import org.bravibex.tm.plugin.xsquash4gitlab.repository.PluginRequirementDao;
import org.bravibex.tm.plugin.xsquash4gitlab.service.SynchronisationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * The test-status notes that a synchronisation run writes on the GitLab issues, with the seed's
 * four synchronisations on one server.
 */
class ReportingTest {

	/**
	 * The English footer of every reporting note, used to pick those notes out of an issue's
	 * notes.
	 */
	private static final String SIGNATURE = "_Reported by the test management server._";

	@TempDir
	Path dataDir;

	private HostContext host;

	@AfterEach
	void stopHost() {
		host.close();
		// Resetting to null brings back the JVM default locale, so the French test cannot change
		// later tests.
		LocaleContextHolder.setDefaultLocale(null);
	}

	@Test
	void notesAreCreatedThenLeftAloneThenUpdatedWhenFiguresChange() throws Exception {
		host = new HostContext(dataDir);
		synchronise();

		// every synchronised issue, of every synchronisation of the server, gets one note
		for (int issue : new int[] {1000, 1001, 1002, 1003, 1004, 1010}) {
			assertEquals(1, reportingNotes(issue).size(), "issue " + issue);
		}
		String checkout = reportingNotes(1001).get(0).path("body").asText();
		assertTrue(checkout.startsWith(":pencil2: **Test status: In design**"), checkout);
		// Checkout has no test cases yet, so each ratio shows as 0% of 0/0.
		assertTrue(checkout.contains("| 0% (0/0) | 0% (0/0) | 0% (0/0) |"), checkout);
		String login = reportingNotes(1000).get(0).path("body").asText();
		// Issue 1000 is selected by three synchronisations, so its note links three requirements,
		// each under the callback URL's requirement workspace.
		assertTrue(login.matches("(?s).*Requirements: \\[\\d+]\\(http://localhost:8080/tm/requirement-workspace/requirement/\\d+/content\\), "
			+ "\\[\\d+]\\(.*\\), \\[\\d+]\\(.*\\)\n.*"), login);

		synchronise();
		// A second run with unchanged figures leaves the note's body exactly as it was.
		assertEquals(List.of(checkout), bodies(1001));

		// Sets the figures on every requirement of Checkout: written 2/2 gives 100%, executed 1/2
		// gives 50% and passed 1/1 gives 100%, as the assertion below expects.
		host.sql("UPDATE REQUIREMENT SET LINKED_TEST_CASES = 2, WRITTEN_TEST_CASES = 2, EXECUTED_TEST_CASES = 1, PASSED_TEST_CASES = 1 "
			+ "WHERE REFERENCE = 'acme/shop#2'");
		synchronise();
		String updated = bodies(1001).get(0);
		assertTrue(updated.startsWith(":arrow_forward: **Test status: Validation in progress**"), updated);
		assertTrue(updated.contains("| 100% (2/2) | 50% (1/2) | 100% (1/1) |"), updated);
		// Still one note: the run edits its existing note rather than adding a second one.
		assertEquals(1, reportingNotes(1001).size());
	}

	@Test
	void noNoteWithoutCallbackUrlOrWhenTheProjectTurnsReportingOff() throws Exception {
		host = new HostContext(dataDir);
		// Without the callbackurl row the run writes no note.
		host.sql("DELETE FROM CORE_CONFIG WHERE STR_KEY = 'callbackurl'");
		synchronise();
		assertTrue(reportingNotes(1001).isEmpty());

		// Restored with the same URL that the requirement links in the first test use.
		host.sql("INSERT INTO CORE_CONFIG (STR_KEY, STR_VALUE) VALUES ('callbackurl', 'http://localhost:8080/tm')");
		UserConfiguration reportingOff = new UserConfiguration();
		reportingOff.setTestReportingEnabled(false);
		// Replaces project 1's configuration with one that turns reporting off, so no note is
		// written even with the callback URL back.
		host.bean(PluginRequirementDao.class).storeConfigurationForProject(1L, reportingOff);
		synchronise();
		assertTrue(reportingNotes(1001).isEmpty());
	}

	@Test
	void notesUseTheFrenchTemplateWhenTheHostIsFrench() throws Exception {
		// The default locale is set before the host is built, so the host starts in French.
		LocaleContextHolder.setDefaultLocale(Locale.FRENCH);
		host = new HostContext(dataDir);
		synchronise();

		String checkout = bodies(1001).get(0);
		assertTrue(checkout.startsWith(":pencil2: **Statut des tests : En conception**"), checkout);
		assertTrue(checkout.endsWith("_Rapporté par le serveur de gestion des tests._\n"), checkout);
	}

	private void synchronise() {
		host.bean(SynchronisationService.class).performSynchronisation();
	}

	private List<String> bodies(int issueId) throws Exception {
		List<String> bodies = new ArrayList<>();
		reportingNotes(issueId).forEach(note -> bodies.add(note.path("body").asText()));
		return bodies;
	}

	/** The notes of the issue that are not the data file's own. */
	private List<JsonNode> reportingNotes(int issueId) throws Exception {
		List<JsonNode> notes = new ArrayList<>();
		// An empty callback leaves the GitLab data unchanged, and gitLabData returns that data to
		// read from.
		issue(host.gitLabData(data -> { }), issueId).path("notes").forEach(note -> {
			// French notes lack the English signature, so their own word is matched as well.
			if (note.path("body").asText().contains(SIGNATURE) || note.path("body").asText().contains("Rapporté")) {
				notes.add(note);
			}
		});
		return notes;
	}
}
