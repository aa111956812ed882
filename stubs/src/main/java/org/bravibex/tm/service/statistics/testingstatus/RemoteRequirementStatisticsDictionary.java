// Stand-in for the host's test statistics by remote issue: the figures of the requirements synchronised from one
// remote key of one server, added up.
package org.bravibex.tm.service.statistics.testingstatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bravibex.tm.domain.requirement.Requirement;

public class RemoteRequirementStatisticsDictionary {

	private final Map<String, int[]> figuresByRemote = new HashMap<>();
	private final Map<String, Set<Long>> requirementIdsByRemote = new HashMap<>();

	void add(Long serverId, String remoteKey, Requirement requirement) {
		String remote = serverId + "/" + remoteKey;
		if (requirementIdsByRemote.computeIfAbsent(remote, r -> new TreeSet<>()).add(requirement.getId())) {
			int[] figures = figuresByRemote.computeIfAbsent(remote, r -> new int[4]);
			figures[0] += requirement.getLinkedTestCases();
			figures[1] += requirement.getWrittenTestCases();
			figures[2] += requirement.getExecutedTestCases();
			figures[3] += requirement.getPassedTestCases();
		}
	}

	public RemoteRequirementStatistics getMergedStatistics(Long serverId, String remoteKey) {
		int[] figures = figuresByRemote.getOrDefault(serverId + "/" + remoteKey, new int[4]);
		return new RemoteRequirementStatistics(figures[0], figures[1], figures[2], figures[3]);
	}

	public Set<Long> getRequirementIdsForRemote(Long serverId, String remoteKey) {
		return requirementIdsByRemote.getOrDefault(serverId + "/" + remoteKey, Collections.emptySet());
	}
}
