package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting;

import java.util.List;

import org.bravibex.tm.plugin.xsquash4gitlab.service.GitLabIssueCollector;

/**
 * Reports the test status of synchronised requirements in notes on their GitLab issues.
 */
public interface GitLabReportingService {

	/**
	 * @param synchronisationIds the synchronisations whose issues get a note
	 * @param collectedIssues    the issues those synchronisations fetched, with their notes
	 */
	void performReporting(List<Long> synchronisationIds, GitLabIssueCollector.ReadOnly collectedIssues);
}
