/*
 * Captures, for each paged GraphQL query, how to build the query for the page after a cursor and
 * how to read hasNextPage and endCursor from a result. The three public methods fit a loop: build
 * the query for a cursor, run it, then test hasNextPage on the result and take getEndCursor as the
 * next cursor. Each subclass supplies a builder and the path from the result data down to its
 * connection's page info. The base class turns that path into both readers, so every subclass
 * shares one rule for a missing connection.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.adapter;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetBoardListIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupBoardsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupEpicsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupLabelsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupMembersQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupMilestonesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectBoardsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectEpicsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIterationsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectLabelsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectMembersQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectMilestonesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetSingleGroupIterationsQuery;

import xsquash4gitlab.com.apollographql.apollo.api.Operation;
import xsquash4gitlab.com.apollographql.apollo.api.Query;

/**
 * Lets GitLabClient page through a query: builds the query of the page after a cursor, and reads
 * the page info of a result. A result without the paged connection has no next page.
 */
public abstract class PagingAdapter<D extends Operation.Data, T, V extends Operation.Variables> {

	/**
	 * Builds one page query from a cursor and a page size. Every subclass implements it by setting
	 * afterCursor and first on a builder it captured, then calling build.
	 */
	private final BiFunction<String, Integer, Query<D, T, V>> pageQuery;
	/**
	 * Both readers are derived in the constructor from the page info path, so the page info type
	 * never appears among the class's type parameters.
	 */
	private final Predicate<T> hasNextPage;
	private final Function<T, String> endCursor;

	/**
	 * P is the generated PageInfo type and is bound only inside this constructor. pageInfo returns
	 * empty as soon as any link from the data to the connection is null, because Optional.map
	 * treats a null result as empty.
	 */
	protected <P> PagingAdapter(
		BiFunction<String, Integer, Query<D, T, V>> pageQuery,
		Function<T, Optional<P>> pageInfo,
		Predicate<P> hasNextPage,
		Function<P, String> endCursor) {
		this.pageQuery = pageQuery;
		// Missing page info counts as no next page. When the project, group, list or connection is
		// absent, paging stops instead of failing.
		this.hasNextPage = data -> pageInfo.apply(data).filter(hasNextPage).isPresent();
		// Gives null both when the page info is missing and when the page info holds a null end
		// cursor.
		this.endCursor = data -> pageInfo.apply(data).map(endCursor).orElse(null);
	}

	/**
	 * Each call overwrites afterCursor and first on the captured builder and then builds. Every
	 * other argument already set on that builder, such as the path or filters, is therefore
	 * carried into every page query. For example, a cursor of null and a size of 50 would ask for
	 * the first 50 items.
	 */
	public Query<D, T, V> getAfterCursorQuery(String cursor, int pageSize) {
		return pageQuery.apply(cursor, pageSize);
	}

	/**
	 * Answers from the page info of one result only; the result's items are not read.
	 */
	public boolean hasNextPage(T data) {
		return hasNextPage.test(data);
	}

	/**
	 * Pair with hasNextPage: the cursor is only meaningful to pass back into getAfterCursorQuery
	 * when a next page exists.
	 */
	public String getEndCursor(T data) {
		return endCursor.apply(data);
	}

	/**
	 * In every subclass the result type T is the query's own Data, so the page info path starts at
	 * the data root. The builder passed in must already hold every argument except the cursor and
	 * page size.
	 */
	public static class GetProjectMembersPagingAdapter extends PagingAdapter<GetProjectMembersQuery.Data, GetProjectMembersQuery.Data, GetProjectMembersQuery.Variables> {
		public GetProjectMembersPagingAdapter(GetProjectMembersQuery.Builder builder) {
			super((cursor, pageSize) -> builder.afterCursor(cursor).first(pageSize).build(),
				data -> Optional.ofNullable(data.project())
				.map(GetProjectMembersQuery.Project::projectMembers)
				.map(GetProjectMembersQuery.ProjectMembers::pageInfo),
				GetProjectMembersQuery.PageInfo::hasNextPage,
				GetProjectMembersQuery.PageInfo::endCursor);
		}
	}

	/**
	 * Same shape as the project members adapter, reading page info from the group node instead of
	 * the project node.
	 */
	public static class GetGroupMembersPagingAdapter extends PagingAdapter<GetGroupMembersQuery.Data, GetGroupMembersQuery.Data, GetGroupMembersQuery.Variables> {
		public GetGroupMembersPagingAdapter(GetGroupMembersQuery.Builder builder) {
			super((cursor, pageSize) -> builder.afterCursor(cursor).first(pageSize).build(),
				data -> Optional.ofNullable(data.group())
				.map(GetGroupMembersQuery.Group::groupMembers)
				.map(GetGroupMembersQuery.GroupMembers::pageInfo),
				GetGroupMembersQuery.PageInfo::hasNextPage,
				GetGroupMembersQuery.PageInfo::endCursor);
		}
	}

