package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bravibex.tm.plugin.xsquash4gitlab.adapter.FilteredBoardIssuesQueryBuilderAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.adapter.IssuesQueryBuilderAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.adapter.PagingAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabUserDto;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabBoardConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabBoardScopeConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabConverters;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabEpicConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabIssueConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabIterationConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabLabelConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabMemberConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabMilestoneConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabBoardScope;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.issuesquery.GitLabIssueQueryFilterBuilders;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupBoardScopeQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupBoardsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupEpicsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupFilteredBoardIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIdQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIterationsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupLabelsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupMembersQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupMilestonesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetSingleGroupIterationsQuery;

/**
 * Runs GraphQL queries scoped to one GitLab group, identified by its full path. Paged methods get
 * one converted list per page, and flatten merges those lists.
 */
public class GitLabGroupClient extends AbstractGitLabClient {

	public GitLabGroupClient(GitLabClient gitLabClient) {
		super(gitLabClient);
	}

	/**
	 * Fetches the identifier of a group given its full path from the GitLab server.
	 *
	 * @param perimeter the full path of the group.
	 * @return an {@link Optional<String>} containing the id of the group if it was found, {@link Optional#empty()} otherwise.
	 */
	public Optional<String> getId(String perimeter) {
		GetGroupIdQuery query = GetGroupIdQuery.builder().fullPath(perimeter).build();
		return gitLabClient.executeAndConvert(query, GitLabConverters::extractGroupId);
	}

	/**
	 * Fetches all members of a group given its full path from the GitLab server.
	 *
	 * @param perimeter the full path of the group.
	 * @return a flat {@link List<GitLabUserDto>} with all the fetched members.
	 * @implNote Handles pagination with cursor to fetch all members until all pages have been exhausted.
	 */
	public List<GitLabUserDto> getMembers(String perimeter) {
		GetGroupMembersQuery.Builder queryBuilder = GetGroupMembersQuery.builder();
		queryBuilder.fullPath(perimeter);

		PagingAdapter.GetGroupMembersPagingAdapter pagingAdapter =
			new PagingAdapter.GetGroupMembersPagingAdapter(queryBuilder);

		return flatten(gitLabClient.executeAndConvertAllPages(
			DEFAULT_PAGE_SIZE,
			pagingAdapter,
			GitLabMemberConverter::convertGroupGitLabUsers
		));
	}

	/**
	 * Fetches all labels of a group given its full path from the GitLab server.
	 *
	 * @param perimeter the full path of the group.
	 * @return a flat {@link List<String>} with all the fetched labels.
	 * @implNote Handles pagination with cursor to fetch all labels until all pages have been exhausted.
	 */
	public List<String> getLabels(String perimeter) {
		GetGroupLabelsQuery.Builder queryBuilder = GetGroupLabelsQuery.builder()
			.fullPath(perimeter);

		PagingAdapter.GetGroupLabelPagingAdapter pagingAdapter =
			new PagingAdapter.GetGroupLabelPagingAdapter(queryBuilder);

		return flatten(gitLabClient.executeAndConvertAllPages(
			DEFAULT_PAGE_SIZE,
			pagingAdapter,
			GitLabLabelConverter::convertGroupLabels
		));
	}

	/**
	 * Fetches all milestones of a group given its full path from the GitLab server.
	 *
	 * @param perimeter the full path of the group.
	 * @return a flat {@link List<GitLabNamedReferenceDto>} with all the fetched milestones.
	 * @implNote Handles pagination with cursor to fetch all milestones until all pages have been exhausted.
	 */
	public List<GitLabNamedReferenceDto> getMilestones(String perimeter) {
		GetGroupMilestonesQuery.Builder queryBuilder = GetGroupMilestonesQuery.builder()
			.fullPath(perimeter);

		PagingAdapter.GetGroupMilestonesPagingAdapter pagingAdapter =
			new PagingAdapter.GetGroupMilestonesPagingAdapter(queryBuilder);

		return flatten(gitLabClient.executeAndConvertAllPages(
			DEFAULT_PAGE_SIZE,
			pagingAdapter,
			GitLabMilestoneConverter::convertGroupMilestones
		));
	}

