package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import com.google.common.base.Objects;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pool providing {@link GitLabClient} instances.
 *
 * 	The current pool simply instantiate a new client for every given configuration and reuses it afterwards.
 * 	The pool is thread safe: concurrent requests for one configuration get the same client.
 *
 */
public class GitLabClientPool {

	/**
	 * Keyed by URL and token together, so the same server used with two different tokens gets two
	 * separate clients.
	 */
	private final Map<ClientConfiguration, GitLabClient> clients = new ConcurrentHashMap<>();

	/**
	 * Get instance of Gitlab client
	 *
	 * @param url String - URL of the gitlab GraphQL endpoint
	 * @param token String - authentication token for gitlab server
	 * @return instance of gitlab client
	 */
	public GitLabClient getClient(String url, String token) {
		ClientConfiguration key = new ClientConfiguration(url, token);

		// The client is built only on the first request for a given URL and token pair, and later
		// calls return that same instance.
		return clients.computeIfAbsent(key, k -> new GitLabClient(url, token));
	}

	/**
	 * A key identifying a pooled resource.
	 */
	private static final class ClientConfiguration {
		public final String url;
		public final String token;

		private ClientConfiguration(String url, String token) {
			this.url = url;
			this.token = token;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}

			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			ClientConfiguration that = (ClientConfiguration) o;
			// Either field may be null, and two nulls compare equal.
			return Objects.equal(url, that.url) && Objects.equal(token, that.token);
		}

		@Override
		public int hashCode() {
			// Must stay consistent with equals, because instances are used as map keys.
			return Objects.hashCode(url, token);
		}
	}
}
