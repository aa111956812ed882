package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.debug.DebugTimer;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssueHelper;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabNote;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClientProvider;
import org.bravibex.tm.plugin.xsquash4gitlab.repository.PluginRequirementDao;
import org.bravibex.tm.plugin.xsquash4gitlab.service.ConfigurationService;
import org.bravibex.tm.plugin.xsquash4gitlab.service.GitLabIssueCollector;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.batch.NoteProcessInfo;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.scheduling.GitLabReportingScheduler;
import org.bravibex.tm.service.internal.configuration.CallbackUrlProvider;
import org.bravibex.tm.service.statistics.testingstatus.RemoteRequirementStatistics;
import org.bravibex.tm.service.statistics.testingstatus.RemoteRequirementStatisticsDictionary;
import org.bravibex.tm.service.statistics.testingstatus.RemoteTestingStatusService;

import xsquash4gitlab.org.jetbrains.annotations.NotNull;

/**
 * This class performs the reporting of test statistics on gitlab issues.
 */
@Service
@Transactional(readOnly = true)
public class GitLabReportingServiceImpl implements GitLabReportingService {

	private static final Logger LOGGER = LoggerFactory.getLogger(GitLabReportingServiceImpl.class);

	private final PluginRequirementDao pluginRequirementDao;
	private final GitLabClientProvider gitLabClientProvider;
	private final GitLabReportingLocaleHelper gitLabReportingLocaleHelper;
	private final ConfigurationService configurationService;
	private final CallbackUrlProvider callbackUrlProvider;
	private final GitLabReportingScheduler reportingScheduler;
	private final RemoteTestingStatusService remoteTestingStatusService;

	@PersistenceContext
	private EntityManager entityManager;

	public GitLabReportingServiceImpl(
		PluginRequirementDao pluginRequirementDao,
		GitLabClientProvider gitLabClientProvider,
		GitLabReportingLocaleHelper gitLabReportingLocaleHelper,
		ConfigurationService configurationService,
		CallbackUrlProvider callbackUrlProvider,
		GitLabReportingScheduler reportingScheduler,
		RemoteTestingStatusService remoteTestingStatusService) {
		this.pluginRequirementDao = pluginRequirementDao;
		this.gitLabClientProvider = gitLabClientProvider;
		this.gitLabReportingLocaleHelper = gitLabReportingLocaleHelper;
		this.configurationService = configurationService;
		this.callbackUrlProvider = callbackUrlProvider;
		this.reportingScheduler = reportingScheduler;
		this.remoteTestingStatusService = remoteTestingStatusService;
	}

	/**
	 * Only builds note bodies and hands them to the scheduler; no GitLab write happens here.
	 */
	@Override
	public void performReporting(List<Long> synchronisationIds, GitLabIssueCollector.ReadOnly collectedIssues) {
		// Requirement links in notes need the public URL, so the whole run is skipped without it.
		if (!callbackUrlProvider.isCallbackUrlSet()) {
			LOGGER.warn("TM public URL was not set. Reporting will be skipped");
			return;
		}

		// Ids with no matching synchronisation, and disabled synchronisations, are dropped.
		List<RemoteSynchronisation> synchronisations = synchronisationIds.stream()
			.map(id -> entityManager.find(RemoteSynchronisation.class, id))
			.filter(Objects::nonNull)
			.filter(RemoteSynchronisation::isSynchronisationEnable)
			.collect(Collectors.toList());
		if (synchronisations.isEmpty()) {
			return;
		}

		// Statistics are fetched once and shared by all synchronisations.
		var remoteRequirementStatisticsDictionary = remoteTestingStatusService.getRemoteRequirementStatisticsDictionary("squash.tm.plugin.xsquash4gitlab");
		DebugTimer.mark("Collected stats. About to perform reporting.");

		Map<GitLabClient, Set<NoteProcessInfo>> noteProcessInfosByClient = new HashMap<>();

		for (RemoteSynchronisation remoteSynchronisation : synchronisations) {
			boolean isSynchronisationDisabled = !remoteSynchronisation.isSynchronisationEnable();
			// Reporting can be turned off per project even when synchronisation is on.
			boolean isTestReportingDisabled = !configurationService.isTestReportingEnabled(remoteSynchronisation.getProject().getId());

			if (isSynchronisationDisabled || isTestReportingDisabled) {
				continue;
			}

			GitLabClient client = gitLabClientProvider.getGitLabClient(remoteSynchronisation.getServer().getId());

			List<NoteProcessInfo> noteProcessInfos = prepareReportingForSynchronisation(
				remoteSynchronisation,
				remoteRequirementStatisticsDictionary,
				collectedIssues
			);

			// Clients with nothing to create or update are left out. Synchronisations on the same
			// server share one client, so their notes are added to the same set.
			if (!noteProcessInfos.isEmpty()) {
				noteProcessInfosByClient.computeIfAbsent(client, c -> new HashSet<>()).addAll(noteProcessInfos);
			}
		}

		// The scheduler is called only when at least one note must be created or updated.
		if (!noteProcessInfosByClient.isEmpty()) {
			// transfer info extracted for reporting to reporting scheduler
			reportingScheduler.collectNoteProcessInfos(noteProcessInfosByClient);
		}

		DebugTimer.mark("Finished reporting.");
	}

