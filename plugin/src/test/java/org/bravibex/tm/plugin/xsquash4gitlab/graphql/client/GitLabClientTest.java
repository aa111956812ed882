/*
 * Checks GitLabClient end to end against one GitLabStandIn started for the whole class. The server
 * serves a copy of the test JSON, and the client comes from GitLabClientPool with a fixed token.
 * Each test drives one sub-client (project, group, issue or note) and compares titles, ids and
 * their order. Lists compare by order, so the assertions also fix the order of results across
 * pages. The data is shared, so the note written by the note test stays for the rest of the run.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.adapter.IssuesQueryBuilderAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabNote;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue.Operation;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValueId;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.issuesquery.GitLabIssueQueryFilterBuilders;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.gitlab.GitLabStandIn;

/**
 * The GitLab jobs, through GitLabClient as GitLabClientPool creates it, against the GitLab stand-in
 * serving src/test/resources/gitlab-data.json with pages of two nodes.
 */
class GitLabClientTest {

	@TempDir
	static Path dataDir;

	private static GitLabStandIn gitLab;
	private static GitLabClient client;

	@BeforeAll
	static void startGitLab() throws IOException {
		Path data = dataDir.resolve("gitlab-data.json");
		// The resource is copied so that writes made through the note client land in the temporary
		// file.
		try (InputStream in = GitLabClientTest.class.getResourceAsStream("/gitlab-data.json")) {
			Files.copy(in, data);
		}
		gitLab = GitLabStandIn.start(data, 0);
		// The client uses the address from getUrl, so it follows wherever the server started. Only
		// "test-token" is accepted here, and refusesAnUnknownToken relies on any other token being
		// refused.
		client = new GitLabClientPool().getClient(gitLab.getUrl() + "/api/graphql", "test-token");
	}

	@AfterAll
	static void stopGitLab() {
		gitLab.stop();
	}

	@Test
	void findsProjectAndGroupIdsByPath() {
		// Results are GitLab global ids. A path resolves only through the client of its own kind:
		// a group path given to the project client, or a project path given to the group client,
		// gives an empty Optional.
		assertEquals("gid://gitlab/Project/100", client.getProjectClient().getId("acme/shop").orElseThrow());
		assertEquals("gid://gitlab/Group/2", client.getGroupClient().getId("acme/sub").orElseThrow());
		assertTrue(client.getProjectClient().getId("acme").isEmpty());
		assertTrue(client.getGroupClient().getId("acme/shop").isEmpty());
	}

	@Test
	void readsProjectReferentialData() {
		GitLabProjectClient project = client.getProjectClient();
		// Project members are compared by displayed name, the full name followed by the username
		// in brackets; group members below are compared by bare username.
		assertEquals(List.of("Alice Doe (alice)"), project.getMembers("acme/shop").stream().map(u -> u.getDisplayedName()).collect(Collectors.toList()));
		assertEquals(List.of("doing"), project.getLabels("acme/shop"));
		assertEquals(List.of("v1", "v2"), titles(project.getMilestones("acme/shop")));
		assertEquals(List.of("Epic A"), titles(project.getEpics("acme/shop")));
		// the iterations of the project's group, over two pages
		assertEquals(List.of("Sprint 1", "Sprint 2", "Sprint 0"), titles(project.getIterations("acme/shop")));
		// Boards are compared by global id here, and by title in the group test.
		assertEquals(List.of("gid://gitlab/Board/50", "gid://gitlab/Board/51"), project.getBoards("acme/shop").stream()
			.map(GitLabNamedReferenceDto::getId).collect(Collectors.toList()));
	}

	@Test
	void readsGroupReferentialData() {
		GitLabGroupClient group = client.getGroupClient();
		assertEquals(List.of("alice", "bob"), group.getMembers("acme").stream().map(u -> u.getUsername()).collect(Collectors.toList()));
		assertEquals(List.of("bug", "feature"), group.getLabels("acme"));
		assertEquals(List.of("G1"), titles(group.getMilestones("acme")));
		assertEquals(List.of("Epic A"), titles(group.getEpics("acme")));
		// the group's first page, its descendant's iterations, then the group's next page
		assertEquals(List.of("Sprint 1", "Sprint 2", "Sub sprint", "Sprint 0"), titles(group.getIterations("acme")));
		assertEquals(List.of("Bugs"), titles(group.getBoards("acme")));
	}