	/**
	 * Fetches all epics of a group given its full path from the GitLab server.
	 *
	 * @param perimeter the full path of the group.
	 * @return a flat {@link List<GitLabNamedReferenceDto>} with all the fetched epics.
	 * @implNote Handles pagination with cursor to fetch all epics until all pages have been exhausted.
	 */
	public List<GitLabNamedReferenceDto> getEpics(String perimeter) {
		GetGroupEpicsQuery.Builder queryBuilder = GetGroupEpicsQuery.builder()
			.fullPath(perimeter);

		PagingAdapter.GetGroupEpicsPagingAdapter pagingAdapter =
			new PagingAdapter.GetGroupEpicsPagingAdapter(queryBuilder);

		return flatten(gitLabClient.executeAndConvertAllPages(
			DEFAULT_PAGE_SIZE,
			pagingAdapter,
			GitLabEpicConverter::convertGroupEpics
		));
	}

	/**
	 * Fetches all iterations of a group given its full path from the GitLab server.
	 *
	 * @param perimeter the full path of the group.
	 * @return a flat {@link List<GitLabNamedReferenceDto>} with all the fetched iterations.
	 */
	public List<GitLabNamedReferenceDto> getIterations(String perimeter) {
		GetGroupIterationsQuery query = GetGroupIterationsQuery.builder().fullPath(perimeter).build();
		// One query returns the first page of iterations for several group paths at once, along
		// with an end cursor for each path.
		GitLabIterationConverter.GroupIterationsFirstPageResult firstPageResult = gitLabClient.executeAndConvert(
			query,
			GitLabIterationConverter::convertFirstPageGroupIterations
		);

		// The first page is copied into a new list, so the remaining pages can be appended without
		// modifying the converter's result.
		List<GitLabNamedReferenceDto> allIterations = new ArrayList<>(firstPageResult.firstPageIterations);
		// Complete the first page with the remaining pages of each group that has more results.
		allIterations.addAll(getNextPagesGroupIterations(firstPageResult.endCursorsByGroupPath));

		return allIterations;
	}

	/**
	 * Re-perform query operations on group(s) of iterations to fetch the next pages after first one.
	 * We need to process each group having more results than the first page.
	 *
	 * @param endCursorsByGroupPath are the end cursors of each group in the first query for iterations.
	 * @return all iterations from the group's after the first page.
	 */
	private List<GitLabNamedReferenceDto> getNextPagesGroupIterations(Map<String, Optional<String>> endCursorsByGroupPath) {
		List<GitLabNamedReferenceDto> results = new ArrayList<>();

		// Each group path is paged on its own. An empty cursor means that path had no further
		// page, and no follow-up query is sent for it.
		endCursorsByGroupPath.forEach((groupPath, endCursor) -> {
			if (endCursor.isPresent()) {
				GetSingleGroupIterationsQuery.Builder queryBuilder = GetSingleGroupIterationsQuery.builder()
					.fullPath(groupPath)
					// Start right after the last result of the first page.
					.afterCursor(endCursor.get());

				PagingAdapter.GetSingleGroupIterationsPagingAdapter pagingAdapter =
					new PagingAdapter.GetSingleGroupIterationsPagingAdapter(queryBuilder);

				// The same cursor is given to the builder and to the paging call. Both must refer
				// to the end of the first page, or results will be skipped or repeated.
				List<GitLabNamedReferenceDto> allIterations = flatten(gitLabClient.executeAndConvertAllPagesAfter(
					DEFAULT_PAGE_SIZE,
					pagingAdapter,
					GitLabIterationConverter::convertSingleGroupIterations,
					endCursor.get()
				));

				results.addAll(allIterations);
			}
		});

		return results;
	}

	/**
	 * Fetches all boards of a group given its full path from the GitLab server.
	 *
	 * @param perimeter the full path of the group.
	 * @return a flat {@link List<GitLabNamedReferenceDto>} with all the fetched boards.
	 * @implNote Handles pagination with cursor to fetch all boards until all pages have been exhausted.
	 */
	public List<GitLabNamedReferenceDto> getBoards(String perimeter) {
		GetGroupBoardsQuery.Builder queryBuilder = GetGroupBoardsQuery.builder()
			.fullPath(perimeter);

		PagingAdapter.GetGroupBoardsPagingAdapter pagingAdapter =
			new PagingAdapter.GetGroupBoardsPagingAdapter(queryBuilder);

		return flatten(gitLabClient.executeAndConvertAllPages(
			DEFAULT_PAGE_SIZE,
			pagingAdapter,
			GitLabBoardConverter::convertGroupBoards
		));
	}

