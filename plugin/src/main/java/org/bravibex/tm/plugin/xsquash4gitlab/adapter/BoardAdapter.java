/*
 * Wraps the board returned by either the project or the group board scope query behind one set of
 * accessors, so callers read a board's milestone, iteration, labels, assignee and weight without
 * knowing which query produced it. The two nested classes differ only in the generated types they
 * read. Each holds nothing but the wrapped board and reads it again on every accessor call, so
 * results always reflect that board and nothing is cached.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.adapter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupBoardScopeQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectBoardScopeQuery;

/**
 * One view of a board's scope over the project and group board scope queries. Each accessor gives
 * null when the board has no such scope, except getLabels, which gives an empty list.
 */
public interface BoardAdapter {

	String milestoneId();

	String milestoneTitle();

	String iterationId();

	String iterationTitle();

	List<GitLabNamedReferenceDto> getLabels();

	String assigneeUsername();

	String assigneeName();

	Integer weight();

	class ProjectBoard implements BoardAdapter {
		/**
		 * The generated board is held as given, and each accessor navigates it afresh.
		 */
		private final GetProjectBoardScopeQuery.Board board;

		public ProjectBoard(GetProjectBoardScopeQuery.Board board) {
			this.board = board;
		}

		@Override
		public String milestoneId() {
			// The Optional chain turns a board with no milestone into null instead of a
			// NullPointerException; the iteration and assignee accessors use the same pattern on
			// their own nested objects.
			return Optional.ofNullable(board.milestone()).map(GetProjectBoardScopeQuery.Milestone::id).orElse(null);
		}

		@Override
		public String milestoneTitle() {
			return Optional.ofNullable(board.milestone()).map(GetProjectBoardScopeQuery.Milestone::title).orElse(null);
		}

		@Override
		public String iterationId() {
			return Optional.ofNullable(board.iteration()).map(GetProjectBoardScopeQuery.Iteration::id).orElse(null);
		}

		@Override
		public String iterationTitle() {
			return Optional.ofNullable(board.iteration()).map(GetProjectBoardScopeQuery.Iteration::title).orElse(null);
		}

		@Override
		public List<GitLabNamedReferenceDto> getLabels() {
			// A missing labels connection and a null node list both yield an empty list, because
			// Optional.map treats a null result as empty. Otherwise each node becomes a
			// GitLabNamedReferenceDto of its id and title in node order, so nodes A and B give two
			// DTOs, A first. A new list is built on each call.
			return Optional.ofNullable(board.labels()).map(GetProjectBoardScopeQuery.Labels::nodes).orElse(Collections.emptyList())
				.stream().map(label -> new GitLabNamedReferenceDto(label.id(), label.title())).collect(Collectors.toList());
		}

		@Override
		public String assigneeUsername() {
			return Optional.ofNullable(board.assignee()).map(GetProjectBoardScopeQuery.Assignee::username).orElse(null);
		}

		@Override
		public String assigneeName() {
			return Optional.ofNullable(board.assignee()).map(GetProjectBoardScopeQuery.Assignee::name).orElse(null);
		}

		@Override
		public Integer weight() {
			// Weight is a scalar on the board itself, so it is passed through exactly as the query
			// returned it, with no Optional step.
			return board.weight();
		}
	}

	/**
	 * Same mapping as ProjectBoard, over the group scope query's generated types; a change to one
	 * class usually needs the same change in the other.
	 */
	class GroupBoard implements BoardAdapter {
		private final GetGroupBoardScopeQuery.Board board;

		public GroupBoard(GetGroupBoardScopeQuery.Board board) {
			this.board = board;
		}

		@Override
		public String milestoneId() {
			return Optional.ofNullable(board.milestone()).map(GetGroupBoardScopeQuery.Milestone::id).orElse(null);
		}

		@Override
		public String milestoneTitle() {
			return Optional.ofNullable(board.milestone()).map(GetGroupBoardScopeQuery.Milestone::title).orElse(null);
		}

		@Override
		public String iterationId() {
			return Optional.ofNullable(board.iteration()).map(GetGroupBoardScopeQuery.Iteration::id).orElse(null);
		}

		@Override
		public String iterationTitle() {
			return Optional.ofNullable(board.iteration()).map(GetGroupBoardScopeQuery.Iteration::title).orElse(null);
		}

		@Override
		public List<GitLabNamedReferenceDto> getLabels() {
			return Optional.ofNullable(board.labels()).map(GetGroupBoardScopeQuery.Labels::nodes).orElse(Collections.emptyList())
				.stream().map(label -> new GitLabNamedReferenceDto(label.id(), label.title())).collect(Collectors.toList());
		}

		@Override
		public String assigneeUsername() {
			return Optional.ofNullable(board.assignee()).map(GetGroupBoardScopeQuery.Assignee::username).orElse(null);
		}

		@Override
		public String assigneeName() {
			return Optional.ofNullable(board.assignee()).map(GetGroupBoardScopeQuery.Assignee::name).orElse(null);
		}

		@Override
		public Integer weight() {
			return board.weight();
		}
	}
}
