/*
 * Spring component that keeps the injected RequirementSyncExtenderDao and passes it to every
 * RemoteRequirementFinder it builds; each call to create returns a new finder instance.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.finder;

import org.springframework.stereotype.Component;
import org.bravibex.tm.service.internal.repository.RequirementSyncExtenderDao;

@Component("squash.tm.plugin.xsquash4gitlab.RemoteRequirementFinderFactory")
public class RemoteRequirementFinderFactory {

	private final RequirementSyncExtenderDao requirementSyncExtenderDao;

	public RemoteRequirementFinderFactory(RequirementSyncExtenderDao requirementSyncExtenderDao) {
		this.requirementSyncExtenderDao = requirementSyncExtenderDao;
	}

	public RemoteRequirementFinder create() {
		return new RemoteRequirementFinder(requirementSyncExtenderDao);
	}

}
