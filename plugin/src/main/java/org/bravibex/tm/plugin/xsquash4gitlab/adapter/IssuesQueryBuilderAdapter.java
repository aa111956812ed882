/*
 * Gives the project and group issue queries one setter interface for issue filters. Each adapter
 * creates and owns one generated builder and writes every setter straight into it; getBuilder
 * hands that same builder back for the remaining arguments and the build. The two classes differ
 * only in the generated query they target.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.adapter;

import java.util.List;

import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.IssuableState;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.IterationWildcardId;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.MilestoneWildcardId;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.NegatedIssueFilterInput;

/**
 * One set of issue filters over the project and group issues queries, so the filter builders fill
 * either query the same way.
 *
 * @param <B> the generated query builder
 */
public interface IssuesQueryBuilderAdapter<B> {

	void fullPath(String fullPath);

	void search(String search);

	/**
	 * State restricts issues to one IssuableState value; passing null leaves the choice to the
	 * generated builder.
	 */
	void state(IssuableState state);

	void assigneeUsername(List<String> assigneeUsername);

	void authorUsername(String authorUsername);

	/**
	 * Epic id, like the other setters, is forwarded unchanged; no check is made that the project
	 * or group can have epics.
	 */
	void epicId(String epicId);

	void labelName(List<String> labelName);

	void milestoneTitles(List<String> milestoneTitles);

	void milestoneWildcardId(MilestoneWildcardId milestoneWildcardId);

	void iterationIds(List<String> iterationIds);

	void iterationWildcardId(IterationWildcardId iterationWildcardId);

	void weight(String weight);

	/**
	 * Takes a negated filter object, letting a caller exclude values, for example issues with a
	 * given label, alongside the positive filters.
	 */
	void not(NegatedIssueFilterInput not);

	B getBuilder();

	class ProjectBuilderAdapter implements IssuesQueryBuilderAdapter<GetProjectIssuesQuery.Builder> {
		/**
		 * A fresh builder per adapter, so one instance fills one query; setting a filter twice
		 * keeps only the last value.
		 */
		private final GetProjectIssuesQuery.Builder builder = GetProjectIssuesQuery.builder();

		@Override
		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		@Override
		public void search(String search) {
			builder.search(search);
		}

		@Override
		public void state(IssuableState state) {
			builder.state(state);
		}

		@Override
		public void assigneeUsername(List<String> assigneeUsername) {
			// The adapter's names are mapped onto the generated builder's own argument names:
			// assigneeUsername goes to assigneeUsernames, milestoneTitles to milestoneTitle, and
			// iterationIds to iterationId. A rename in the GraphQL query must be followed here in
			// both classes.
			builder.assigneeUsernames(assigneeUsername);
		}

		@Override
		public void authorUsername(String authorUsername) {
			builder.authorUsername(authorUsername);
		}

		@Override
		public void epicId(String epicId) {
			builder.epicId(epicId);
		}

		@Override
		public void labelName(List<String> labelName) {
			builder.labelName(labelName);
		}

		@Override
		public void milestoneTitles(List<String> milestoneTitles) {
			builder.milestoneTitle(milestoneTitles);
		}

		@Override
		public void milestoneWildcardId(MilestoneWildcardId milestoneWildcardId) {
			builder.milestoneWildcardId(milestoneWildcardId);
		}

		@Override
		public void iterationIds(List<String> iterationIds) {
			builder.iterationId(iterationIds);
		}

		@Override
		public void iterationWildcardId(IterationWildcardId iterationWildcardId) {
			builder.iterationWildcardId(iterationWildcardId);
		}

		@Override
		public void weight(String weight) {
			builder.weight(weight);
		}

		@Override
		public void not(NegatedIssueFilterInput not) {
			builder.not(not);
		}

		@Override
		public GetProjectIssuesQuery.Builder getBuilder() {
			return builder;
		}
	}

	class GroupBuilderAdapter implements IssuesQueryBuilderAdapter<GetGroupIssuesQuery.Builder> {
		/**
		 * Same mapping as ProjectBuilderAdapter, including the renamed arguments, over the group
		 * query's builder.
		 */
		private final GetGroupIssuesQuery.Builder builder = GetGroupIssuesQuery.builder();

		@Override
		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		@Override
		public void search(String search) {
			builder.search(search);
		}

		@Override
		public void state(IssuableState state) {
			builder.state(state);
		}

		@Override
		public void assigneeUsername(List<String> assigneeUsername) {
			builder.assigneeUsernames(assigneeUsername);
		}

		@Override
		public void authorUsername(String authorUsername) {
			builder.authorUsername(authorUsername);
		}

		@Override
		public void epicId(String epicId) {
			builder.epicId(epicId);
		}

		@Override
		public void labelName(List<String> labelName) {
			builder.labelName(labelName);
		}

		@Override
		public void milestoneTitles(List<String> milestoneTitles) {
			builder.milestoneTitle(milestoneTitles);
		}

		@Override
		public void milestoneWildcardId(MilestoneWildcardId milestoneWildcardId) {
			builder.milestoneWildcardId(milestoneWildcardId);
		}

		@Override
		public void iterationIds(List<String> iterationIds) {
			builder.iterationId(iterationIds);
		}

		@Override
		public void iterationWildcardId(IterationWildcardId iterationWildcardId) {
			builder.iterationWildcardId(iterationWildcardId);
		}

		@Override
		public void weight(String weight) {
			builder.weight(weight);
		}

		@Override
		public void not(NegatedIssueFilterInput not) {
			builder.not(not);
		}

		@Override
		public GetGroupIssuesQuery.Builder getBuilder() {
			return builder;
		}
	}
}
