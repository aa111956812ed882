// Stand-in for the host's synchronisation status.
package org.bravibex.tm.domain.synchronisation;

public enum SynchronisationStatus {
	RUNNING, SUCCESS, FAILURE
}
