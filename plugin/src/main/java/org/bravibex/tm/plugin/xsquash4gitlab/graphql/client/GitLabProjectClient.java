/*
 * Fetches GitLab project data through GraphQL queries keyed by a project full path (the perimeter)
 * and turns the responses into plugin DTOs and domain issues. The list getters build a query
 * builder holding the path, wrap it in a PagingAdapter, and hand it to the shared gitLabClient
 * with DEFAULT_PAGE_SIZE and a converter; flatten then joins the returned pages into one list.
 * Issue search passes the synchronisation's filter values through GitLabIssueQueryFilterBuilders.
 * At-least-one label searches are split into one query per filter combination and the results are
 * merged. Board issues need the board scope to be fetched first, and that scope then shapes the
 * filtered board query and its paging.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import java.util.ArrayList;
import java.util.List;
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
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectBoardScopeQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectBoardsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectEpicsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectFilteredBoardIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIdQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIterationsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectLabelsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectMembersQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectMilestonesQuery;

public class GitLabProjectClient extends AbstractGitLabClient {

    public GitLabProjectClient(GitLabClient gitLabClient) {
        super(gitLabClient);
    }

    /**
     * Sends one non-paged query for the full path. The Optional comes straight from
     * GitLabConverters.extractProjectId, so whether an unknown path gives an empty result is
     * decided there.
     */
    public Optional<String> getId(String perimeter) {
        GetProjectIdQuery query = GetProjectIdQuery.builder()
            .fullPath(perimeter)
            .build();
        return gitLabClient.executeAndConvert(query, GitLabConverters::extractProjectId);
    }

    public List<GitLabUserDto> getMembers(String perimeter) {
        GetProjectMembersQuery.Builder queryBuilder = GetProjectMembersQuery.builder();
        queryBuilder.fullPath(perimeter);

        // The adapter is given the builder after the full path is set, so the path is carried on
        // every page request it makes.
        PagingAdapter.GetProjectMembersPagingAdapter pagingAdapter = new PagingAdapter.GetProjectMembersPagingAdapter(queryBuilder);
        // DEFAULT_PAGE_SIZE is the page size asked for on each request. All pages are fetched before
        // the method returns.
        return flatten(gitLabClient.executeAndConvertAllPages(
            DEFAULT_PAGE_SIZE,
            pagingAdapter,
            GitLabMemberConverter::convertProjectGitLabUsers
        ));
    }

    /**
     * Uses the same paging pattern as getMembers, with GitLabLabelConverter turning each page into
     * label name strings.
     */
    public List<String> getLabels(String perimeter) {
        GetProjectLabelsQuery.Builder queryBuilder = GetProjectLabelsQuery
            .builder()
            .fullPath(perimeter);

        PagingAdapter.GetProjectLabelPagingAdapter pagingAdapter = new PagingAdapter.GetProjectLabelPagingAdapter(queryBuilder);
        return flatten(gitLabClient.executeAndConvertAllPages(
            DEFAULT_PAGE_SIZE,
            pagingAdapter,
            GitLabLabelConverter::convertProjectLabels
        ));
    }

    /**
     * Uses the same paging pattern as getMembers; each page is converted by
     * GitLabMilestoneConverter into named references.
     */
    public List<GitLabNamedReferenceDto> getMilestones(String perimeter) {
        GetProjectMilestonesQuery.Builder queryBuilder = GetProjectMilestonesQuery
            .builder()
            .fullPath(perimeter);

        PagingAdapter.GetProjectMilestonesPagingAdapter pagingAdapter = new PagingAdapter.GetProjectMilestonesPagingAdapter(queryBuilder);
        return flatten(gitLabClient.executeAndConvertAllPages(
            DEFAULT_PAGE_SIZE,
            pagingAdapter,
            GitLabMilestoneConverter::convertProjectMilestones
        ));
    }

    /**
     * Uses the same paging pattern as getMembers; each page is converted by GitLabEpicConverter
     * into named references.
     */
    public List<GitLabNamedReferenceDto> getEpics(String perimeter) {
        GetProjectEpicsQuery.Builder queryBuilder = GetProjectEpicsQuery
            .builder()
            .fullPath(perimeter);

        PagingAdapter.GetProjectEpicsPagingAdapter pagingAdapter = new PagingAdapter.GetProjectEpicsPagingAdapter(queryBuilder);
        return flatten(gitLabClient.executeAndConvertAllPages(
            DEFAULT_PAGE_SIZE,
            pagingAdapter,
            GitLabEpicConverter::convertProjectEpics
        ));
    }

    /**
     * Uses the same paging pattern as getMembers; each page is converted by
     * GitLabIterationConverter into named references.
     */
    public List<GitLabNamedReferenceDto> getIterations(String perimeter) {
        GetProjectIterationsQuery.Builder queryBuilder = GetProjectIterationsQuery
            .builder()
            .fullPath(perimeter);

        PagingAdapter.GetProjectIterationsPagingAdapter pagingAdapter = new PagingAdapter.GetProjectIterationsPagingAdapter(queryBuilder);
        return flatten(gitLabClient.executeAndConvertAllPages(
            DEFAULT_PAGE_SIZE,
            pagingAdapter,
            GitLabIterationConverter::convertProjectIterations
        ));
    }

    /**
     * Uses the same paging pattern as getMembers; each page is converted by GitLabBoardConverter
     * into named references.
     */
    public List<GitLabNamedReferenceDto> getBoards(String perimeter) {
        GetProjectBoardsQuery.Builder queryBuilder = GetProjectBoardsQuery
            .builder()
            .fullPath(perimeter);

        PagingAdapter.GetProjectBoardsPagingAdapter pagingAdapter = new PagingAdapter.GetProjectBoardsPagingAdapter(queryBuilder);
        return flatten(gitLabClient.executeAndConvertAllPages(
            DEFAULT_PAGE_SIZE,
            pagingAdapter,
            GitLabBoardConverter::convertProjectBoards
        ));
    }

    /**
     * Chooses one of two paths. If shouldSearchAtLeastOneLabel holds, the work goes to
     * getIssuesWithAtLeastOneLabel; otherwise every filter value goes into a single query. The
     * early return matters because LabelFilterBuilder throws for a label value with the
     * AT_LEAST_ONE operation, so the single-query path only works for filters without such a
     * value.
     */
    public List<GitLabIssue> getProjectIssues(GitLabRemoteSynchronisation synchronisation) {
        if (shouldSearchAtLeastOneLabel(synchronisation)) {
            return getIssuesWithAtLeastOneLabel(synchronisation);
        }

        String perimeter = synchronisation.getPerimeter();
        List<SynchronisationFilterValue> filterValues = synchronisation.getFilterValues();

        IssuesQueryBuilderAdapter.ProjectBuilderAdapter builderAdapter = new IssuesQueryBuilderAdapter.ProjectBuilderAdapter();
        builderAdapter.fullPath(perimeter);
        // This can throw for an unknown filter id or an unhandled operation, before any request is
        // sent.
        GitLabIssueQueryFilterBuilders.appendFilters(builderAdapter, filterValues);
        GetProjectIssuesQuery.Builder queryBuilder = builderAdapter.getBuilder();

        return fetchAllProjectIssues(queryBuilder);
    }

    /**
     * Runs one full paged search for each filter combination from
     * getAtLeastOneLabelFilterCombinations. A fresh adapter is used for each combination, so
     * filters from one search never carry into the next. The results are appended in combination
     * order. An issue that matches several combinations is returned by several searches, so the
     * merged list goes through removeDuplicateIssues. For example, with two combinations for
     * labels A and B, an issue carrying both labels comes back twice before deduplication.
     */
    private List<GitLabIssue> getIssuesWithAtLeastOneLabel(GitLabRemoteSynchronisation synchronisation) {
        String perimeter = synchronisation.getPerimeter();
        List<GitLabIssue> gitLabIssues = new ArrayList<>();
        getAtLeastOneLabelFilterCombinations(synchronisation)
            .forEach(filterValues -> {
                IssuesQueryBuilderAdapter.ProjectBuilderAdapter builderAdapter = new IssuesQueryBuilderAdapter.ProjectBuilderAdapter();
                builderAdapter.fullPath(perimeter);
                GitLabIssueQueryFilterBuilders.appendFilters(builderAdapter, filterValues);
                GetProjectIssuesQuery.Builder queryBuilder = builderAdapter.getBuilder();
                gitLabIssues.addAll(fetchAllProjectIssues(queryBuilder));
            });
        return removeDuplicateIssues(gitLabIssues);
    }

    /**
     * Takes a builder that already holds the path and filters, and fetches every page of matching
     * issues with GitLabIssueConverter.convertProjectIssues.
     */
    private List<GitLabIssue> fetchAllProjectIssues(GetProjectIssuesQuery.Builder preconfiguredBuilder) {
        PagingAdapter.GetProjectIssuesPagingAdapter pagingAdapter = new PagingAdapter.GetProjectIssuesPagingAdapter(preconfiguredBuilder);

        return flatten(gitLabClient.executeAndConvertAllPages(
            DEFAULT_PAGE_SIZE,
            pagingAdapter,
            GitLabIssueConverter::convertProjectIssues
        ));
    }

    /**
     * @throws UnsupportedOperationException if no board ID is set, or a blank String ID is
     * passed.
     */
    public List<GitLabIssue> getBoardIssues(GitLabRemoteSynchronisation synchronisation) {
        // The board ID is the select value of the remote synchronisation. A null or blank value
        // stops here, before any request is made.
        String boardId = synchronisation.getRemoteSynchronisation().getSelectValue();
        if (boardId == null || boardId.isBlank()) {
            throw new UnsupportedOperationException("Cannot query project board issues without a valid board ID.");
        }

        // The scope is fetched first because it feeds both the filtered board query and the page
        // merging that follows.
        GitLabBoardScope scope = getBoardScope(synchronisation, boardId);
        FilteredBoardIssuesQueryBuilderAdapter.ProjectBuilderAdapter builderAdapter = new FilteredBoardIssuesQueryBuilderAdapter.ProjectBuilderAdapter();
        GetProjectFilteredBoardIssuesQuery query = getFilteredBoardIssuesQueryBuilder(synchronisation, boardId, scope, builderAdapter)
            .build();

        // The first query, the scope and the board-issue converter are handed to
        // getBoardIssuesAndMergeWithNextPages, which produces the final list.
        return getBoardIssuesAndMergeWithNextPages(scope, query, GitLabIssueConverter::convertProjectBoardIssues);
    }

    /**
     * Runs a single non-paged query for the scope of the given board in the synchronisation's
     * project.
     */
    private GitLabBoardScope getBoardScope(GitLabRemoteSynchronisation synchronisation, String boardId) {
        GetProjectBoardScopeQuery scopeQuery = GetProjectBoardScopeQuery.builder()
            .fullPath(synchronisation.getPerimeter())
            .boardId(boardId)
            .build();
        return gitLabClient.executeAndConvert(scopeQuery, GitLabBoardScopeConverter::convertProjectBoardScope);
    }

}