	/**
	 * Fetch every issue of a group that matches the criteria defined by the given synchronisation.
	 *
	 * @param synchronisation Defines the searched issues.
	 * @return All issues of the described group matching the given criteria.
	 */
	public List<GitLabIssue> getIssues(GitLabRemoteSynchronisation synchronisation) {

		// "At least one label" filters are handled by running one query per filter combination and
		// merging the results, instead of sending a single query.
		if (shouldSearchAtLeastOneLabel(synchronisation)) {
			return getIssuesWithAtLeastOneLabel(synchronisation);
		}

		String perimeter = synchronisation.getPerimeter();

		List<SynchronisationFilterValue> filterValues = synchronisation.getFilterValues();

		IssuesQueryBuilderAdapter.GroupBuilderAdapter builderAdapter = new IssuesQueryBuilderAdapter.GroupBuilderAdapter();
		builderAdapter.fullPath(perimeter);

		GitLabIssueQueryFilterBuilders.appendFilters(builderAdapter, filterValues);

		// Without such a filter, all filter values go into one query that is paged to the end.
		return fetchAllGroupIssues(builderAdapter.getBuilder());
	}

	private List<GitLabIssue> getIssuesWithAtLeastOneLabel(GitLabRemoteSynchronisation synchronisation) {
		String perimeter = synchronisation.getPerimeter();

		List<GitLabIssue> gitLabIssues = new ArrayList<>();

		// Every combination triggers its own fully paged fetch. With N combinations, N separate
		// query chains run.
		getAtLeastOneLabelFilterCombinations(synchronisation)
			// For each combination, query for issues
			.forEach(filterValues -> {
				// A fresh builder is used for each combination, so filters from one combination
				// never carry over into the next.
				IssuesQueryBuilderAdapter.GroupBuilderAdapter builderAdapter = new IssuesQueryBuilderAdapter.GroupBuilderAdapter();
				builderAdapter.fullPath(perimeter);

				GitLabIssueQueryFilterBuilders.appendFilters(builderAdapter, filterValues);
				gitLabIssues.addAll(fetchAllGroupIssues(builderAdapter.getBuilder()));
			});

		// An issue matching several combinations is fetched once per combination, so the merged
		// list must be deduplicated.
		return removeDuplicateIssues(gitLabIssues);
	}

	private List<GitLabIssue> fetchAllGroupIssues(GetGroupIssuesQuery.Builder preconfiguredBuilder) {
		PagingAdapter.GetGroupIssuesPagingAdapter pagingAdapter = new PagingAdapter.GetGroupIssuesPagingAdapter(preconfiguredBuilder);

		return flatten(gitLabClient.executeAndConvertAllPages(
			DEFAULT_PAGE_SIZE,
			pagingAdapter,
			GitLabIssueConverter::convertGroupIssues
		));
	}

	/**
	 * Fetch all the issues of a GitLab Group Board from the GitLab server.
	 *
	 * @param synchronisation {@linkplain GitLabRemoteSynchronisation} configuration defining synchronisation parameters.
	 * @return All the issues matching the given board configuration.
	 */
	public List<GitLabIssue> getBoardIssues(GitLabRemoteSynchronisation synchronisation) {
		String boardId = synchronisation.getRemoteSynchronisation().getSelectValue();

		// A null or blank board id is rejected before any request is sent.
		if (boardId == null || boardId.isBlank()) {
			throw new UnsupportedOperationException("Cannot query group board issues without a valid board ID.");
		}

		// The board's own creator-set filters are fetched first, because the scope is needed both
		// to build the query and to merge the following pages.
		GitLabBoardScope scope = getBoardScope(synchronisation, boardId);

		FilteredBoardIssuesQueryBuilderAdapter.GroupBuilderAdapter builderAdapter = new FilteredBoardIssuesQueryBuilderAdapter.GroupBuilderAdapter();
		GetGroupFilteredBoardIssuesQuery query = getFilteredBoardIssuesQueryBuilder(synchronisation, boardId, scope, builderAdapter).build();

		// The same scope feeds both the first query and the paging step.
		return getBoardIssuesAndMergeWithNextPages(scope, query, GitLabIssueConverter::convertGroupBoardIssues);
	}

	/**
	 * Fetches information used to filter Group Board issues, set by the board creator in order
	 * to be automatically applied by Gitlab.
	 *
	 * @param synchronisation the current synchronisation.
	 * @param boardId the fetched board ID.
	 * @return {@link GitLabBoardScope} containing information used to filter Board issues, set by the board creator.
	 */
	private GitLabBoardScope getBoardScope(GitLabRemoteSynchronisation synchronisation, String boardId) {
		// The scope lookup needs both the group path and the board id. The board id alone is not
		// enough.
		GetGroupBoardScopeQuery scopeQuery = GetGroupBoardScopeQuery
			.builder()
			.fullPath(synchronisation.getPerimeter())
			.boardId(boardId)
			.build();
		return gitLabClient.executeAndConvert(scopeQuery, GitLabBoardScopeConverter::convertGroupBoardScope);
	}
}
