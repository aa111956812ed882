/*
 * Calls static helpers directly, with hand-built synchronisations and issues and no Spring context
 * or server. Covers RequirementHierarchyHelper.shouldMoveSyncedRequirement, the web path parsing
 * of SyncedRequirementPathHelper and RemoteRequirementFinder.hasRemoteModifications.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bravibex.tm.domain.requirement.RequirementSyncExtender;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabMilestone;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SyncedRequirementHierarchy;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.service.finder.RemoteRequirementFinder;
import org.junit.jupiter.api.Test;

/**
 * The rules the import rests on: when a synchronised requirement moves, how a web path becomes a
 * folder path, and when an issue counts as modified.
 */
class RequirementRulesTest {

	/**
	 * Root folder of the synchronisation; requirement paths are built beneath it.
	 */
	private static final String ROOT = "/P/GitLab";

	@Test
	void requirementsMoveOnlyWhenTheirIterationOrMilestoneFolderChanged() throws IOException {
		GitLabRemoteSynchronisation byMilestone = synchronisation(SyncedRequirementHierarchy.MILESTONE);
		GitLabIssue inV2 = issue(new GitLabMilestone("gid://gitlab/Milestone/2", "v2", null, false), null);
		// With the issue in milestone v2, a requirement under /v1 moves and one under /v2 stays.
		// /v20 also moves, so the folder must match as a whole segment, not as a prefix.
		assertTrue(RequirementHierarchyHelper.shouldMoveSyncedRequirement(byMilestone, ROOT, ROOT + "/v1/Req", true, inV2, true));
		assertFalse(RequirementHierarchyHelper.shouldMoveSyncedRequirement(byMilestone, ROOT, ROOT + "/v2/Req", true, inV2, true));
		assertTrue(RequirementHierarchyHelper.shouldMoveSyncedRequirement(byMilestone, ROOT, ROOT + "/v20/Req", true, inV2, true));
		// A false last flag keeps the requirement in place even when its folder differs.
		assertFalse(RequirementHierarchyHelper.shouldMoveSyncedRequirement(byMilestone, ROOT, ROOT + "/v1/Req", true, inV2, false));
		// A path outside the root never moves.
		assertFalse(RequirementHierarchyHelper.shouldMoveSyncedRequirement(byMilestone, ROOT, "/Q/v1/Req", true, inV2, true));
		// out of the perimeter, only a synchronisation filtered on started or upcoming milestones (or the current iteration) moves it
		assertFalse(RequirementHierarchyHelper.shouldMoveSyncedRequirement(byMilestone, ROOT, ROOT + "/v1/Req", false, inV2, true));
		// A STARTED milestone filter is what lets an out-of-perimeter requirement move.
		byMilestone.setFilterValues(List.of(new SynchronisationFilterValue("MILESTONE", "string", null, List.of("STARTED"),
			SynchronisationFilterValue.Operation.EQUALS)));
		assertTrue(RequirementHierarchyHelper.shouldMoveSyncedRequirement(byMilestone, ROOT, ROOT + "/v1/Req", false, inV2, true));

		GitLabRemoteSynchronisation byIteration = synchronisation(SyncedRequirementHierarchy.ITERATION);
		GitLabIssue withoutIteration = issue(null, null);
		// An issue without an iteration belongs directly under the root, so a requirement in
		// /Sprint 1 moves and one at the root stays.
		assertTrue(RequirementHierarchyHelper.shouldMoveSyncedRequirement(byIteration, ROOT, ROOT + "/Sprint 1/Req", true, withoutIteration, true));
		assertFalse(RequirementHierarchyHelper.shouldMoveSyncedRequirement(byIteration, ROOT, ROOT + "/Req", true, withoutIteration, true));
		// An iteration with a null title still moves the requirement out of Sprint 1.
		GitLabIssue inUntitledIteration = issue(null, new GitLabNamedReferenceDto("gid://gitlab/Iteration/24", null));
		assertTrue(RequirementHierarchyHelper.shouldMoveSyncedRequirement(byIteration, ROOT, ROOT + "/Sprint 1/Req", true, inUntitledIteration, true));
		// The TREE hierarchy doesn't move the requirement here, whatever its folder.
		assertFalse(RequirementHierarchyHelper.shouldMoveSyncedRequirement(synchronisation(SyncedRequirementHierarchy.TREE),
			ROOT, ROOT + "/elsewhere/Req", true, withoutIteration, true));
	}

	@Test
	void webPathsGiveTheNamespaceFolderOrAreRejected() throws IOException {
		// The namespace is the web path before "/-/": "/acme/shop/-/issues/1" gives ROOT +
		// "/acme/shop".
		assertEquals("acme/sub/api", SyncedRequirementPathHelper.getRelativePathFromWebPath("/acme/sub/api/-/issues/1"));
		assertEquals(ROOT + "/acme/shop", SyncedRequirementPathHelper.buildGroupFolderPath(
			synchronisation(SyncedRequirementHierarchy.TREE), issue(null, null), ROOT));
		// A web path without "/-/", or with nothing before it, is rejected.
		assertThrows(SyncedRequirementPathHelper.InvalidWebPathException.class, () -> SyncedRequirementPathHelper.getRelativePathFromWebPath("/acme/issues/1"));
		assertThrows(SyncedRequirementPathHelper.InvalidWebPathException.class, () -> SyncedRequirementPathHelper.getRelativePathFromWebPath("/-/issues/1"));
	}

	@Test
	void anIssueIsModifiedWhenUpdatedMoreThanASecondFromTheLastSync() {
		RequirementSyncExtender extender = new RequirementSyncExtender();
		extender.setRemoteLastUpdated(new Date(10_000));
		// The last sync is at 10 000 ms. An update at 11 000, exactly one second later, doesn't
		// count as a modification; an update at 8 500, 1.5 seconds earlier, does.
		assertFalse(RemoteRequirementFinder.hasRemoteModifications(issue(null, null, new Date(11_000)), extender));
		assertTrue(RemoteRequirementFinder.hasRemoteModifications(issue(null, null, new Date(8_500)), extender));
	}

	private static GitLabRemoteSynchronisation synchronisation(SyncedRequirementHierarchy hierarchy) throws IOException {
		// The filter list is empty, so only the hierarchy rule acts until a test sets filters.
		GitLabRemoteSynchronisation synchronisation = new GitLabRemoteSynchronisation(new RemoteSynchronisation());
		synchronisation.setSyncedRequirementHierarchy(hierarchy);
		synchronisation.setFilterValues(List.of());
		return synchronisation;
	}

	private static GitLabIssue issue(GitLabMilestone milestone, GitLabNamedReferenceDto iteration) {
		return issue(milestone, iteration, new Date(0));
	}

	private static GitLabIssue issue(GitLabMilestone milestone, GitLabNamedReferenceDto iteration, Date updatedAt) {
		// Every field is fixed except milestone, iteration and update date; the web path fed to
		// buildGroupFolderPath is "/acme/shop/-/issues/1".
		return new GitLabIssue("gid://gitlab/Issue/1", 1, "Req", "http://gitlab/acme/shop/-/issues/1", 100, "shop", "", "alice",
			new Date(0), "alice", updatedAt, milestone, iteration, "/acme/shop/-/issues/1", Arrays.asList("bug"), null, null,
			false, false, "", List.of(), List.of());
	}
}
