/*
 * Sends Apollo-generated GraphQL queries and mutations to a single endpoint over java.net.http,
 * and returns either the parsed response or data converted by the caller. Every public method goes
 * through execute. It POSTs the operation's composed JSON body with the bearer token and the
 * timeout from the options, rejects any status other than 200 and any GraphQL errors, then parses
 * the body with the operation's own parser. executeQuery uses the default options, while the
 * executeAndConvert overloads hand the response data to a Converter. All requests of one instance
 * share a single HttpClient.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.stream.Collectors;

import okio.ByteString;
import xsquash4gitlab.com.apollographql.apollo.api.Error;
import xsquash4gitlab.com.apollographql.apollo.api.Mutation;
import xsquash4gitlab.com.apollographql.apollo.api.Operation;
import xsquash4gitlab.com.apollographql.apollo.api.Query;
import xsquash4gitlab.com.apollographql.apollo.api.Response;

/**
 * Posts GraphQL operations to one endpoint with a bearer token. An HTTP status other than 200, or
 * a response carrying GraphQL errors, throws.
 */
public class GraphqlClient {

	private final String endpoint;
	private final String token;
	private final HttpClient httpClient = HttpClient.newHttpClient();

	public GraphqlClient(String endpoint, String token) {
		this.endpoint = endpoint;
		this.token = token;
	}

	public <D extends Operation.Data, T, V extends Operation.Variables> Response<T> executeQuery(Query<D, T, V> query) {
		return execute(query, GraphqlQueryOptions.defaultOptions());
	}

	public <D extends Operation.Data, T, V extends Operation.Variables, O> O executeAndConvert(
		Query<D, T, V> query, Converter<T, O> converter, GraphqlQueryOptions options) {
		// The data is passed to the converter exactly as the parsed response holds it, so the
		// converter decides how to treat an absent value.
		return converter.convert(execute(query, options).getData());
	}

	public <D extends Operation.Data, T, V extends Operation.Variables, O> O executeAndConvert(
		Mutation<D, T, V> mutation, Converter<T, O> converter, GraphqlQueryOptions options) {
		return converter.convert(execute(mutation, options).getData());
	}

	private <D extends Operation.Data, T, V extends Operation.Variables> Response<T> execute(
		Operation<D, T, V> operation, GraphqlQueryOptions options) {
		HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
			.timeout(options.getTimeout())
			.header("Authorization", "Bearer " + token)
			.header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(operation.composeRequestBody().utf8()))
			.build();
		try {
			HttpResponse<byte[]> httpResponse = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
			// The status is checked before parsing, so an error page is reported as text and never
			// reaches the GraphQL parser.
			if (httpResponse.statusCode() != 200) {
				throw new IllegalStateException(String.format("GitLab answered HTTP %d to %s: %s", httpResponse.statusCode(),
					operation.name().name(), new String(httpResponse.body())));
			}
			Response<T> response = operation.parse(ByteString.of(httpResponse.body()));
			// GitLab can answer 200 with an errors array. Those messages are joined with "; " into
			// one exception, so a response with errors is never returned, even if it also holds
			// partial data.
			if (response.hasErrors()) {
				throw new IllegalStateException(String.format("GitLab answered %s with errors: %s", operation.name().name(),
					response.getErrors().stream().map(Error::getMessage).collect(Collectors.joining("; "))));
			}
			return response;
		} catch (IOException e) {
			// Transport failures become unchecked, so callers need no throws clause.
			throw new UncheckedIOException("Could not reach GitLab at " + endpoint, e);
		} catch (InterruptedException e) {
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// here for code further up the stack to see.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting for GitLab at " + endpoint, e);
		}
	}

	/**
	 * Turns the data of a response into the caller's result.
	 */
	@FunctionalInterface
	public interface Converter<T, O> {
		O convert(T data);
	}
}