	public static class GetProjectLabelPagingAdapter extends PagingAdapter<GetProjectLabelsQuery.Data, GetProjectLabelsQuery.Data, GetProjectLabelsQuery.Variables> {
		public GetProjectLabelPagingAdapter(GetProjectLabelsQuery.Builder builder) {
			super((cursor, pageSize) -> builder.afterCursor(cursor).first(pageSize).build(),
				data -> Optional.ofNullable(data.project())
				.map(GetProjectLabelsQuery.Project::labels)
				.map(GetProjectLabelsQuery.Labels::pageInfo),
				GetProjectLabelsQuery.PageInfo::hasNextPage,
				GetProjectLabelsQuery.PageInfo::endCursor);
		}
	}

	public static class GetGroupLabelPagingAdapter extends PagingAdapter<GetGroupLabelsQuery.Data, GetGroupLabelsQuery.Data, GetGroupLabelsQuery.Variables> {
		public GetGroupLabelPagingAdapter(GetGroupLabelsQuery.Builder builder) {
			super((cursor, pageSize) -> builder.afterCursor(cursor).first(pageSize).build(),
				data -> Optional.ofNullable(data.group())
				.map(GetGroupLabelsQuery.Group::labels)
				.map(GetGroupLabelsQuery.Labels::pageInfo),
				GetGroupLabelsQuery.PageInfo::hasNextPage,
				GetGroupLabelsQuery.PageInfo::endCursor);
		}
	}

	public static class GetProjectMilestonesPagingAdapter extends PagingAdapter<GetProjectMilestonesQuery.Data, GetProjectMilestonesQuery.Data, GetProjectMilestonesQuery.Variables> {
		public GetProjectMilestonesPagingAdapter(GetProjectMilestonesQuery.Builder builder) {
			super((cursor, pageSize) -> builder.afterCursor(cursor).first(pageSize).build(),
				data -> Optional.ofNullable(data.project())
				.map(GetProjectMilestonesQuery.Project::milestones)
				.map(GetProjectMilestonesQuery.Milestones::pageInfo),
				GetProjectMilestonesQuery.PageInfo::hasNextPage,
				GetProjectMilestonesQuery.PageInfo::endCursor);
		}
	}

	public static class GetGroupMilestonesPagingAdapter extends PagingAdapter<GetGroupMilestonesQuery.Data, GetGroupMilestonesQuery.Data, GetGroupMilestonesQuery.Variables> {
		public GetGroupMilestonesPagingAdapter(GetGroupMilestonesQuery.Builder builder) {
			super((cursor, pageSize) -> builder.afterCursor(cursor).first(pageSize).build(),
				data -> Optional.ofNullable(data.group())
				.map(GetGroupMilestonesQuery.Group::milestones)
				.map(GetGroupMilestonesQuery.Milestones::pageInfo),
				GetGroupMilestonesQuery.PageInfo::hasNextPage,
				GetGroupMilestonesQuery.PageInfo::endCursor);
		}
	}

	public static class GetProjectEpicsPagingAdapter extends PagingAdapter<GetProjectEpicsQuery.Data, GetProjectEpicsQuery.Data, GetProjectEpicsQuery.Variables> {
		public GetProjectEpicsPagingAdapter(GetProjectEpicsQuery.Builder builder) {
			// Project epics are read through the project's group. A project with no group
			// therefore yields no page info, and paging stops after the first page.
			super((cursor, pageSize) -> builder.afterCursor(cursor).first(pageSize).build(),
				data -> Optional.ofNullable(data.project())
				.map(GetProjectEpicsQuery.Project::group)
				.map(GetProjectEpicsQuery.Group::epics)
				.map(GetProjectEpicsQuery.Epics::pageInfo),
				GetProjectEpicsQuery.PageInfo::hasNextPage,
				GetProjectEpicsQuery.PageInfo::endCursor);
		}
	}

	public static class GetGroupEpicsPagingAdapter extends PagingAdapter<GetGroupEpicsQuery.Data, GetGroupEpicsQuery.Data, GetGroupEpicsQuery.Variables> {
		public GetGroupEpicsPagingAdapter(GetGroupEpicsQuery.Builder builder) {
			super((cursor, pageSize) -> builder.afterCursor(cursor).first(pageSize).build(),
				data -> Optional.ofNullable(data.group())
				.map(GetGroupEpicsQuery.Group::epics)
				.map(GetGroupEpicsQuery.Epics::pageInfo),
				GetGroupEpicsQuery.PageInfo::hasNextPage,
				GetGroupEpicsQuery.PageInfo::endCursor);
		}
	}

	public static class GetProjectIterationsPagingAdapter extends PagingAdapter<GetProjectIterationsQuery.Data, GetProjectIterationsQuery.Data, GetProjectIterationsQuery.Variables> {
		public GetProjectIterationsPagingAdapter(GetProjectIterationsQuery.Builder builder) {
			super((cursor, pageSize) -> builder.afterCursor(cursor).first(pageSize).build(),
				data -> Optional.ofNullable(data.project())
				.map(GetProjectIterationsQuery.Project::iterations)
				.map(GetProjectIterationsQuery.Iterations::pageInfo),
				GetProjectIterationsQuery.PageInfo::hasNextPage,
				GetProjectIterationsQuery.PageInfo::endCursor);
		}
	}

