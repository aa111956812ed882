/*
 * Pulls GitLab issues for every enabled remote synchronisation of this plugin's kind, imports them
 * as requirements, records each known key's perimeter status and moves misplaced requirements,
 * then hands all collected issues to reporting. performSynchronisation() first installs an
 * internal admin authentication in the security context and clears it in a finally block. Each
 * synchronisation then runs as three separate REQUIRES_NEW transactions in order: mark it RUNNING,
 * import, and save the final status. Issue retrieval picks a project or group client and a board
 * or plain query from the perimeter and select type. simulateNewSynchronisation reuses that
 * retrieval without importing anything.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Provider;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.requirement.RemoteRequirementPerimeterStatus;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.domain.synchronisation.SynchronisationStatus;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.model.CreateSynchronisationModel;
import org.bravibex.tm.plugin.xsquash4gitlab.debug.DebugTimer;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssueHelper;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSelectType;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.exception.Xsquash4GitLabConfigurationException;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClientProvider;
import org.bravibex.tm.plugin.xsquash4gitlab.repository.PluginRequirementDao;
import org.bravibex.tm.plugin.xsquash4gitlab.service.reporting.GitLabReportingService;
import org.bravibex.tm.service.internal.repository.RemoteSynchronisationDao;
import org.bravibex.tm.service.internal.repository.RequirementSyncExtenderDao;

@Service("squash.tm.plugin.xsquash4gitlab.synchronisationService")
public class SynchronisationService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SynchronisationService.class);

	/**
	 * Used as both principal and key of the anonymous token built in performSquashAuthentication.
	 */
	private static final String XSQUASH4GITLAB_USER = "gitlab.xsquash";

	@PersistenceContext
	private EntityManager entityManager;
	private final RemoteSynchronisationDao remoteSynchronisationDao;
	/**
	 * Resolved through get() at each synchronisation instead of being injected once, so the
	 * container decides per call which importer instance is returned.
	 */
	private final Provider<RequirementImporter> requirementImporterProvider;
	private final ConfigurationService configurationService;
	private final GitLabClientProvider gitLabClientProvider;
	private final GitLabPerimeterService gitLabPerimeterService;
	private final RequirementMover requirementMover;
	private final PluginRequirementDao pluginRequirementDao;
	private final RequirementSyncExtenderDao requirementSyncExtenderDao;
	private final GitLabReportingService gitLabReportingService;
	private final PlatformTransactionManager transactionManager;

	@Autowired
	public SynchronisationService(RemoteSynchronisationDao remoteSynchronisationDao,
		Provider<RequirementImporter> requirementImporterProvider, ConfigurationService configurationService,
		GitLabClientProvider gitLabClientProvider, GitLabPerimeterService gitLabPerimeterService,
		RequirementMover requirementMover, PluginRequirementDao pluginRequirementDao,
		RequirementSyncExtenderDao requirementSyncExtenderDao,
		@Lazy GitLabReportingService gitLabReportingService,
		PlatformTransactionManager transactionManager) {
		this.remoteSynchronisationDao = remoteSynchronisationDao;
		this.requirementImporterProvider = requirementImporterProvider;
		this.configurationService = configurationService;
		this.gitLabClientProvider = gitLabClientProvider;
		this.gitLabPerimeterService = gitLabPerimeterService;
		this.requirementMover = requirementMover;
		this.pluginRequirementDao = pluginRequirementDao;
		this.requirementSyncExtenderDao = requirementSyncExtenderDao;
		this.gitLabReportingService = gitLabReportingService;
		this.transactionManager = transactionManager;
	}

	/**
	 * @param projectId is expected to have an associated gitlab base server
	 * @param model     should be valid
	 * @return all gitlab issues found in perimeter
	 */

	@Transactional(readOnly = true)
	public List<GitLabIssue> simulateNewSynchronisation(long projectId, CreateSynchronisationModel model) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Simulate new sync in project %d", projectId));
		}

		// The synchronisation is built from the model in memory and only used to query GitLab, so
		// nothing is imported here and the transaction stays read-only.
		Project project = entityManager.find(Project.class, projectId);
		try {
			GitLabRemoteSynchronisation sync = configurationService.buildGitLabRemoteSynchronisationFromModel(project,
				model);
			return getGitLabIssuesInPerimeter(sync);
		} catch (IOException ioException) {
			// An IOException from building the synchronisation from the model is rethrown as the
			// plugin's configuration exception so callers see one unchecked type.
			throw new Xsquash4GitLabConfigurationException("Error trying to simulate synchronisation", ioException);
		}
	}

	private List<GitLabIssue> getGitLabIssuesInPerimeter(GitLabRemoteSynchronisation synchronisation) {
		BugTracker bugTracker = synchronisation.getRemoteSynchronisation().getServer();
		GitLabClient client = gitLabClientProvider.getGitLabClient(bugTracker.getId());
		// The perimeter type is resolved by asking GitLab through the client. Any type other than
		// PROJECT, not only a group, takes the group path below.
		PerimeterType perimeterType = gitLabPerimeterService.getPerimeterType(client, synchronisation.getPerimeter());

		if (perimeterType.equals(PerimeterType.PROJECT)) {
			return getGitLabIssuesInProject(synchronisation, client);
		}

		return getGitLabIssuesInGroup(synchronisation, client);
	}

	private List<GitLabIssue> getGitLabIssuesInProject(GitLabRemoteSynchronisation synchronisation, GitLabClient client) {
		// The select type is stored as a string and compared to the enum name. Any value other
		// than BOARD's name falls through to the plain issue query.
		boolean selectByBoard = synchronisation.getRemoteSynchronisation().getSelectType().equals(GitLabRemoteSelectType.BOARD.name());
		if (selectByBoard) {
			return client.getProjectClient().getBoardIssues(synchronisation);
		}
		return client.getProjectClient().getProjectIssues(synchronisation);
	}

	private List<GitLabIssue> getGitLabIssuesInGroup(GitLabRemoteSynchronisation synchronisation, GitLabClient client) {
		boolean selectByBoard = synchronisation.getRemoteSynchronisation().getSelectType().equals(GitLabRemoteSelectType.BOARD.name());
		if (selectByBoard) {
			return client.getGroupClient().getBoardIssues(synchronisation);
		}
		return client.getGroupClient().getIssues(synchronisation);
	}

	public void performSynchronisation() {
		DebugTimer.start();

		try {
			performSquashAuthentication();

			List<RemoteSynchronisation> synchronisations = remoteSynchronisationDao
				.findByKind("squash.tm.plugin.xsquash4gitlab");
			// Only ids are kept, not entities, because every later step reloads its entity inside
			// a transaction that clears the persistence context, which would detach anything
			// loaded here.
			List<Long> activeSyncIds = synchronisations.stream()
				.filter(RemoteSynchronisation::isSynchronisationEnable)
				.map(RemoteSynchronisation::getId)
				.collect(Collectors.toList());

			// One collector is shared by all synchronisations so reporting receives the issues
			// fetched by each of them.
			final GitLabIssueCollector issueCollector = new GitLabIssueCollector();

			// Runs sequentially. A failure inside one synchronisation is caught per id, so the
			// remaining ids are still processed.
			activeSyncIds.forEach(id -> performSynchronisation(id, issueCollector));

			gitLabReportingService.performReporting(activeSyncIds, issueCollector.readOnly());
		} finally {
			// Removes the internal admin authentication so it does not stay attached to the
			// calling thread, even when an exception escapes.
			SecurityContextHolder.clearContext();
		}

		// Outside the finally, so the timer is only flushed when no exception escaped the block
		// above.
		DebugTimer.flush();
	}

	private void performSquashAuthentication() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Performing internal authentication...");
		}


		// Drops whatever authentication the thread already carried before installing the internal
		// one.
		SecurityContextHolder.clearContext();
		// An anonymous token carrying the ROLE_ADMIN authority grants admin rights without any
		// user credentials.
		Authentication authentication = new AnonymousAuthenticationToken(
			XSQUASH4GITLAB_USER, XSQUASH4GITLAB_USER, Collections.singletonList(
			new SimpleGrantedAuthority("ROLE_ADMIN")));
		SecurityContextHolder.getContext().setAuthentication(authentication);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Authenticated as " + XSQUASH4GITLAB_USER);
		}
	}

	private void performSynchronisation(long remoteSynchronisationId, GitLabIssueCollector issueCollector) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Performing synchronisation with ID %d", remoteSynchronisationId));
		}

		// Captured once and used both as the last sync date when starting and, on success, as the
		// last successful sync date.
		Date syncStartDate = new Date();
		// Defaults to FAILURE, so the finally block saves FAILURE whenever doSynchronisation does
		// not return normally.
		SynchronisationStatus finalStatus = SynchronisationStatus.FAILURE;

		// Called outside the try, so if it throws, no final status is saved and the exception
		// propagates to the calling loop.
		logSyncStarted(remoteSynchronisationId, syncStartDate);

		try {
			finalStatus = doSynchronisation(remoteSynchronisationId, issueCollector);
		} catch (Throwable e) {
			String message = String.format("Error during synchronisation %s. Abort and save final status.",
				remoteSynchronisationId);
			LOGGER.error(message, e);
		} finally {
			// Saved in its own transaction, so the status persists even when the import
			// transaction was rolled back.
			saveFinalSynchronisationStatus(remoteSynchronisationId, finalStatus, syncStartDate);
			DebugTimer.mark(String.format("Synchronisation completed (%s)", remoteSynchronisationId));
		}
	}

	/**
	 * Returns SUCCESS only when the whole transactional block completes. Any exception propagates,
	 * and the caller then keeps FAILURE.
	 */
	private SynchronisationStatus doSynchronisation(long remoteSynchronisationId,
													GitLabIssueCollector issueCollector) {

		doInTransaction(() -> {
			// Reloaded by id because the previous transaction cleared the persistence context.
			RemoteSynchronisation remoteSynchronisation = entityManager.find(RemoteSynchronisation.class,
				remoteSynchronisationId);
			GitLabRemoteSynchronisation gitLabRemoteSynchronisation = new GitLabRemoteSynchronisation(remoteSynchronisation);

			RequirementImporter requirementImporter = requirementImporterProvider.get();
			List<GitLabIssue> gitLabIssues = getGitLabIssuesInPerimeter(gitLabRemoteSynchronisation);
			requirementImporter.importGitLabIssues(gitLabIssues, gitLabRemoteSynchronisation);

			// Collected before the remaining steps, so if a later step throws and the transaction
			// rolls back, the collector still holds these issues for reporting.
			issueCollector.collectIssues(gitLabIssues);

			// Unprocessed keys are computed after the import, against the keys stored for this
			// synchronisation.
			Map<String, Optional<GitLabIssue>> unprocessedGitLabIssues = getUnprocessedGitLabIssues(gitLabIssues, gitLabRemoteSynchronisation);

			updateRemoteRequirementPerimeterStatus(gitLabRemoteSynchronisation.getRemoteSynchronisation().getId(), unprocessedGitLabIssues, gitLabIssues);

			requirementMover.moveMisplacedRequirements(gitLabRemoteSynchronisation, unprocessedGitLabIssues);
		});

		return SynchronisationStatus.SUCCESS;
	}


	/**
	 * Sets keys perimeter status.
	 * Is either "In current perimeter", "Out of current perimeter" or "Not found"
	 *
	 * @param unprocessedGitLabIssues       only the issues found to be out of perimeter or not found, along with their GitLab issue if any.
	 * @param gitLabIssuesInPerimeter       all issues in perimeter
	 */
	private void updateRemoteRequirementPerimeterStatus(Long gitLabRemoteSynchronisationId, Map<String, Optional<GitLabIssue>> unprocessedGitLabIssues, List<GitLabIssue> gitLabIssuesInPerimeter) {

		// Example: perimeter issues with ids A and B and unprocessed entries {C: present, D:
		// empty} give A and B IN_CURRENT_PERIMETER, C OUT_OF_CURRENT_PERIMETER and D NOT_FOUND.
		List<String> inCurrentPerimeterGitLabIssueIds = gitLabIssuesInPerimeter.stream()
			.map(GitLabIssue::getId)
			.collect(Collectors.toList());

		List<String> outOfPerimeterGitLabIssueIds = unprocessedGitLabIssues.entrySet().stream()
			.filter(entry -> entry.getValue().isPresent())
			.map(Map.Entry::getKey)
			.collect(Collectors.toList());

		List<String> notFoundGitLabIssueIds = unprocessedGitLabIssues.entrySet().stream()
			.filter(entry -> entry.getValue().isEmpty())
			.map(Map.Entry::getKey)
			.collect(Collectors.toList());

		updatePerimeterStatus(gitLabRemoteSynchronisationId, inCurrentPerimeterGitLabIssueIds, RemoteRequirementPerimeterStatus.IN_CURRENT_PERIMETER);
		updatePerimeterStatus(gitLabRemoteSynchronisationId, outOfPerimeterGitLabIssueIds, RemoteRequirementPerimeterStatus.OUT_OF_CURRENT_PERIMETER);
		updatePerimeterStatus(gitLabRemoteSynchronisationId, notFoundGitLabIssueIds, RemoteRequirementPerimeterStatus.NOT_FOUND);
	}

	private void updatePerimeterStatus(Long gitLabRemoteSynchronisationId, List<String> remoteReqKeys, RemoteRequirementPerimeterStatus perimeterStatus) {
		// Skips the DAO call entirely for an empty key list, for example when every synchronised
		// key is still in the perimeter.
		if(!remoteReqKeys.isEmpty()){
			requirementSyncExtenderDao.updatePerimeter(gitLabRemoteSynchronisationId, remoteReqKeys, perimeterStatus);
		}
	}

	/**
	 * Updates the synchronisation date and the current synchronisation status
	 */
	private void logSyncStarted(Long remoteSynchronisationId, Date syncDate) {

		// Committed in its own transaction, so the RUNNING status and start date are stored before
		// the import begins.
		doInTransaction(() -> {

			RemoteSynchronisation remoteSynchronisation = entityManager.find(RemoteSynchronisation.class,
				remoteSynchronisationId);

			remoteSynchronisation.setLastSyncDate(syncDate);
			remoteSynchronisation.setSynchronisationStatus(SynchronisationStatus.RUNNING);
		});
	}

	/**
	 * Updates the final status
	 */
	private void saveFinalSynchronisationStatus(Long remoteSynchronisationId, SynchronisationStatus synchronisationStatus, Date syncDate) {
		doInTransaction(() -> {

			RemoteSynchronisation remoteSynchronisation = entityManager.find(RemoteSynchronisation.class,
				remoteSynchronisationId);

			remoteSynchronisation.setSynchronisationStatus(synchronisationStatus);
			remoteSynchronisation.setLastSynchronisationStatus(synchronisationStatus);

			// On SUCCESS only the last successful date moves. Any other status resets every
			// synchronised key of this synchronisation to UNKNOWN, since its perimeter could not
			// be checked.
			if (synchronisationStatus.equals(SynchronisationStatus.SUCCESS)) {
				remoteSynchronisation.setLastSuccessfulSyncDate(syncDate);
			} else {
				List<String> squashPersistedRemoteReq = pluginRequirementDao.findAllSynchronisedKeys(remoteSynchronisationId);
				updatePerimeterStatus(remoteSynchronisationId, squashPersistedRemoteReq, RemoteRequirementPerimeterStatus.UNKNOWN);
			}
		});

	}

	/**
	 * Computes the unprocessed issues : everything that is present in squash but not among the fetched issues.
	 *
	 * @param processedIssues the issues that have been fetched
	 * @return a map containing the unprocessed GitLab keys with their gitlab issue if present on gitlab
	 */
	private Map<String, Optional<GitLabIssue>> getUnprocessedGitLabIssues(List<GitLabIssue> processedIssues, GitLabRemoteSynchronisation synchronisation) {
		// Example: synchronised keys [1, 2, 3] and fetched issues whose keys are [1] leave keys 2
		// and 3. Each of those is then looked up on GitLab with one request per key.
		final List<String> synchronisedKeys = pluginRequirementDao.findAllSynchronisedKeys(synchronisation.getRemoteSynchronisation().getId());
		final List<String> processedKeys = processedIssues.stream().map(GitLabIssueHelper::getKey).collect(Collectors.toList());

		BugTracker bugTracker = synchronisation.getRemoteSynchronisation().getServer();
		GitLabClient client = gitLabClientProvider.getGitLabClient(bugTracker.getId());

		return synchronisedKeys.stream()
			.filter(key -> !processedKeys.contains(key))
			.collect(Collectors.toMap(
				unprocessedKey -> unprocessedKey,
				unprocessedKey -> this.fetchGitLabIssue(unprocessedKey, client)));
	}

	/**
	 * Attempts to retrieve the {@link GitLabIssue} from the GitLab server
	 *
	 * @param remoteKey issue key
	 * @param client    gitlab client
	 * @return a gitlab issue or nothing if not found
	 */
	private Optional<GitLabIssue> fetchGitLabIssue(String remoteKey, GitLabClient client) {
		// The stored key is turned into a GitLab global id by prefixing it, since the lookup is by
		// global id.
		String globalId = GitLabIssueHelper.GID_PREFIX + remoteKey;
		return client.getIssueClient().findIssueByGlobalId(globalId);
	}

	/**
	 * <p>
	 * Executes a code block in a transaction.
	 * </p>
	 * Runs mandatory flush and clear commands after code execution.
	 *
	 * @param runnable the {@link Runnable} block of code to execute inside of a transaction
	 */
	private void doInTransaction(Runnable runnable) {
		// Stays null if getTransaction itself fails, so the catch only rolls back a transaction
		// that was actually obtained.
		TransactionStatus transaction = null;
		try {
			DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
			// REQUIRES_NEW suspends any surrounding transaction, so each block commits or rolls
			// back on its own, independent of the caller's transaction.
			transactionDefinition.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			transaction = transactionManager.getTransaction(transactionDefinition);
			runnable.run();
			// Flush writes pending changes before commit. Clear then detaches every managed
			// entity, which is why each block reloads its entities by id.
			entityManager.flush();
			entityManager.clear();

			transactionManager.commit(transaction);
		} catch (Exception ex) {
			if (transaction != null) {
				transactionManager.rollback(transaction);
			}
			throw ex;
		}
	}
}