	/**
	 * Note in GitLab Issues:
	 * The remote keys synchronised by this synchronisation are pulled from database. By searching the new statistics
	 * linked to each remote key, we can retrieve all up-to-date data needed to write the remote issues note.
	 */
	private List<NoteProcessInfo> prepareReportingForSynchronisation(RemoteSynchronisation remoteSynchronisation,
																	 RemoteRequirementStatisticsDictionary statisticsDictionary,
																	 GitLabIssueCollector.ReadOnly collectedIssues) {
		// Keys come from the database, not from the collected issues, so keys without a collected
		// issue give no note.
		List<String> keys = pluginRequirementDao.findAllSynchronisedKeys(remoteSynchronisation.getId());
		Long serverId = remoteSynchronisation.getServer().getId();

		// Null marks an issue with nothing to do: not collected, or note unchanged.
		return keys.stream()
			.map(key -> prepareReportingForRemoteIssue(statisticsDictionary, serverId, key, collectedIssues))
			.filter(Objects::nonNull)
			.collect(Collectors.toList());
	}

	private NoteProcessInfo prepareReportingForRemoteIssue(RemoteRequirementStatisticsDictionary statisticsDictionary,
														   Long serverId,
														   String issueRemoteKey,
														   GitLabIssueCollector.ReadOnly collectedIssues) {

		RemoteRequirementStatistics stats = statisticsDictionary.getMergedStatistics(serverId, issueRemoteKey);
		Set<Long> reqIds = statisticsDictionary.getRequirementIdsForRemote(serverId, issueRemoteKey);
		// transform the remote ID to a global id, so we can find the linked issue note in the collected notes
		String issueGlobalId = GitLabIssueHelper.GID_PREFIX + issueRemoteKey;

		Optional<GitLabIssue> collectedGitLabIssue = collectedIssues.getIssue(issueGlobalId);

		if (collectedGitLabIssue.isPresent()) {
			var gitLabIssue = collectedGitLabIssue.get();
			Optional<GitLabNote> existingNote = findExistingReportingNote(gitLabIssue, gitLabReportingLocaleHelper.getTmSignature());
			// Throws IllegalArgumentException when no status can be derived; nothing here catches
			// it, so it ends the whole run.
			String noteBody = gitLabReportingLocaleHelper.buildReportNote(stats, issueRemoteKey, reqIds);

			if (existingNote.isPresent()) {
				// if a note was found, then we perform the test statistics update only if the new statistics differ from the old ones.
				if (noteBodyChanged(existingNote.get().getBody(), noteBody)) {
					return NoteProcessInfo.forUpdate(gitLabIssue.getGlobalId(), noteBody, existingNote.get().getGlobalId());
				} else {
					return null;
				}

			} else { // if no existing note found then we add a new one
				return NoteProcessInfo.forCreation(gitLabIssue.getGlobalId(), noteBody);
			}
		} else {
			return null;
		}
	}

	/**
	 * Extract all notes from the gitlab issue and in those find the first one whose body contains the signature,
	 * hence our target reporting note.
	 *
	 * @param gitLabIssue issue we are looking in
	 * @param signature signature passed to identify a note
	 * @return the reporting note, or an empty optional if none is found
	 */
	private Optional<GitLabNote> findExistingReportingNote(GitLabIssue gitLabIssue, String signature) {

		List<GitLabNote> issueNotes = gitLabIssue.getNotes();

		// Notes are matched by the localized signature text. A note written under a signature in
		// another language is not found, so a new one is created. Only the first match is used.
		return issueNotes.stream().filter(note -> note.getBody().contains(signature)).findFirst();
	}

	/**
	 * Compare the old note body and the new note body and return whether the new note body is different.
	 */
	private boolean noteBodyChanged(@NotNull String oldBody, @NotNull String newBody) {
		// All whitespace is removed, not just leading and trailing, so line-break or indentation
		// changes alone never count as a change.
		return !StringUtils.trimAllWhitespace(oldBody).equals(StringUtils.trimAllWhitespace(newBody));
	}

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
}
