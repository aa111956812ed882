package org.bravibex.tm.plugin.xsquash4gitlab.domain;

/**
 * How synchronised requirements are laid out in folders under the synchronisation path.
 */
public enum SyncedRequirementHierarchy {
	FLAT,
	TREE,
	ITERATION,
	MILESTONE
}
