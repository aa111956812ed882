// Stand-in for the host's credentials service interface.
package org.bravibex.tm.service.servers;

import java.util.Optional;

import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.servers.Credentials;

public interface CredentialsProvider {

	Optional<Credentials> getAppLevelCredentials(BugTracker server);
}
