// Stand-in for the host's workspaces.
package org.bravibex.tm.api.workspace;

public enum WorkspaceType {
	REQUIREMENT_WORKSPACE, TEST_CASE_WORKSPACE, CAMPAIGN_WORKSPACE
}