	public static class GetSingleGroupIterationsPagingAdapter extends PagingAdapter<GetSingleGroupIterationsQuery.Data, GetSingleGroupIterationsQuery.Data, GetSingleGroupIterationsQuery.Variables> {
		public GetSingleGroupIterationsPagingAdapter(GetSingleGroupIterationsQuery.Builder builder) {
			// Iterations here are read from the group node, unlike the project adapter, which
			// reads them from the project node.
			super((cursor, pageSize) -> builder.afterCursor(cursor).first(pageSize).build(),
				data -> Optional.ofNullable(data.group())
				.map(GetSingleGroupIterationsQuery.Group::iterations)
				.map(GetSingleGroupIterationsQuery.Iterations::pageInfo),
				GetSingleGroupIterationsQuery.PageInfo::hasNextPage,
				GetSingleGroupIterationsQuery.PageInfo::endCursor);
		}
	}

	public static class GetProjectBoardsPagingAdapter extends PagingAdapter<GetProjectBoardsQuery.Data, GetProjectBoardsQuery.Data, GetProjectBoardsQuery.Variables> {
		public GetProjectBoardsPagingAdapter(GetProjectBoardsQuery.Builder builder) {
			super((cursor, pageSize) -> builder.afterCursor(cursor).first(pageSize).build(),
				data -> Optional.ofNullable(data.project())
				.map(GetProjectBoardsQuery.Project::boards)
				.map(GetProjectBoardsQuery.Boards::pageInfo),
				GetProjectBoardsQuery.PageInfo::hasNextPage,
				GetProjectBoardsQuery.PageInfo::endCursor);
		}
	}

	public static class GetGroupBoardsPagingAdapter extends PagingAdapter<GetGroupBoardsQuery.Data, GetGroupBoardsQuery.Data, GetGroupBoardsQuery.Variables> {
		public GetGroupBoardsPagingAdapter(GetGroupBoardsQuery.Builder builder) {
			super((cursor, pageSize) -> builder.afterCursor(cursor).first(pageSize).build(),
				data -> Optional.ofNullable(data.group())
				.map(GetGroupBoardsQuery.Group::boards)
				.map(GetGroupBoardsQuery.Boards::pageInfo),
				GetGroupBoardsQuery.PageInfo::hasNextPage,
				GetGroupBoardsQuery.PageInfo::endCursor);
		}
	}

	public static class GetProjectIssuesPagingAdapter extends PagingAdapter<GetProjectIssuesQuery.Data, GetProjectIssuesQuery.Data, GetProjectIssuesQuery.Variables> {
		public GetProjectIssuesPagingAdapter(GetProjectIssuesQuery.Builder builder) {
			// The project and group issues adapters can take the builders filled by
			// IssuesQueryBuilderAdapter, so the issue filters stay on every page.
			super((cursor, pageSize) -> builder.afterCursor(cursor).first(pageSize).build(),
				data -> Optional.ofNullable(data.project())
				.map(GetProjectIssuesQuery.Project::issues)
				.map(GetProjectIssuesQuery.Issues::pageInfo),
				GetProjectIssuesQuery.PageInfo::hasNextPage,
				GetProjectIssuesQuery.PageInfo::endCursor);
		}
	}

	public static class GetGroupIssuesPagingAdapter extends PagingAdapter<GetGroupIssuesQuery.Data, GetGroupIssuesQuery.Data, GetGroupIssuesQuery.Variables> {
		public GetGroupIssuesPagingAdapter(GetGroupIssuesQuery.Builder builder) {
			super((cursor, pageSize) -> builder.afterCursor(cursor).first(pageSize).build(),
				data -> Optional.ofNullable(data.group())
				.map(GetGroupIssuesQuery.Group::issues)
				.map(GetGroupIssuesQuery.Issues::pageInfo),
				GetGroupIssuesQuery.PageInfo::hasNextPage,
				GetGroupIssuesQuery.PageInfo::endCursor);
		}
	}

	public static class GetBoardListIssuesPagingAdapter extends PagingAdapter<GetBoardListIssuesQuery.Data, GetBoardListIssuesQuery.Data, GetBoardListIssuesQuery.Variables> {
		public GetBoardListIssuesPagingAdapter(GetBoardListIssuesQuery.Builder builder) {
			// Page info is read from the board list's issues, so this adapter pages within one
			// list. A result with no boardList ends paging.
			super((cursor, pageSize) -> builder.afterCursor(cursor).first(pageSize).build(),
				data -> Optional.ofNullable(data.boardList())
				.map(GetBoardListIssuesQuery.BoardList::issues)
				.map(GetBoardListIssuesQuery.Issues::pageInfo),
				GetBoardListIssuesQuery.PageInfo::hasNextPage,
				GetBoardListIssuesQuery.PageInfo::endCursor);
		}
	}
}
