/*
 * Turns the results of GitLab GraphQL queries into GitLabIssue domain objects. The queries are
 * project issues, group issues, project and group board issues, one board list's issues, and a
 * single issue by id. Each public entry point first pulls the path and the issue node list out of
 * the response, throwing through GitLabConverters.exception when a required level is absent. It
 * then maps each node through a per-query builder that calls overloaded helpers for milestone,
 * iteration, labels, epic, assignees and notes. The two board conversions also return, per board
 * list, the cursor where its first page ended. Everything is static and keeps no state between
 * calls.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabMilestone;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabNote;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetBoardListIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupFilteredBoardIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetIssueByIdQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectFilteredBoardIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIssuesQuery;

/**
 * Every helper is overloaded once per generated query type, because each query has its own nested
 * node classes even where the fields match; a field added to GitLabIssue has to be filled in each
 * builder below.
 */
public class GitLabIssueConverter {

	/**
	 * Fails if the project, its path, its issue connection or that connection's node list is null.
	 * An empty node list gives an empty result, and issues come back in the order the response
	 * lists them.
	 */
	public static List<GitLabIssue> convertProjectIssues(GetProjectIssuesQuery.Data projectIssuesQueryData) {

		// project() is read twice; with no project, the path lookup throws first, so the path
		// message is the one reported.
		var projectPath = Optional.ofNullable(projectIssuesQueryData.project())
			.map(GetProjectIssuesQuery.Project::path)
			.orElseThrow(() -> GitLabConverters.exception("Could not retrieve path for project"));

		var gitLabIssueDtos = Optional.ofNullable(projectIssuesQueryData.project())
			.map(GetProjectIssuesQuery.Project::issues)
			.map(GetProjectIssuesQuery.Issues::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received invalid project issues data"));

		// Every issue of the response is given the same project path.
		return gitLabIssueDtos.stream().map((dto) -> convertOneProjectIssue(dto, projectPath)).collect(Collectors.toList());
	}

	/**
	 * Builds one issue; the argument order has to follow the GitLabIssue constructor. The iid
	 * arrives as a string and is parsed, so "42" becomes 42, while a non-numeric iid makes
	 * Integer.parseInt throw and aborts the whole list. Author, createdAt and updatedAt are
	 * dereferenced without null checks, so they are required here.
	 */
	private static GitLabIssue convertOneProjectIssue(GetProjectIssuesQuery.Node node, String projectPath) {

		// An issue nobody has updated gets an empty updater name rather than null.
		var updatedBy = Optional.ofNullable(node.updatedBy())
			.map(GetProjectIssuesQuery.UpdatedBy::username)
			.orElse("");
		// Timestamps go through toString of the GraphQL scalar into DateConverter.parseDateTime,
		// while the due date goes through retrieveDate and may stay null.
		return new GitLabIssue(
			node.id(),
			Integer.parseInt(node.iid()),
			node.title(),
			node.webUrl(),
			node.projectId(),
			projectPath,
			node.descriptionHtml(),
			node.author().username(),
			DateConverter.parseDateTime(node.createdAt().toString()),
			updatedBy,
			DateConverter.parseDateTime(node.updatedAt().toString()),
			extractMilestone(node),
			extractIteration(node),
			node.webPath(),
			extractLabels(node),
			node.weight(),
			retrieveDate(node.dueDate()),
			node.confidential(),
			node.discussionLocked(),
			extractEpicTitle(node),
			extractAssignees(node),
			extractNotes(node)
		);
	}

	/**
	 * notes() itself is dereferenced; only a null node list inside it falls back to an empty list.
	 * Each note is built by GitLabConverters.extractGitLabNote from the note's id and body
	 * accessors.
	 */
	private static List<GitLabNote> extractNotes(GetProjectIssuesQuery.Node node) {
		return Optional.ofNullable(node.notes().nodes())
			.map(nodes -> nodes.stream()
				.map(noteNode -> GitLabConverters.extractGitLabNote(noteNode, GetProjectIssuesQuery.Node3::id, GetProjectIssuesQuery.Node3::body))
				.collect(Collectors.toList())
			)
			.orElse(Collections.emptyList());
	}

	/**
	 * Unlike notes, a missing label connection or node list throws. Blank titles are dropped, so
	 * titles "bug", " " and "ui" give ["bug", "ui"].
	 */
	private static List<String> extractLabels(GetProjectIssuesQuery.Node node) {
		var issueLabels = Optional.ofNullable(node.labels())
			.map(GetProjectIssuesQuery.Labels::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received invalid project issue data for labels"));

		return issueLabels.stream()
			.map(GetProjectIssuesQuery.Node1::title)
			.filter(StringUtils::isNotBlank)
			.collect(Collectors.toList());
	}

	/**
	 * Returns null when the issue has no milestone; the milestone due date may itself be null
	 * through retrieveDate.
	 */
	private static GitLabMilestone extractMilestone(GetProjectIssuesQuery.Node node) {
		GetProjectIssuesQuery.Milestone queryMilestone = node.milestone();
		if (queryMilestone != null) {
			return new GitLabMilestone(
				queryMilestone.id(), queryMilestone.title(), retrieveDate(queryMilestone.dueDate()), queryMilestone.expired());
		} else {
			return null;
		}
	}

	/**
	 * The null-tolerant mapping to an id/title reference is left to
	 * GitLabConverters.extractNamedReference, given this query's accessors.
	 */
	private static GitLabNamedReferenceDto extractIteration(GetProjectIssuesQuery.Node node) {
		return GitLabConverters.extractNamedReference(node.iteration(), GetProjectIssuesQuery.Iteration::id, GetProjectIssuesQuery.Iteration::title);
	}

	/**
	 * An issue without an epic gets an empty title, not null.
	 */
	private static String extractEpicTitle(GetProjectIssuesQuery.Node node) {
		return Optional.ofNullable(node.epic())
			.map(GetProjectIssuesQuery.Epic::title)
			.orElse("");
	}

	/**
	 * Assignees are reported by their name field, not their username, and blank names are filtered
	 * out; a missing assignee connection throws.
	 */
	private static List<String> extractAssignees(GetProjectIssuesQuery.Node node) {
		var issueAssignees = Optional.ofNullable(node.assignees())
			.map(GetProjectIssuesQuery.Assignees::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received invalid project issue data for assignees"));

		return issueAssignees.stream()
			.map(GetProjectIssuesQuery.Node2::name)
			.filter(StringUtils::isNotBlank)
			.collect(Collectors.toList());
	}

	/**
	 * Fails if the project or its path is missing, and also if the board, its lists or the list
	 * node list is missing. The result holds the issues of all lists in one list, plus each list's
	 * end cursor.
	 */
	public static BoardIssuesFirstPageResult convertProjectBoardIssues(GetProjectFilteredBoardIssuesQuery.Data data) {
		var projectPath = Optional.ofNullable(data.project())
			.map(GetProjectFilteredBoardIssuesQuery.Project::path)
			.orElseThrow(() -> GitLabConverters.exception("Could not retrieve path for project board"));

		List<GetProjectFilteredBoardIssuesQuery.Node> boardListNodes = Optional.ofNullable(data.project())
			.map(GetProjectFilteredBoardIssuesQuery.Project::board)
			.map(GetProjectFilteredBoardIssuesQuery.Board::lists)
			.map(GetProjectFilteredBoardIssuesQuery.Lists::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received invalid group board issues data"));

		// Lists whose issue connection or node list is null are skipped, not treated as errors.
		// Lists A with two issues and B with null issues yield two issues, in list order.
		List<GitLabIssue> gitLabIssues = boardListNodes.stream()
			.map(GetProjectFilteredBoardIssuesQuery.Node::issues)
			.filter(Objects::nonNull)
			.map(GetProjectFilteredBoardIssuesQuery.Issues::nodes)
			.filter(Objects::nonNull)
			.flatMap(Collection::stream)
			.map((dto) -> convertOneProjectBoardIssue(dto, projectPath))
			.collect(Collectors.toList());

		// Every list appears in the cursor map, even one skipped above, with an empty Optional
		// when no cursor is available. Two lists with the same id would make Collectors.toMap
		// throw IllegalStateException.
		Map<String, Optional<String>> endCursorByBoardListId = boardListNodes.stream().collect(Collectors.toMap(
			GetProjectFilteredBoardIssuesQuery.Node::id,
			GitLabIssueConverter::extractEndCursor));

		return new BoardIssuesFirstPageResult(gitLabIssues, endCursorByBoardListId);
	}

	/**
	 * Optional.of needs a non-null list node. The result is empty as soon as the issues, the
	 * pageInfo or the endCursor is null; otherwise it holds the cursor string.
	 */
	private static Optional<String> extractEndCursor(GetProjectFilteredBoardIssuesQuery.Node boardListNode) {
		return Optional.of(boardListNode)
			.map(GetProjectFilteredBoardIssuesQuery.Node::issues)
			.map(GetProjectFilteredBoardIssuesQuery.Issues::pageInfo)
			.map(GetProjectFilteredBoardIssuesQuery.PageInfo::endCursor);
	}

	/**
	 * Result of a board fetch: the flattened issues and a map from board list id to that list's
	 * end cursor. Both fields are public and final, and hold the references passed to the
	 * constructor.
	 */
	public static class BoardIssuesFirstPageResult {
		public final List<GitLabIssue> gitLabIssues;
		public final Map<String, Optional<String>> endCursorByBoardListId;

		public BoardIssuesFirstPageResult(List<GitLabIssue> gitLabIssues, Map<String, Optional<String>> endCursorByBoardListId) {
			this.gitLabIssues = gitLabIssues;
			this.endCursorByBoardListId = endCursorByBoardListId;
		}
	}

	/**
	 * Same mapping as for project issues, applied to the board query's issue node type, with the
	 * project path taken from the board response.
	 */
	private static GitLabIssue convertOneProjectBoardIssue(GetProjectFilteredBoardIssuesQuery.Node1 issueDto, String projectPath) {
		String updatedBy = Optional.ofNullable(issueDto.updatedBy())
			.map(GetProjectFilteredBoardIssuesQuery.UpdatedBy::username)
			.orElse("");
		return new GitLabIssue(
			issueDto.id(),
			Integer.parseInt(issueDto.iid()),
			issueDto.title(),
			issueDto.webUrl(),
			issueDto.projectId(),
			projectPath,
			issueDto.descriptionHtml(),
			issueDto.author().username(),
			DateConverter.parseDateTime(issueDto.createdAt().toString()),
			updatedBy,
			DateConverter.parseDateTime(issueDto.updatedAt().toString()),
			extractGitLabMilestone(issueDto),
			extractIteration(issueDto),
			issueDto.webPath(),
			extractLabels(issueDto),
			issueDto.weight(),
			retrieveDate(issueDto.dueDate()),
			issueDto.confidential(),
			issueDto.discussionLocked(),
			extractEpicTitle(issueDto),
			extractAssignees(issueDto),
			extractNotes(issueDto)
		);
	}

	/**
	 * Only a null node list yields an empty list; a null notes() is not guarded.
	 */
	private static List<GitLabNote> extractNotes(GetProjectFilteredBoardIssuesQuery.Node1 issueDto) {
		return Optional.ofNullable(issueDto.notes().nodes())
			.map(nodes -> nodes.stream()
				.map(noteNode -> GitLabConverters.extractGitLabNote(noteNode, GetProjectFilteredBoardIssuesQuery.Node4::id, GetProjectFilteredBoardIssuesQuery.Node4::body))
				.collect(Collectors.toList()))
			.orElse(Collections.emptyList());
	}

	/**
	 * A missing label connection throws; blank label titles are dropped.
	 */
	private static List<String> extractLabels(GetProjectFilteredBoardIssuesQuery.Node1 issueDto) {
		var issueLabels = Optional.ofNullable(issueDto.labels())
			.map(GetProjectFilteredBoardIssuesQuery.Labels::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received invalid project board issues data for labels"));

		return issueLabels.stream()
			.map(GetProjectFilteredBoardIssuesQuery.Node2::title)
			.filter(StringUtils::isNotBlank)
			.collect(Collectors.toList());
	}

	/**
	 * Returns null for an issue without milestone.
	 */
	private static GitLabMilestone extractGitLabMilestone(GetProjectFilteredBoardIssuesQuery.Node1 issueDto) {
		GetProjectFilteredBoardIssuesQuery.Milestone queryMilestone = issueDto.milestone();
		if (queryMilestone != null) {
			return new GitLabMilestone(
				queryMilestone.id(), queryMilestone.title(), retrieveDate(queryMilestone.dueDate()), queryMilestone.expired());
		} else {
			return null;
		}
	}

	/**
	 * Delegates the iteration, possibly null, to the shared named-reference helper.
	 */
	private static GitLabNamedReferenceDto extractIteration(GetProjectFilteredBoardIssuesQuery.Node1 issueDto) {
		return GitLabConverters.extractNamedReference(issueDto.iteration(), GetProjectFilteredBoardIssuesQuery.Iteration::id, GetProjectFilteredBoardIssuesQuery.Iteration::title);
	}

	/**
	 * No epic gives an empty title.
	 */
	private static String extractEpicTitle(GetProjectFilteredBoardIssuesQuery.Node1 issueDto) {
		return Optional.ofNullable(issueDto.epic())
			.map(GetProjectFilteredBoardIssuesQuery.Epic::title)
			.orElse("");
	}

	/**
	 * Collects non-blank assignee names; a missing assignee connection throws.
	 */
	private static List<String> extractAssignees(GetProjectFilteredBoardIssuesQuery.Node1 issueDto) {
		var issueAssignees = Optional.ofNullable(issueDto.assignees())
			.map(GetProjectFilteredBoardIssuesQuery.Assignees::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received invalid project board issue data for assignees"));

		return issueAssignees.stream()
			.map(GetProjectFilteredBoardIssuesQuery.Node3::name)
			.filter(StringUtils::isNotBlank)
			.collect(Collectors.toList());
	}

	/**
	 * Same checks as the project variant, but on the group response; the group path is what each
	 * issue receives as its path.
	 */
	public static List<GitLabIssue> convertGroupIssues(GetGroupIssuesQuery.Data groupIssuesQueryData) {
		var groupPath = Optional.ofNullable(groupIssuesQueryData.group())
			.map(GetGroupIssuesQuery.Group::path)
			.orElseThrow(() -> GitLabConverters.exception("Could not retrieve path for group"));

		var gitLabIssueDtos = Optional.ofNullable(groupIssuesQueryData.group())
			.map(GetGroupIssuesQuery.Group::issues)
			.map(GetGroupIssuesQuery.Issues::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received invalid group issues data"));

		// Each issue gets the group path, not the path of the project it belongs to; issues from
		// several projects all share it.
		return gitLabIssueDtos.stream().map((dto) -> convertOneGroupIssue(dto, groupPath)).collect(Collectors.toList());
	}

	/**
	 * Builds one group issue; the projectId still comes from the node itself, so it identifies the
	 * owning project even though the path is the group's.
	 */
	private static GitLabIssue convertOneGroupIssue(GetGroupIssuesQuery.Node issueDto, String groupPath) {
		var updatedBy = Optional.ofNullable(issueDto.updatedBy())
			.map(GetGroupIssuesQuery.UpdatedBy::username)
			.orElse("");
		// groupPath fills the slot the project conversions fill with the project path.
		return new GitLabIssue(
			issueDto.id(),
			Integer.parseInt(issueDto.iid()),
			issueDto.title(),
			issueDto.webUrl(),
			issueDto.projectId(),
			groupPath,
			issueDto.descriptionHtml(),
			issueDto.author().username(),
			DateConverter.parseDateTime(issueDto.createdAt().toString()),
			updatedBy,
			DateConverter.parseDateTime(issueDto.updatedAt().toString()),
			extractGitLabMilestone(issueDto),
			extractIteration(issueDto),
			issueDto.webPath(),
			extractLabels(issueDto),
			issueDto.weight(),
			retrieveDate(issueDto.dueDate()),
			issueDto.confidential(),
			issueDto.discussionLocked(),
			extractEpicTitle(issueDto),
			extractAssignees(issueDto),
			extractNotes(issueDto)
		);
	}

	/**
	 * Only a null node list falls back to an empty list.
	 */
	private static List<GitLabNote> extractNotes(GetGroupIssuesQuery.Node issueDto) {
		return Optional.ofNullable(issueDto.notes().nodes())
			.map(nodes -> nodes.stream()
				.map(noteNode -> GitLabConverters.extractGitLabNote(noteNode, GetGroupIssuesQuery.Node3::id, GetGroupIssuesQuery.Node3::body))
				.collect(Collectors.toList())
			)
			.orElse(Collections.emptyList());
	}

	/**
	 * A missing label connection throws; blank titles are removed.
	 */
	private static List<String> extractLabels(GetGroupIssuesQuery.Node issueDto) {
		var issueLabels = Optional.ofNullable(issueDto.labels())
			.map(GetGroupIssuesQuery.Labels::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received invalid group issue data for labels"));

		return issueLabels.stream()
			.map(GetGroupIssuesQuery.Node1::title)
			.filter(StringUtils::isNotBlank)
			.collect(Collectors.toList());
	}

	/**
	 * No milestone gives null.
	 */
	private static GitLabMilestone extractGitLabMilestone(GetGroupIssuesQuery.Node issueDto) {
		GetGroupIssuesQuery.Milestone queryMilestone = issueDto.milestone();
		if (queryMilestone != null) {
			return new GitLabMilestone(
				queryMilestone.id(), queryMilestone.title(), retrieveDate(queryMilestone.dueDate()), queryMilestone.expired());
		} else {
			return null;
		}
	}

	/**
	 * Iteration handled by the shared named-reference helper with this query's accessors.
	 */
	private static GitLabNamedReferenceDto extractIteration(GetGroupIssuesQuery.Node issueDto) {
		return GitLabConverters.extractNamedReference(issueDto.iteration(), GetGroupIssuesQuery.Iteration::id, GetGroupIssuesQuery.Iteration::title);
	}

	/**
	 * No epic gives an empty title.
	 */
	private static String extractEpicTitle(GetGroupIssuesQuery.Node issueDto) {
		return Optional.ofNullable(issueDto.epic())
			.map(GetGroupIssuesQuery.Epic::title)
			.orElse("");
	}

	/**
	 * Collects non-blank assignee names; a missing connection throws.
	 */
	private static List<String> extractAssignees(GetGroupIssuesQuery.Node issueDto) {
		var issueAssignees = Optional.ofNullable(issueDto.assignees())
			.map(GetGroupIssuesQuery.Assignees::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received invalid group issue data for assignees"));

		return issueAssignees.stream()
			.map(GetGroupIssuesQuery.Node2::name)
			.filter(StringUtils::isNotBlank)
			.collect(Collectors.toList());
	}

	/**
	 * Group counterpart of convertProjectBoardIssues: it needs the group, its path, the board, its
	 * lists and the list nodes, and returns flattened issues plus a cursor per list id.
	 */
	public static BoardIssuesFirstPageResult convertGroupBoardIssues(GetGroupFilteredBoardIssuesQuery.Data data) {
		var groupPath = Optional.ofNullable(data.group())
			.map(GetGroupFilteredBoardIssuesQuery.Group::path)
			.orElseThrow(() -> GitLabConverters.exception("Could not retrieve path for group board"));

		List<GetGroupFilteredBoardIssuesQuery.Node> boardListNodes = Optional.ofNullable(data.group())
			.map(GetGroupFilteredBoardIssuesQuery.Group::board)
			.map(GetGroupFilteredBoardIssuesQuery.Board::lists)
			.map(GetGroupFilteredBoardIssuesQuery.Lists::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received invalid group board issues data"));

		// Lists without issues or without a node list are skipped; their cursors are still
		// recorded below.
		List<GitLabIssue> gitLabIssues = boardListNodes.stream()
			.map(GetGroupFilteredBoardIssuesQuery.Node::issues)
			.filter(Objects::nonNull)
			.map(GetGroupFilteredBoardIssuesQuery.Issues::nodes)
			.filter(Objects::nonNull)
			.flatMap(Collection::stream)
			.map((dto) -> convertOneGroupBoardIssue(dto, groupPath))
			.collect(Collectors.toList());

		// Duplicate list ids would make toMap throw; a list lacking a cursor maps to an empty
		// Optional.
		Map<String, Optional<String>> endCursorByBoardListId = boardListNodes.stream().collect(Collectors.toMap(
			GetGroupFilteredBoardIssuesQuery.Node::id,
			GitLabIssueConverter::extractEndCursor));

		return new BoardIssuesFirstPageResult(gitLabIssues, endCursorByBoardListId);
	}

	/**
	 * Empty when the list has no issue connection, no pageInfo or no endCursor.
	 */
	private static Optional<String> extractEndCursor(GetGroupFilteredBoardIssuesQuery.Node boardListNode) {
		return Optional.of(boardListNode)
			.map(GetGroupFilteredBoardIssuesQuery.Node::issues)
			.map(GetGroupFilteredBoardIssuesQuery.Issues::pageInfo)
			.map(GetGroupFilteredBoardIssuesQuery.PageInfo::endCursor);
	}

	/**
	 * Board issues of a group carry the group path.
	 */
	private static GitLabIssue convertOneGroupBoardIssue(GetGroupFilteredBoardIssuesQuery.Node1 issueDto, String groupPath) {
		var updatedBy = Optional.ofNullable(issueDto.updatedBy())
			.map(GetGroupFilteredBoardIssuesQuery.UpdatedBy::username)
			.orElse("");
		return new GitLabIssue(
			issueDto.id(),
			Integer.parseInt(issueDto.iid()),
			issueDto.title(),
			issueDto.webUrl(),
			issueDto.projectId(),
			groupPath,
			issueDto.descriptionHtml(),
			issueDto.author().username(),
			DateConverter.parseDateTime(issueDto.createdAt().toString()),
			updatedBy,
			DateConverter.parseDateTime(issueDto.updatedAt().toString()),
			extractMilestone(issueDto),
			extractIteration(issueDto),
			issueDto.webPath(),
			extractLabels(issueDto),
			issueDto.weight(),
			retrieveDate(issueDto.dueDate()),
			issueDto.confidential(),
			issueDto.discussionLocked(),
			extractEpicTitle(issueDto),
			extractAssignees(issueDto),
			extractNotes(issueDto)
		);
	}

	/**
	 * A null node list gives an empty list, but a null notes() is not guarded.
	 */
	private static List<GitLabNote> extractNotes(GetGroupFilteredBoardIssuesQuery.Node1 issueDto) {
		return Optional.ofNullable(issueDto.notes().nodes())
			.map(nodes -> nodes.stream()
				.map(noteNode -> GitLabConverters.extractGitLabNote(noteNode, GetGroupFilteredBoardIssuesQuery.Node4::id, GetGroupFilteredBoardIssuesQuery.Node4::body))
				.collect(Collectors.toList()))
			.orElse(Collections.emptyList());
	}

	/**
	 * A missing label connection throws; blank titles are dropped.
	 */
	private static List<String> extractLabels(GetGroupFilteredBoardIssuesQuery.Node1 issueDto) {
		var issueLabels = Optional.ofNullable(issueDto.labels())
			.map(GetGroupFilteredBoardIssuesQuery.Labels::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received invalid project board issues data for labels"));

		return issueLabels.stream()
			.map(GetGroupFilteredBoardIssuesQuery.Node2::title)
			.filter(StringUtils::isNotBlank)
			.collect(Collectors.toList());
	}

	/**
	 * No milestone gives null.
	 */
	private static GitLabMilestone extractMilestone(GetGroupFilteredBoardIssuesQuery.Node1 issueDto) {
		GetGroupFilteredBoardIssuesQuery.Milestone queryMilestone = issueDto.milestone();
		if (queryMilestone != null) {
			return new GitLabMilestone(
				queryMilestone.id(), queryMilestone.title(), retrieveDate(queryMilestone.dueDate()), queryMilestone.expired());
		} else {
			return null;
		}
	}

	/**
	 * Iteration goes through the shared named-reference helper.
	 */
	private static GitLabNamedReferenceDto extractIteration(GetGroupFilteredBoardIssuesQuery.Node1 issueDto) {
		return GitLabConverters.extractNamedReference(issueDto.iteration(), GetGroupFilteredBoardIssuesQuery.Iteration::id, GetGroupFilteredBoardIssuesQuery.Iteration::title);
	}

	/**
	 * No epic gives an empty title.
	 */
	private static String extractEpicTitle(GetGroupFilteredBoardIssuesQuery.Node1 issueDto) {
		return Optional.ofNullable(issueDto.epic())
			.map(GetGroupFilteredBoardIssuesQuery.Epic::title)
			.orElse("");
	}

	/**
	 * Non-blank assignee names only; a missing connection throws.
	 */
	private static List<String> extractAssignees(GetGroupFilteredBoardIssuesQuery.Node1 issueDto) {
		var issueAssignees = Optional.ofNullable(issueDto.assignees())
			.map(GetGroupFilteredBoardIssuesQuery.Assignees::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received invalid group board issue data for assignees"));

		return issueAssignees.stream()
			.map(GetGroupFilteredBoardIssuesQuery.Node3::name)
			.filter(StringUtils::isNotBlank)
			.collect(Collectors.toList());
	}

	/**
	 * Unlike the list conversions, a missing issue does not throw but gives an empty Optional, so
	 * callers can tell an unknown id from bad data. Other missing required parts (author, dates,
	 * labels, assignees) still throw.
	 */
	public static Optional<GitLabIssue> convertSingleIssue(GetIssueByIdQuery.Data data) {

		final GetIssueByIdQuery.Issue gitlabIssue = data.issue();
		if (gitlabIssue == null) {
			return Optional.empty();
		}

		// An issue never updated gets an empty updater name.
		final String updatedBy = Optional.ofNullable(gitlabIssue.updatedBy())
			.map(GetIssueByIdQuery.UpdatedBy::username)
			.orElse("");
		// The path is left as an empty string, and notes are passed as null rather than an empty
		// list, because this query's result is not given notes here.
		return Optional.of(new GitLabIssue(
			gitlabIssue.id(),
			Integer.parseInt(gitlabIssue.iid()),
			gitlabIssue.title(),
			gitlabIssue.webUrl(),
			gitlabIssue.projectId(),
			"",
			gitlabIssue.descriptionHtml(),
			gitlabIssue.author().username(),
			DateConverter.parseDateTime(gitlabIssue.createdAt().toString()),
			updatedBy,
			DateConverter.parseDateTime(gitlabIssue.updatedAt().toString()),
			extractMilestone(gitlabIssue),
			extractIteration(gitlabIssue),
			gitlabIssue.webPath(),
			extractLabels(gitlabIssue),
			gitlabIssue.weight(),
			retrieveDate(gitlabIssue.dueDate()),
			gitlabIssue.confidential(),
			gitlabIssue.discussionLocked(),
			extractEpicTitle(gitlabIssue),
			extractAssignees(gitlabIssue),
			null));
	}

	/**
	 * A missing label connection throws; blank titles are dropped.
	 */
	private static List<String> extractLabels(GetIssueByIdQuery.Issue gitlabIssue) {
		var issueLabels = Optional.ofNullable(gitlabIssue.labels())
			.map(GetIssueByIdQuery.Labels::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received invalid issue data for labels"));

		return issueLabels.stream()
			.map(GetIssueByIdQuery.Node::title)
			.filter(StringUtils::isNotBlank)
			.collect(Collectors.toList());
	}

	/**
	 * No milestone gives null.
	 */
	private static GitLabMilestone extractMilestone(GetIssueByIdQuery.Issue gitlabIssue) {
		GetIssueByIdQuery.Milestone queryMilestone = gitlabIssue.milestone();
		if (queryMilestone != null) {
			return new GitLabMilestone(
				queryMilestone.id(), queryMilestone.title(), retrieveDate(queryMilestone.dueDate()), queryMilestone.expired());
		} else {
			return null;
		}
	}

	/**
	 * Iteration goes through the shared named-reference helper.
	 */
	private static GitLabNamedReferenceDto extractIteration(GetIssueByIdQuery.Issue gitlabIssue) {
		return GitLabConverters.extractNamedReference(gitlabIssue.iteration(), GetIssueByIdQuery.Iteration::id, GetIssueByIdQuery.Iteration::title);
	}

	/**
	 * No epic gives an empty title.
	 */
	private static String extractEpicTitle(GetIssueByIdQuery.Issue gitlabIssue) {
		return Optional.ofNullable(gitlabIssue.epic())
			.map(GetIssueByIdQuery.Epic::title)
			.orElse("");
	}

	/**
	 * Non-blank assignee names only; a missing assignee connection throws.
	 */
	private static List<String> extractAssignees(GetIssueByIdQuery.Issue gitlabIssue) {

		var issueAssignees = Optional.ofNullable(gitlabIssue.assignees())
			.map(GetIssueByIdQuery.Assignees::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received invalid issue data for assignees"));

		return issueAssignees.stream()
			.map(GetIssueByIdQuery.Node1::name)
			.filter(StringUtils::isNotBlank)
			.collect(Collectors.toList());
	}

	/**
	 * Converts one board list's page of issues. The response carries no project or group path, so
	 * the path is passed as null, unlike the empty string of convertSingleIssue. The message on
	 * failure reads as for project issues.
	 */
	public static List<GitLabIssue> convertBoardListIssues(GetBoardListIssuesQuery.Data data) {
		List<GetBoardListIssuesQuery.Node> boardListIssueNodes = Optional.ofNullable(data.boardList())
			.map(GetBoardListIssuesQuery.BoardList::issues)
			.map(GetBoardListIssuesQuery.Issues::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received invalid project issues data"));

		// A null path is handed to every issue; an empty node list gives an empty result.
		return boardListIssueNodes.stream().map((dto) -> convertOneBoardListIssue(dto, null)).collect(Collectors.toList());
	}

	/**
	 * Same mapping as the other builders, with projectPath null as called from
	 * convertBoardListIssues.
	 */
	private static GitLabIssue convertOneBoardListIssue(GetBoardListIssuesQuery.Node issueDto, String projectPath) {
		var updatedBy = Optional.ofNullable(issueDto.updatedBy())
			.map(GetBoardListIssuesQuery.UpdatedBy::username)
			.orElse("");
		return new GitLabIssue(
			issueDto.id(),
			Integer.parseInt(issueDto.iid()),
			issueDto.title(),
			issueDto.webUrl(),
			issueDto.projectId(),
			projectPath,
			issueDto.descriptionHtml(),
			issueDto.author().username(),
			DateConverter.parseDateTime(issueDto.createdAt().toString()),
			updatedBy,
			DateConverter.parseDateTime(issueDto.updatedAt().toString()),
			extractMilestone(issueDto),
			extractIteration(issueDto),
			issueDto.webPath(),
			extractLabels(issueDto),
			issueDto.weight(),
			retrieveDate(issueDto.dueDate()),
			issueDto.confidential(),
			issueDto.discussionLocked(),
			extractEpicTitle(issueDto),
			extractAssignees(issueDto),
			extractNotes(issueDto)
		);
	}

	/**
	 * Only a null node list yields an empty list; notes() must be present.
	 */
	private static List<GitLabNote> extractNotes(GetBoardListIssuesQuery.Node issueDto) {
		return Optional.ofNullable(issueDto.notes().nodes())
			.map(nodes -> nodes.stream()
				.map(noteNode -> GitLabConverters.extractGitLabNote(noteNode, GetBoardListIssuesQuery.Node3::id, GetBoardListIssuesQuery.Node3::body))
				.collect(Collectors.toList())
			)
			.orElse(Collections.emptyList());
	}

	/**
	 * No milestone gives null.
	 */
	private static GitLabMilestone extractMilestone(GetBoardListIssuesQuery.Node issueDto) {
		GetBoardListIssuesQuery.Milestone queryMilestone = issueDto.milestone();
		if (queryMilestone != null) {
			return new GitLabMilestone(
				queryMilestone.id(), queryMilestone.title(), retrieveDate(queryMilestone.dueDate()), queryMilestone.expired());
		} else {
			return null;
		}
	}

	/**
	 * A missing label connection throws; blank titles are dropped.
	 */
	private static List<String> extractLabels(GetBoardListIssuesQuery.Node issueDto) {
		var issueLabels = Optional.ofNullable(issueDto.labels())
			.map(GetBoardListIssuesQuery.Labels::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received invalid project issue data for labels"));

		return issueLabels.stream()
			.map(GetBoardListIssuesQuery.Node1::title)
			.filter(StringUtils::isNotBlank)
			.collect(Collectors.toList());
	}

	/**
	 * Iteration goes through the shared named-reference helper.
	 */
	private static GitLabNamedReferenceDto extractIteration(GetBoardListIssuesQuery.Node issueDto) {
		return GitLabConverters.extractNamedReference(issueDto.iteration(), GetBoardListIssuesQuery.Iteration::id, GetBoardListIssuesQuery.Iteration::title);
	}

	/**
	 * No epic gives an empty title.
	 */
	private static String extractEpicTitle(GetBoardListIssuesQuery.Node issueDto) {
		return Optional.ofNullable(issueDto.epic())
			.map(GetBoardListIssuesQuery.Epic::title)
			.orElse("");
	}

	/**
	 * Non-blank assignee names only; a missing connection throws.
	 */
	private static List<String> extractAssignees(GetBoardListIssuesQuery.Node issueDto) {
		var issueAssignees = Optional.ofNullable(issueDto.assignees())
			.map(GetBoardListIssuesQuery.Assignees::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received invalid issue data for assignees"));

		return issueAssignees.stream()
			.map(GetBoardListIssuesQuery.Node2::name)
			.filter(StringUtils::isNotBlank)
			.collect(Collectors.toList());
	}

	/**
	 * Shared by every builder for issue and milestone due dates. Null stays null; otherwise the
	 * scalar's toString is handed to DateConverter.parseDate, so parsing failures come from there.
	 */
	private static Date retrieveDate(Object iso8601DateObject) {

		return iso8601DateObject != null ? DateConverter.parseDate(iso8601DateObject.toString()) : null;
	}

	/**
	 * Throwing here means the class cannot be instantiated, even through reflection.
	 */
	private GitLabIssueConverter() {
		// Static methods only, should never be instantiated.
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
