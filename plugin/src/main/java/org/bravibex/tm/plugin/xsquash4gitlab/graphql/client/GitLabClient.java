/*
 * Entry point for GitLab GraphQL calls: it wraps one GraphqlClient built from an endpoint and
 * token, and passes itself to the project, group, issue and note clients so that they all share
 * it. Queries and mutations run through executeAndConvert with default or given options. The
 * paging methods repeat a query from a cursor until the adapter reports no next page, collecting
 * one converted result per page.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bravibex.tm.plugin.xsquash4gitlab.adapter.PagingAdapter;

import xsquash4gitlab.com.apollographql.apollo.api.Mutation;
import xsquash4gitlab.com.apollographql.apollo.api.Operation;
import xsquash4gitlab.com.apollographql.apollo.api.Query;

public class GitLabClient {

	private final GraphqlClient graphqlClient;
	private final GitLabProjectClient gitLabProjectClient;
	private final GitLabGroupClient gitLabGroupClient;
	private final GitLabIssueClient gitLabIssueClient;
	private final GitLabNoteClient gitLabNoteClient;

	/**
	 * graphqlClient is assigned before the sub-clients are built, so it is already usable from
	 * their constructors; sub-client fields assigned later are still null at that point.
	 */
	public GitLabClient(String endpoint, String token) {
		this.graphqlClient = createGraphqlClient(endpoint, token);
		this.gitLabProjectClient = new GitLabProjectClient(this);
		this.gitLabGroupClient = new GitLabGroupClient(this);
		this.gitLabIssueClient = new GitLabIssueClient(this);
		this.gitLabNoteClient = new GitLabNoteClient(this);
	}

	/**
	 * Overridable factory called from the constructor, so an override runs before any subclass
	 * fields are initialised.
	 */
	protected GraphqlClient createGraphqlClient(String endpoint, String token) {
		return new GraphqlClient(endpoint, token);
	}

	public GitLabProjectClient getProjectClient() {
		return this.gitLabProjectClient;
	}

	public GitLabGroupClient getGroupClient() {
		return this.gitLabGroupClient;
	}

	public GitLabIssueClient getIssueClient() {
		return this.gitLabIssueClient;
	}

	public GitLabNoteClient getNoteClient() {
		return this.gitLabNoteClient;
	}

	public <D extends Operation.Data, T, V extends Operation.Variables, O> O executeAndConvert(
		Query<D, T, V> query,
		GraphqlClient.Converter<T, O> converter
	) {
		return this.executeAndConvert(query, converter, GraphqlQueryOptions.defaultOptions());
	}

	public <D extends Operation.Data, T, V extends Operation.Variables, O> O executeAndConvert(
		Query<D, T, V> query,
		GraphqlClient.Converter<T, O> converter,
		GraphqlQueryOptions options
	) {
		return this.graphqlClient.executeAndConvert(query, converter, options);
	}

	public <D extends Operation.Data, T, V extends Operation.Variables, O> O executeAndConvert(
		Mutation<D, T, V> mutation,
		GraphqlClient.Converter<T, O> converter
	) {
		return this.executeAndConvert(mutation, converter, GraphqlQueryOptions.defaultOptions());
	}

	public <D extends Operation.Data, T, V extends Operation.Variables, O> O executeAndConvert(
		Mutation<D, T, V> mutation,
		GraphqlClient.Converter<T, O> converter,
		GraphqlQueryOptions options
	) {
		return this.graphqlClient.executeAndConvert(mutation, converter, options);
	}

	public <D extends Operation.Data, T, V extends Operation.Variables, O> Collection<O> executeAndConvertAllPages(
		int pageSize,
		PagingAdapter<D, T, V> pagingAdapter,
		GraphqlClient.Converter<T, O> converter) {
		// Same as executeAndConvertAllPagesAfter with a null start cursor.
		return this.executeAndConvertAllPagesAfter(pageSize, pagingAdapter, converter, null);
	}

	/**
	 * Runs at least one query, even when the first page is empty; each page's end cursor becomes
	 * the cursor for the next request, and the loop stops once hasNextPage is false. The result
	 * holds one converted value per page, in page order, so callers flatten it when each page
	 * converts to a list. Example: with pageSize 100 and 250 items, three queries run, starting
	 * from startCursor and then from the first and second end cursors.
	 */
	public <D extends Operation.Data, T, V extends Operation.Variables, O> Collection<O> executeAndConvertAllPagesAfter(
		int pageSize,
		PagingAdapter<D, T, V> pagingAdapter,
		GraphqlClient.Converter<T, O> converter,
		String startCursor) {
		List<O> allPagesResult = new ArrayList<>();
		boolean hasNextPage;
		String currentCursor = startCursor;
		do {
			Query<D, T, V> currentPageQuery = pagingAdapter.getAfterCursorQuery(currentCursor, pageSize);
			T currentPageData = this.graphqlClient.executeQuery(currentPageQuery).getData();
			O currentPageResult = converter.convert(currentPageData);
			allPagesResult.add(currentPageResult);
			hasNextPage = pagingAdapter.hasNextPage(currentPageData);
			currentCursor = pagingAdapter.getEndCursor(currentPageData);
		} while (hasNextPage);
		return allPagesResult;
	}

}
