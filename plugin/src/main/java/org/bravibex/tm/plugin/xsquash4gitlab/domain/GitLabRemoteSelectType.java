package org.bravibex.tm.plugin.xsquash4gitlab.domain;

/**
 * How a synchronisation selects its issues: the issues of a board, or the perimeter's issues
 * matching the filters.
 */
public enum GitLabRemoteSelectType {
	BOARD,
	FILTER
}
