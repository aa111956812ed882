/*
 * Shared base for GitLab GraphQL clients that turns synchronisation filters and board scopes into
 * query arguments and gathers paged board issues. A label filter using the at-least-one operation
 * is split into one filter list per label, each with an equals filter on that one label, and the
 * results can be deduplicated by issue id. To fetch board issues, a query is built from the
 * perimeter, board id and scope, and its first page runs through the shared GitLabClient. Each
 * board list's end cursor is then followed for later pages, which get the path of the first issue,
 * and finally each global id is kept once.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.bravibex.tm.plugin.xsquash4gitlab.adapter.FilteredBoardIssuesQueryBuilderAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.adapter.PagingAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabConverters;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabIssueConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabBoardScope;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValueId;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetBoardListIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.IterationWildcardId;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.MilestoneWildcardId;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.WeightWildcardId;

import xsquash4gitlab.com.apollographql.apollo.api.Operation;
import xsquash4gitlab.com.apollographql.apollo.api.Query;

public abstract class AbstractGitLabClient {

	/**
	 * Page size asked for on each follow-up board list page.
	 */
	protected static final int DEFAULT_PAGE_SIZE = 100;

	/**
	 * Global ids that stand for milestone wildcards rather than a real milestone; a scope
	 * milestone with one of these ids is sent as a wildcard instead of by title.
	 */
	protected static final Collection<GitLabWildcardGlobalId<MilestoneWildcardId>> MILESTONE_WILDCARD_GLOBAL_IDS =
		Arrays.asList(
			GitLabWildcardGlobalId.of("gid://gitlab/Milestone/0", MilestoneWildcardId.NONE),
			GitLabWildcardGlobalId.of("gid://gitlab/Milestone/-1", MilestoneWildcardId.ANY),
			GitLabWildcardGlobalId.of("gid://gitlab/Milestone/-2", MilestoneWildcardId.UPCOMING),
			GitLabWildcardGlobalId.of("gid://gitlab/Milestone/-3", MilestoneWildcardId.STARTED));

	protected static final Collection<GitLabWildcardGlobalId<IterationWildcardId>> ITERATION_WILDCARD_GLOBAL_IDS =
		Collections.singletonList(GitLabWildcardGlobalId.of("gid://gitlab/Iteration/-4", IterationWildcardId.CURRENT));

	/**
	 * A scope weight of -1 means any and -2 means none; every other weight is sent as its literal
	 * number. The map is filled in the static block below.
	 */
	protected static final Map<Integer, WeightWildcardId> WEIGHT_SPECIAL_VALUES = new HashMap<>();

	static {
		WEIGHT_SPECIAL_VALUES.put(-1, WeightWildcardId.ANY);
		WEIGHT_SPECIAL_VALUES.put(-2, WeightWildcardId.NONE);
	}

	protected GitLabClient gitLabClient;

	protected AbstractGitLabClient(GitLabClient baseClient) {
		this.gitLabClient = baseClient;
	}

	/**
	 * Returns a label filter if there is one; when there are several label filters, findAny may
	 * return any of them.
	 */
	protected Optional<SynchronisationFilterValue> getLabelFilterValue(GitLabRemoteSynchronisation synchronisation) {
		return synchronisation.getFilterValues().stream()
			.filter(this::isLabelFilterValue)
			.findAny();
	}

	protected boolean isLabelFilterValue(SynchronisationFilterValue filterValue) {
		return filterValue.getId().equals(SynchronisationFilterValueId.LABEL.name());
	}

	/**
	 * True when any filter is a label filter with the at-least-one operation, which is the case
	 * getAtLeastOneLabelFilterCombinations handles; each filter's operation must be non-null.
	 */
	protected boolean shouldSearchAtLeastOneLabel(GitLabRemoteSynchronisation synchronisation) {
		return synchronisation.getFilterValues().stream()
			.anyMatch(filterValue -> {
				boolean isLabelFilter = filterValue.getId().equals(SynchronisationFilterValueId.LABEL.name());
				boolean isAtLeastOneOperation = filterValue.getOperation().equals(SynchronisationFilterValue.Operation.AT_LEAST_ONE);
				if (isLabelFilter && isAtLeastOneOperation) {
					return true;
				}
				return false;
			});
	}

	/**
	 * Example: the filters author A and label at-least-one [x, y] give two lists, [author A, label
	 * equals x] and [author A, label equals y]. Throws IllegalStateException when there is no
	 * label filter, and an empty label list gives no combinations.
	 */
	protected List<List<SynchronisationFilterValue>> getAtLeastOneLabelFilterCombinations(
		GitLabRemoteSynchronisation synchronisation) {
		SynchronisationFilterValue labelFilter = getLabelFilterValue(synchronisation)
			.orElseThrow(() -> new IllegalStateException("Programmatic error : you should not call getIssuesWithAtLeastOneLabel if " +
				"you don't actually have a filter on label."));
		List<List<SynchronisationFilterValue>> combinations = new ArrayList<>();
		labelFilter
			.getStringValues()
			.forEach(label -> {
				// A new list is made for each label, so the combinations share no list, though
				// they share the non-label filter objects.
				List<SynchronisationFilterValue> filterValues = synchronisation
					.getFilterValues()
					.stream()
					.filter(filterValue -> !isLabelFilterValue(filterValue))
					.collect(Collectors.toList());
				filterValues.add(new SynchronisationFilterValue(
					SynchronisationFilterValueId.LABEL.name(),
					"multi-string",
					null,
					Collections.singletonList(label),
					SynchronisationFilterValue.Operation.EQUALS));
				combinations.add(filterValues);
			});
		return combinations;
	}

	/**
	 * Keeps the first issue for each id, in input order; the seen ids are searched linearly, so
	 * the cost grows with the square of the issue count.
	 */
	protected List<GitLabIssue> removeDuplicateIssues(List<GitLabIssue> issues) {
		List<String> alreadyThere = new ArrayList<>();
		List<GitLabIssue> noDuplicates = new ArrayList<>();
		issues.forEach(issue -> {
			if (alreadyThere.contains(issue.getId())) {
				return;
			}
			alreadyThere.add(issue.getId());
			noDuplicates.add(issue);
		});
		return noDuplicates;
	}

	/**
	 * Matching is exact string equality on the global id, so any id not in the table is treated as
	 * a real iteration.
	 */
	protected boolean isIterationWildcardGlobalId(String candidate) {
		return ITERATION_WILDCARD_GLOBAL_IDS.stream()
			.anyMatch(wildcardGlobalId -> wildcardGlobalId.globalId.equals(candidate));
	}

	/**
	 * Callers check isIterationWildcardGlobalId first; an unknown id throws the exception built by
	 * GitLabConverters.
	 */
	protected IterationWildcardId asIterationWildcardValue(String candidate) {
		return ITERATION_WILDCARD_GLOBAL_IDS.stream()
			.filter(wildcardGlobalId -> wildcardGlobalId.globalId.equals(candidate))
			.findAny()
			.map(wildcardGlobalId -> wildcardGlobalId.wildcardValue)
			.orElseThrow(() -> GitLabConverters.exception("Could not extract iteration wildcard value from " + candidate));
	}

	protected boolean isMilestoneWildcardGlobalId(String candidate) {
		return MILESTONE_WILDCARD_GLOBAL_IDS.stream()
			.anyMatch(wildcardGlobalId -> wildcardGlobalId.globalId.equals(candidate));
	}

	protected MilestoneWildcardId asMilestoneWildcardValue(String candidate) {
		return MILESTONE_WILDCARD_GLOBAL_IDS.stream()
			.filter(wildcardGlobalId -> wildcardGlobalId.globalId.equals(candidate))
			.findAny()
			.map(wildcardGlobalId -> wildcardGlobalId.wildcardValue)
			.orElseThrow(() -> GitLabConverters.exception("Could not extract milestone wildcard value from " + candidate));
	}

	/**
	 * Sets the perimeter as the full path, then the board id and every scope filter on the
	 * adapter, and returns the adapter's underlying builder.
	 */
	protected <B> B getFilteredBoardIssuesQueryBuilder(
		GitLabRemoteSynchronisation synchronisation,
		String boardId,
		GitLabBoardScope scope,
		FilteredBoardIssuesQueryBuilderAdapter<B> builderAdapter
	) {
		builderAdapter.fullPath(synchronisation.getPerimeter());
		builderAdapter.boardId(boardId);
		appendGitLabBoardScope(scope, builderAdapter);
		return builderAdapter.getBuilder();
	}

	/**
	 * The first-page result carries issues plus an optional end cursor for each board list; later
	 * pages are fetched only when the first page returned issues.
	 */
	protected <D extends Operation.Data, T, V extends Operation.Variables> List<GitLabIssue> getBoardIssuesAndMergeWithNextPages(
		GitLabBoardScope scope,
		Query<D, T, V> query,
		GraphqlClient.Converter<T, GitLabIssueConverter.BoardIssuesFirstPageResult> converter
	) {

		// get first page
		GitLabIssueConverter.BoardIssuesFirstPageResult firstPageIssues =
			gitLabClient.executeAndConvert(query, converter);
		// Copied into a new list because later steps append to it and remove from it.
		List<GitLabIssue> allIssues = new ArrayList<>(firstPageIssues.gitLabIssues);

		// We'll iterate over all board lists with issues in them, we don't want so make useless calls if there are no
		// issues in this board list!
		if (!allIssues.isEmpty()) {
			appendNextBoardListIssues(scope, firstPageIssues, allIssues);
		}

		// An issue shows in every label list whose label it has: keep it once, where it is first seen.
		Set<String> seenGlobalIds = new HashSet<>();
		// HashSet.add returns false for an id already seen, so removeIf drops later copies and the
		// first occurrence keeps its place.
		allIssues.removeIf(issue -> !seenGlobalIds.add(issue.getGlobalId()));
		return allIssues;
	}

	/**
	 * For each board list whose end cursor is present, fetches every later page and appends those
	 * issues after the first-page ones; lists with an empty cursor are skipped. firstPageIssues
	 * must hold at least one issue, which the caller checks.
	 */
	private void appendNextBoardListIssues(
		GitLabBoardScope scope,
		GitLabIssueConverter.BoardIssuesFirstPageResult firstPageIssues,
		List<GitLabIssue> allIssues) {

		// This is needed to reattach the path which we have in first page result above.
		String issuePath = firstPageIssues.gitLabIssues.get(0).getPath();
		firstPageIssues
			.endCursorByBoardListId
			.forEach((boardListId, endCursor) -> endCursor.ifPresent(afterCursor -> {
				List<GitLabIssue> nextIssues = getBoardListIssues(scope, boardListId, afterCursor, issuePath);
				allIssues.addAll(nextIssues);
			}));
	}

	/**
	 * Builds a query for a single board list with the same scope filters, then pages from
	 * afterCursor onward using DEFAULT_PAGE_SIZE. Each page converts to a list of issues; the
	 * pages are flattened in order, and each issue is given issuePath through withPath.
	 */
	private List<GitLabIssue> getBoardListIssues(GitLabBoardScope scope,
																							 String boardListId,
																							 String afterCursor,
																							 String issuePath) {
		FilteredBoardIssuesQueryBuilderAdapter.BoardListBuilderAdapter builderAdapter =
			new FilteredBoardIssuesQueryBuilderAdapter.BoardListBuilderAdapter();
		builderAdapter.getBuilder().boardListId(boardListId);
		this.appendGitLabBoardScope(scope, builderAdapter);
		GetBoardListIssuesQuery.Builder queryBuilder = builderAdapter.getBuilder();
		PagingAdapter.GetBoardListIssuesPagingAdapter pagingAdapter =
			new PagingAdapter.GetBoardListIssuesPagingAdapter(queryBuilder);
		return gitLabClient.executeAndConvertAllPagesAfter(
				DEFAULT_PAGE_SIZE,
				pagingAdapter,
				GitLabIssueConverter::convertBoardListIssues,
				afterCursor)
			.stream()
			.flatMap(Collection::stream)
			.map(issue -> issue.withPath(issuePath))
			.collect(Collectors.toList());
	}

	/**
	 * Applies the assignee, iteration, milestone, label and weight filters; any of these missing
	 * from the scope is left unset, except labels, which are always set, possibly to an empty
	 * list.
	 */
	private <B> void appendGitLabBoardScope(GitLabBoardScope scope, FilteredBoardIssuesQueryBuilderAdapter<B> builder) {
		appendBoardAssigneeFilter(scope, builder);
		appendBoardIterationFilter(scope, builder);
		appendBoardMilestoneFilter(scope, builder);
		appendBoardLabelsFilter(scope, builder);
		appendWeightFilter(scope, builder);
	}

	private <B> void appendBoardAssigneeFilter(GitLabBoardScope scope,
																							 FilteredBoardIssuesQueryBuilderAdapter<B> builder) {
		GitLabNamedReferenceDto assignee = scope.getAssignee();
		if (assignee != null) {
			// The assignee's id is passed as the username filter, in a single-element list.
			builder.assigneeUsername(Collections.singletonList(scope.getAssignee().getId()));
		}
	}

	private <B> void appendBoardIterationFilter(
		GitLabBoardScope scope,
		FilteredBoardIssuesQueryBuilderAdapter<B> builder) {
		GitLabNamedReferenceDto iteration = scope.getIteration();
		if (iteration == null) {return;}
		String iterationId = iteration.getId();
		// A wildcard iteration is sent as the enum; any other iteration is filtered by its title,
		// not its id.
		if (isIterationWildcardGlobalId(iterationId)) {
			builder.iterationWildcardId(asIterationWildcardValue(iterationId));
		} else {
			builder.iterationTitle(iteration.getTitle());
		}
	}

	private <B> void appendBoardMilestoneFilter(GitLabBoardScope scope,
																							FilteredBoardIssuesQueryBuilderAdapter<B> builder) {
		GitLabNamedReferenceDto milestone = scope.getMilestone();
		if (milestone == null) {return;}
		String milestoneId = milestone.getId();
		if (isMilestoneWildcardGlobalId(milestoneId)) {
			// The ANY milestone wildcard adds no filter at all; NONE, UPCOMING and STARTED are
			// sent as wildcards.
			if (asMilestoneWildcardValue(milestoneId).equals(MilestoneWildcardId.ANY)) {
				return;
			}
			builder.milestoneWildcardId(asMilestoneWildcardValue(milestoneId));
		} else {
			builder.milestoneTitle(milestone.getTitle());
		}
	}

	private <B> void appendBoardLabelsFilter(GitLabBoardScope scope,
																					 FilteredBoardIssuesQueryBuilderAdapter<B> builder) {
		// getLabels must be non-null; an empty list still results in a labelName call with an
		// empty list.
		builder.labelName(scope.getLabels().stream()
			.map(GitLabNamedReferenceDto::getTitle)
			.collect(Collectors.toList()));
	}

	private <B> void appendWeightFilter(
		GitLabBoardScope scope,
		FilteredBoardIssuesQueryBuilderAdapter<B> builder) {
		// Example: weight -2 sends the NONE wildcard, -1 sends nothing, and 3 sends the string
		// "3".
		if (scope.getWeight() != null) {
			if (WEIGHT_SPECIAL_VALUES.containsKey(scope.getWeight())) {
				if (WEIGHT_SPECIAL_VALUES.get(scope.getWeight()).equals(WeightWildcardId.ANY)) {
					return;
				}
				builder.weightWildcardId(WEIGHT_SPECIAL_VALUES.get(scope.getWeight()));
			} else {
				builder.weight(scope.getWeight().toString());
			}
		}
	}

	/**
	 * Joins the lists in the collection's iteration order into one new list.
	 */
	protected <T> List<T> flatten(Collection<List<T>> input) {
		return input
			.stream()
			.flatMap(Collection::stream)
			.collect(Collectors.toList());
	}

}