	@Test
	void readsProjectIssuesOverSeveralPagesWithFilters() throws IOException {
		GitLabProjectClient project = client.getProjectClient();
		// A null board id makes the synchronisation a FILTER select. With no filters, all five
		// project issues come back across three pages of two.
		List<GitLabIssue> all = project.getProjectIssues(synchronisation("acme/shop", null));
		assertEquals(List.of("Login page", "Checkout", "Search box", "Cart", "Wishlist"), issueTitles(all));
		GitLabIssue login = all.get(0);
		// getId gives the numeric id, and getPath gives only the project's last path segment,
		// "shop" for "acme/shop".
		assertEquals("1000", login.getId());
		assertEquals("shop", login.getPath());
		assertEquals(List.of("bug", "doing"), login.getLabels());
		assertEquals("v1", login.getMilestone().getTitle());
		assertEquals("Sprint 1", login.getIteration().getTitle());
		assertEquals("Epic A", login.getEpic());
		assertEquals(List.of("Alice Doe"), login.getAssignees());
		assertEquals("First note", login.getNotes().get(0).getBody());
		assertEquals("/acme/shop/-/issues/1", login.getWebPath());

		// an issue with both labels comes back once
		assertEquals(List.of("Login page", "Search box", "Checkout"), issueTitles(project.getProjectIssues(synchronisation("acme/shop", null,
			filter(SynchronisationFilterValueId.LABEL, Operation.AT_LEAST_ONE, "bug", "feature")))));
		// NOT_EQUALS on a label drops every issue carrying it.
		assertEquals(List.of("Checkout", "Cart", "Wishlist"), issueTitles(project.getProjectIssues(synchronisation("acme/shop", null,
			filter(SynchronisationFilterValueId.LABEL, Operation.NOT_EQUALS, "bug")))));
		// Milestone and iteration filters take wildcard values such as STARTED and CURRENT, and
		// every filter of one synchronisation must hold at once.
		assertEquals(List.of("Cart", "Wishlist"), issueTitles(project.getProjectIssues(synchronisation("acme/shop", null,
			filter(SynchronisationFilterValueId.MILESTONE, Operation.EQUALS, "STARTED"),
			filter(SynchronisationFilterValueId.ITERATION, Operation.NOT_EQUALS, "CURRENT"),
			filter(SynchronisationFilterValueId.STATE, Operation.EQUALS, "opened")))));
		// EPIC takes an epic global id, and TITLE_AND_DESCRIPTION takes free search text.
		assertEquals(List.of("Login page"), issueTitles(project.getProjectIssues(synchronisation("acme/shop", null,
			filter(SynchronisationFilterValueId.EPIC, Operation.EQUALS, "gid://gitlab/Epic/30"),
			filter(SynchronisationFilterValueId.TITLE_AND_DESCRIPTION, Operation.EQUALS, "sign in")))));
		// WEIGHT is passed as text, and AUTHOR as a username.
		assertEquals(List.of("Checkout"), issueTitles(project.getProjectIssues(synchronisation("acme/shop", null,
			filter(SynchronisationFilterValueId.WEIGHT, Operation.NOT_EQUALS, "3"),
			filter(SynchronisationFilterValueId.AUTHOR, Operation.EQUALS, "bob")))));
	}

	@Test
	void readsGroupIssuesOfSubgroupsWithFilters() throws IOException {
		GitLabGroupClient group = client.getGroupClient();
		// A group query returns issues from the projects of its subgroups too, API auth among
		// them.
		List<GitLabIssue> bugs = group.getIssues(synchronisation("acme", null,
			filter(SynchronisationFilterValueId.LABEL, Operation.EQUALS, "bug")));
		assertEquals(List.of("Login page", "Search box", "API auth"), issueTitles(bugs));
		assertEquals("acme", bugs.get(2).getPath());
		// The three filters combine: labels by AT_LEAST_ONE, milestone other than v1, and open
		// state.
		assertEquals(List.of("API auth", "Checkout"), issueTitles(group.getIssues(synchronisation("acme", null,
			filter(SynchronisationFilterValueId.MILESTONE, Operation.NOT_EQUALS, "v1"),
			filter(SynchronisationFilterValueId.STATE, Operation.EQUALS, "opened"),
			filter(SynchronisationFilterValueId.LABEL, Operation.AT_LEAST_ONE, "bug", "feature")))));
		// ASSIGNEES matches on username.
		assertEquals(List.of("Checkout"), issueTitles(group.getIssues(synchronisation("acme", null,
			filter(SynchronisationFilterValueId.ASSIGNEES, Operation.EQUALS, "bob")))));
	}

	@Test
	void readsBoardIssuesWithTheBoardScopeAndNextPagesOfLists() throws IOException {
		// milestone v1 and assignee alice; the "doing" list holds three issues, one past its first page;
		// Login page, in the label lists doing and bug of each board, comes back once
		List<GitLabIssue> projectBoard = client.getProjectClient().getBoardIssues(synchronisation("acme/shop", "gid://gitlab/Board/50"));
		assertEquals(List.of("Login page", "Cart", "Wishlist"), issueTitles(projectBoard));
		assertTrue(projectBoard.stream().allMatch(issue -> "shop".equals(issue.getPath())));
		// the label bug, from the projects of the group and its subgroup, in lists doing, backlog, closed
		assertEquals(List.of("Login page", "API auth", "Search box"),
			issueTitles(client.getGroupClient().getBoardIssues(synchronisation("acme", "gid://gitlab/Board/40"))));
		// milestone wildcard UPCOMING
		assertEquals(List.of("Checkout"), issueTitles(client.getProjectClient().getBoardIssues(synchronisation("acme/shop", "gid://gitlab/Board/51"))));
		// A blank board id, here a single space, makes the group board query throw
		// UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, () -> client.getGroupClient().getBoardIssues(synchronisation("acme", " ")));
	}

