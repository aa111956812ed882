// Stand-in for the host's credentials service: the token stored for a server in STORED_CREDENTIALS.
package org.bravibex.tm.service.servers;

import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.domain.servers.TokenAuthCredentials;

import standin.host.StoredToken;

@Service
@Transactional(readOnly = true)
public class StoredCredentialsProvider implements CredentialsProvider {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public Optional<Credentials> getAppLevelCredentials(BugTracker server) {
		return Optional.ofNullable(entityManager.find(StoredToken.class, server.getId()))
			.map(stored -> new TokenAuthCredentials(stored.getToken()));
	}
}
