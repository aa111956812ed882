/*
 * Filter kinds, matched by their names against filter value id strings.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

public enum SynchronisationFilterValueId {
	AUTHOR,
	ASSIGNEES,
	TITLE_AND_DESCRIPTION,
	WEIGHT,
	STATE,
	LABEL,
	MILESTONE,
	ITERATION,
	EPIC,
}