	@Test
	void findsOneIssueByGlobalId() {
		// A lookup by global id also fills the numeric project id. An unknown global id gives an
		// empty Optional, not an exception.
		GitLabIssue issue = client.getIssueClient().findIssueByGlobalId("gid://gitlab/Issue/1010").orElseThrow();
		assertEquals("API auth", issue.getTitle());
		assertEquals("G1", issue.getMilestone().getTitle());
		assertEquals(101, issue.getProjectId());
		assertTrue(client.getIssueClient().findIssueByGlobalId("gid://gitlab/Issue/999").isEmpty());
	}

	@Test
	void createsThenUpdatesANote() throws IOException {
		GitLabNoteClient notes = client.getNoteClient();
		// updateNote keeps the global id returned by createNote. Checkout is the only issue
		// authored by bob, and it shows just the new body, so the update replaced the note rather
		// than adding one.
		GitLabNote created = notes.createNote("gid://gitlab/Issue/1001", "Tests: 1/2");
		GitLabNote updated = notes.updateNote(created.getGlobalId(), "Tests: 2/2");
		assertEquals(created.getGlobalId(), updated.getGlobalId());
		GitLabIssue checkout = client.getProjectClient().getProjectIssues(synchronisation("acme/shop", null,
			filter(SynchronisationFilterValueId.AUTHOR, Operation.EQUALS, "bob"))).get(0);
		assertEquals(List.of("Tests: 2/2"), checkout.getNotes().stream().map(GitLabNote::getBody).collect(Collectors.toList()));
		// Writing a note on an unknown issue throws instead of returning a note.
		assertThrows(RuntimeException.class, () -> notes.createNote("gid://gitlab/Issue/999", "lost"));
	}

	@Test
	void rejectsFiltersThatNoSingleQueryCarries() {
		IssuesQueryBuilderAdapter.ProjectBuilderAdapter builder = new IssuesQueryBuilderAdapter.ProjectBuilderAdapter();
		// appendFilters fills a single query builder. An unknown field such as DUE_DATE throws
		// IllegalArgumentException, while AT_LEAST_ONE on labels and ITERATION EQUALS CURRENT
		// throw UnsupportedOperationException, even though getProjectIssues accepted the former
		// above.
		assertThrows(IllegalArgumentException.class, () -> GitLabIssueQueryFilterBuilders.appendFilters(builder,
			List.of(new SynchronisationFilterValue("DUE_DATE", "date", null, List.of("2026-01-01"), Operation.EQUALS))));
		assertThrows(UnsupportedOperationException.class, () -> GitLabIssueQueryFilterBuilders.appendFilters(builder,
			List.of(filter(SynchronisationFilterValueId.LABEL, Operation.AT_LEAST_ONE, "bug"))));
		assertThrows(UnsupportedOperationException.class, () -> GitLabIssueQueryFilterBuilders.appendFilters(builder,
			List.of(filter(SynchronisationFilterValueId.ITERATION, Operation.EQUALS, "CURRENT"))));
	}

	@Test
	void refusesAnUnknownToken() {
		// A refused token shows up as an IllegalStateException whose message carries the HTTP
		// status 401.
		GitLabClient intruder = new GitLabClientPool().getClient(gitLab.getUrl() + "/api/graphql", "wrong");
		IllegalStateException refused = assertThrows(IllegalStateException.class, () -> intruder.getProjectClient().getId("acme/shop"));
		assertTrue(refused.getMessage().contains("401"));
	}

	/**
	 * A board id selects BOARD and is stored as the select value; a null board id selects FILTER.
	 * The filters become the synchronisation's filter list, possibly empty.
	 */
	private static GitLabRemoteSynchronisation synchronisation(String perimeter, String boardId, SynchronisationFilterValue... filters)
		throws IOException {
		RemoteSynchronisation remote = new RemoteSynchronisation();
		remote.setSelectType(boardId == null ? "FILTER" : "BOARD");
		remote.setSelectValue(boardId);
		GitLabRemoteSynchronisation synchronisation = new GitLabRemoteSynchronisation(remote);
		synchronisation.setPerimeter(perimeter);
		synchronisation.setFilterValues(Arrays.asList(filters));
		return synchronisation;
	}

	private static SynchronisationFilterValue filter(SynchronisationFilterValueId id, Operation operation, String... values) {
		// Every filter uses the enum constant's name as its field and the "multi-string" type,
		// with the values in the order given.
		return new SynchronisationFilterValue(id.name(), "multi-string", null, Arrays.asList(values), operation);
	}

	private static List<String> titles(List<GitLabNamedReferenceDto> references) {
		return references.stream().map(GitLabNamedReferenceDto::getTitle).collect(Collectors.toList());
	}

	private static List<String> issueTitles(List<GitLabIssue> issues) {
		return issues.stream().map(GitLabIssue::getTitle).collect(Collectors.toList());
	}
}
