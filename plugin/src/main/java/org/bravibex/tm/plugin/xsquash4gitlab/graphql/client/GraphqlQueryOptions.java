package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import java.time.Duration;

/**
 * Options of one GraphQL request: the time GraphqlClient waits for GitLab's answer.
 */
public class GraphqlQueryOptions {

	private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(60);

	private final Duration timeout;

	private GraphqlQueryOptions(Duration timeout) {
		this.timeout = timeout;
	}

	public static GraphqlQueryOptions defaultOptions() {
		return new GraphqlQueryOptions(DEFAULT_TIMEOUT);
	}

	public Duration getTimeout() {
		return timeout;
	}
}
