/*
 * Gives the project board, group board and board list issue queries one setter interface for a
 * board's scope filters. Each adapter creates and owns one generated builder, and every setter
 * writes straight into it. A caller fills the adapter, then takes the builder from getBuilder to
 * set any remaining arguments and build the query. The board list variant shares the filter
 * setters but rejects a path and a board id.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.adapter;

import java.util.List;

import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetBoardListIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupFilteredBoardIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectFilteredBoardIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.IterationWildcardId;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.MilestoneWildcardId;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.WeightWildcardId;

/**
 * One set of board scope filters over the project board, group board and board list issues
 * queries, so the scope is applied the same way to a board's first page and to a list's next pages.
 *
 * @param <B> the generated query builder
 */
public interface FilteredBoardIssuesQueryBuilderAdapter<B> {

	void fullPath(String fullPath);

	void boardId(String boardId);

	void assigneeUsername(List<String> assigneeUsername);

	void iterationTitle(String iterationTitle);

	/**
	 * Title and wildcard have separate setters so a caller can pass either a concrete value or a
	 * wildcard; the adapters set whatever they are given and never clear the other one.
	 */
	void iterationWildcardId(IterationWildcardId iterationWildcardId);

	void milestoneTitle(String milestoneTitle);

	void milestoneWildcardId(MilestoneWildcardId milestoneWildcardId);

	void labelName(List<String> labelName);

	/**
	 * Weight is taken as a String here, matching the type the generated builders accept for this
	 * argument.
	 */
	void weight(String weight);

	void weightWildcardId(WeightWildcardId weightWildcardId);

	/**
	 * Returns the adapter's own builder, not a copy, so arguments set on it afterwards and filters
	 * set through the adapter end up in the same query.
	 */
	B getBuilder();

	class ProjectBuilderAdapter implements FilteredBoardIssuesQueryBuilderAdapter<GetProjectFilteredBoardIssuesQuery.Builder> {
		/**
		 * Each adapter instance starts a fresh builder, so one instance should fill exactly one
		 * query; reusing an instance carries the earlier filters over.
		 */
		private final GetProjectFilteredBoardIssuesQuery.Builder builder = GetProjectFilteredBoardIssuesQuery.builder();

		@Override
		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		@Override
		public void boardId(String boardId) {
			// Board id and full path together locate the board for the project variant; the group
			// variant takes the same pair for a group board.
			builder.boardId(boardId);
		}

		@Override
		public void assigneeUsername(List<String> assigneeUsername) {
			builder.assigneeUsername(assigneeUsername);
		}

		@Override
		public void iterationTitle(String iterationTitle) {
			builder.iterationTitle(iterationTitle);
		}

		@Override
		public void iterationWildcardId(IterationWildcardId iterationWildcardId) {
			builder.iterationWildcardId(iterationWildcardId);
		}

		@Override
		public void milestoneTitle(String milestoneTitle) {
			builder.milestoneTitle(milestoneTitle);
		}

		@Override
		public void milestoneWildcardId(MilestoneWildcardId milestoneWildcardId) {
			builder.milestoneWildcardId(milestoneWildcardId);
		}

		@Override
		public void labelName(List<String> labelName) {
			builder.labelName(labelName);
		}

		@Override
		public void weight(String weight) {
			builder.weight(weight);
		}

		@Override
		public void weightWildcardId(WeightWildcardId weightWildcardId) {
			builder.weightWildcardId(weightWildcardId);
		}

		@Override
		public GetProjectFilteredBoardIssuesQuery.Builder getBuilder() {
			return builder;
		}
	}

	class GroupBuilderAdapter implements FilteredBoardIssuesQueryBuilderAdapter<GetGroupFilteredBoardIssuesQuery.Builder> {
		/**
		 * Same pass-through as ProjectBuilderAdapter, over the group query's builder.
		 */
		private final GetGroupFilteredBoardIssuesQuery.Builder builder = GetGroupFilteredBoardIssuesQuery.builder();

		@Override
		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		@Override
		public void boardId(String boardId) {
			builder.boardId(boardId);
		}

		@Override
		public void assigneeUsername(List<String> assigneeUsername) {
			builder.assigneeUsername(assigneeUsername);
		}

		@Override
		public void iterationTitle(String iterationTitle) {
			builder.iterationTitle(iterationTitle);
		}

		@Override
		public void iterationWildcardId(IterationWildcardId iterationWildcardId) {
			builder.iterationWildcardId(iterationWildcardId);
		}

		@Override
		public void milestoneTitle(String milestoneTitle) {
			builder.milestoneTitle(milestoneTitle);
		}

		@Override
		public void milestoneWildcardId(MilestoneWildcardId milestoneWildcardId) {
			builder.milestoneWildcardId(milestoneWildcardId);
		}

		@Override
		public void labelName(List<String> labelName) {
			builder.labelName(labelName);
		}

		@Override
		public void weight(String weight) {
			builder.weight(weight);
		}

		@Override
		public void weightWildcardId(WeightWildcardId weightWildcardId) {
			builder.weightWildcardId(weightWildcardId);
		}

		@Override
		public GetGroupFilteredBoardIssuesQuery.Builder getBuilder() {
			return builder;
		}
	}

	/**
	 * Only the scope filters pass through. Code that fills any adapter generically must not call
	 * fullPath or boardId when the target is a board list, or it gets an
	 * UnsupportedOperationException before the query is built.
	 */
	class BoardListBuilderAdapter implements FilteredBoardIssuesQueryBuilderAdapter<GetBoardListIssuesQuery.Builder> {
		private final GetBoardListIssuesQuery.Builder builder = GetBoardListIssuesQuery.builder();

		/**
		 * A board list is queried by its own id, set on the builder; it has no path or board id.
		 */
		@Override
		public void fullPath(String fullPath) {
			throw new UnsupportedOperationException("A board list query has no path");
		}

		@Override
		public void boardId(String boardId) {
			// Thrown for the same reason as fullPath, so the failure surfaces at the call rather
			// than as an ignored argument.
			throw new UnsupportedOperationException("A board list query has no board id");
		}

		@Override
		public void assigneeUsername(List<String> assigneeUsername) {
			builder.assigneeUsername(assigneeUsername);
		}

		@Override
		public void iterationTitle(String iterationTitle) {
			builder.iterationTitle(iterationTitle);
		}

		@Override
		public void iterationWildcardId(IterationWildcardId iterationWildcardId) {
			builder.iterationWildcardId(iterationWildcardId);
		}

		@Override
		public void milestoneTitle(String milestoneTitle) {
			builder.milestoneTitle(milestoneTitle);
		}

		@Override
		public void milestoneWildcardId(MilestoneWildcardId milestoneWildcardId) {
			builder.milestoneWildcardId(milestoneWildcardId);
		}

		@Override
		public void labelName(List<String> labelName) {
			builder.labelName(labelName);
		}

		@Override
		public void weight(String weight) {
			builder.weight(weight);
		}

		@Override
		public void weightWildcardId(WeightWildcardId weightWildcardId) {
			builder.weightWildcardId(weightWildcardId);
		}

		@Override
		public GetBoardListIssuesQuery.Builder getBuilder() {
			// This is the builder the board list paging adapter can take, so the filters set here
			// stay on every page query built from it.
			return builder;
		}
	}
}
