// Stand-in for the host's requirement status.
package org.bravibex.tm.domain.requirement;

public enum RequirementStatus {
	WORK_IN_PROGRESS, UNDER_REVIEW, APPROVED, OBSOLETE
}
