// Stand-in for the host's requirement criticality.
package org.bravibex.tm.domain.requirement;

public enum RequirementCriticality {
	CRITICAL, MAJOR, MINOR, UNDEFINED
}
