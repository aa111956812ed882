package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.domain.servers.TokenAuthCredentials;
import org.bravibex.tm.service.servers.CredentialsProvider;

/**
 * Utility service providing the correct instances of {@link GitLabClient}
 * according to the aimed GitLab server and its app-level credentials
 * configuration.
 */
@Service
@Transactional(readOnly = true)
public class GitLabClientProvider {

	private static final String GRAPHQL_ENDPOINT = "api/graphql";

	private final CredentialsProvider credentialsProvider;

	private final GitLabClientPool gitLabClientPool;

	@PersistenceContext
	EntityManager em;

	public GitLabClientProvider(CredentialsProvider credentialsProvider) {
		this.credentialsProvider = credentialsProvider;
		// Each provider builds and owns its own pool, so clients are reused only through this
		// provider instance.
		this.gitLabClientPool = new GitLabClientPool();
	}

	/**
	 * Return a configured GitLab client for the given server id, according to the app-level credentials
	 * of that server.
	 *
	 * @param bugTrackerId The bug-tracker in database where a synchronisation with GitLab will be performed.
	 * @return a [GitLabClient] instance.
	 * @throws IllegalArgumentException if no token AuthenticationCredentials are found for the server.
	 */
	public GitLabClient getGitLabClient(Long bugTrackerId) {
		BugTracker bugTracker = em.find(BugTracker.class, bugTrackerId);
		// Credentials are resolved before the URL is built, so a server with missing or non-token
		// credentials fails with IllegalArgumentException before any endpoint is formed.
		String token = getToken(bugTracker);
		String endpoint = buildGraphQlEndpointUrl(bugTracker.getUrl());

		return gitLabClientPool.getClient(endpoint, token);
	}

	private String getToken(BugTracker bugTracker) {
		TokenAuthCredentials credentials = getCredentials(bugTracker);
		return credentials.getToken();
	}

	private TokenAuthCredentials getCredentials(BugTracker bugTracker) {
		Optional<Credentials> optionalCredentials = credentialsProvider.getAppLevelCredentials(bugTracker);

		Credentials credentials = optionalCredentials
			.orElseThrow(() -> new IllegalArgumentException("Cannot find credentials for server with ID " + bugTracker.getId()));

		// Subclasses of TokenAuthCredentials are accepted too. Any other Credentials type is
		// rejected, even when present.
		if (TokenAuthCredentials.class.isAssignableFrom(credentials.getClass())) {
			return (TokenAuthCredentials) credentials;
		} else {
			throw new IllegalArgumentException("Expected token auth credentials for server with ID " + bugTracker.getId());
		}
	}

	private String buildGraphQlEndpointUrl(String serverUrl) {
		String urlBase = serverUrl;

		// Both "host" and "host/" become "host/api/graphql", so the two spellings share one pool
		// key and one client.
		if (!urlBase.endsWith("/")) {
			urlBase += "/";
		}

		return String.format("%s%s", urlBase, GRAPHQL_ENDPOINT);
	}
}
