// Stand-in for the host's status of a synchronised requirement against its synchronisation's perimeter.
package org.bravibex.tm.domain.requirement;

public enum RemoteRequirementPerimeterStatus {
	UNKNOWN, IN_CURRENT_PERIMETER, OUT_OF_CURRENT_PERIMETER, NOT_FOUND
}
