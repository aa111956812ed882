/*
 * Runs SynchronisationService end to end against one HostContext built in a class-wide temporary
 * directory, with project 1's user configuration read from the example JSON. The tests share that
 * host's database and GitLab data, so the ordinals fix which requirements, extenders and statuses
 * each assertion finds. The GitLab side is changed only through host.gitLabData and the database
 * through host.sql, and each run goes through synchronise. Results are read back in short
 * host.inTransaction JPA queries: requirements keyed by path, the distinct synchronisation
 * statuses, and the single extender of a synchronisation id and issue key.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service;

import static org.bravibex.tm.plugin.xsquash4gitlab.HostContext.issue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import org.bravibex.tm.domain.requirement.RemoteRequirementPerimeterStatus;
import org.bravibex.tm.domain.requirement.Requirement;
import org.bravibex.tm.domain.requirement.RequirementCriticality;
import org.bravibex.tm.domain.requirement.RequirementStatus;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.domain.synchronisation.SynchronisationStatus;
import org.bravibex.tm.plugin.xsquash4gitlab.HostContext;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.model.CreateSynchronisationModel;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.UserConfiguration;
import org.bravibex.tm.plugin.xsquash4gitlab.repository.PluginRequirementDao;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Simulation and synchronisation through the Spring context as the host builds it, with the four
 * synchronisations of the example's seed (MILESTONE, TREE, ITERATION, FLAT) and its user
 * configuration. Each synchronisation test goes on from the state the previous one left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SynchronisationJobsTest {

	/**
	 * Static, so JUnit creates the directory once before all tests and deletes it after them; an
	 * instance field would give each test a new directory while the static host kept the first
	 * one.
	 */
	@TempDir
	static Path dataDir;

	private static HostContext host;

	@BeforeAll
	static void startHost() throws Exception {
		host = new HostContext(dataDir);
		// The relative path resolves against the working directory, so the test only finds the
		// file when run from the plugin module folder; project 1 is the one that simulate and the
		// seeded synchronisations use.
		host.bean(PluginRequirementDao.class).storeConfigurationForProject(1L,
			new ObjectMapper().readValue(new File("../stubs/example/user-configuration.json"), UserConfiguration.class));
	}

	@AfterAll
	static void stopHost() {
		host.close();
	}

	@Test
	@Order(1)
	void simulatesNewSynchronisationsByFiltersAndByBoard() {
		// The lists compare titles in the order the service returns them, so order is asserted as
		// well as content.
		assertEquals(List.of("Login page", "Search box"), simulate("acme/shop", "FILTER", null, filter("LABEL", "bug")));
		assertEquals(List.of("Search box"), simulate("acme", "FILTER", null, filter("STATE", "closed")));
		// Board simulations pass the board gid as select value and no filters; the empty varargs
		// become an empty list, not null.
		assertEquals(List.of("Login page", "Cart", "Wishlist"), simulate("acme/shop", "BOARD", "gid://gitlab/Board/50"));
		assertEquals(List.of("Login page", "API auth", "Search box"), simulate("acme", "BOARD", "gid://gitlab/Board/40"));
		// Simulating must not persist anything: the database still holds no requirement after all
		// four simulations.
		assertTrue(requirementsByPath().isEmpty());
	}

	@Test
	@Order(2)
	void synchronisationCreatesRequirementsInTheFoldersOfEachHierarchyWithMappedFields() {
		synchronise();

		// statuses() is distinct, so one SUCCESS entry means no synchronisation ended in another
		// status.
		assertEquals(List.of(SynchronisationStatus.SUCCESS), statuses());
		Map<String, Requirement> requirements = requirementsByPath();
		// Paths are project name, the synchronisation path, then the hierarchy's folders
		// (milestone title, group and project path, iteration title, or none); an issue without a
		// milestone or iteration sits at the synchronisation root, like Cart.
		assertTrue(requirements.keySet().containsAll(List.of(
			"/Shop/GitLab/shop/v1/Login page", "/Shop/GitLab/shop/v2/Checkout",
			"/Shop/GitLab/bugs/acme/shop/Login page", "/Shop/GitLab/bugs/acme/sub/api/API auth",
			"/Shop/GitLab/sprints/Sprint 1/Login page", "/Shop/GitLab/sprints/Cart",
			"/Shop/GitLab/api/API auth")), requirements.keySet().toString());
		// Twelve counts one requirement per issue per synchronisation that selects it, so Login
		// page alone has several.
		assertEquals(12, requirements.size());

		Requirement login = requirements.get("/Shop/GitLab/shop/v1/Login page");
		// The reference uses the project path and issue number, while extenders are keyed by the
		// issue id, here 1000.
		assertEquals("acme/shop#1", login.getReference());
		assertEquals("<p>Users sign in</p>", login.getDescription());
		assertEquals(RequirementCriticality.CRITICAL, login.getCriticality());
		assertEquals("CAT_SECURITY", login.getCategory());
		assertEquals(RequirementStatus.UNDER_REVIEW, login.getStatus());
		Requirement checkout = requirements.get("/Shop/GitLab/shop/v2/Checkout");
		assertEquals(RequirementCriticality.MINOR, checkout.getCriticality());
		assertEquals("CAT_FUNCTIONAL", checkout.getCategory());
		assertEquals(RequirementStatus.WORK_IN_PROGRESS, checkout.getStatus());

		// Synchronisation 30 is the one whose requirement for issue 1000 is the Login page under
		// shop/v1, as the id check below shows.
		RequirementSyncExtender extender = extender(30, "1000");
		assertEquals(login.getId(), extender.getRequirement().getId());
		// The remote URL is the GitLab server URL, the project path, then /-/issues/ and the issue
		// number.
		assertEquals(host.gitLab.getUrl() + "/acme/shop/-/issues/1", extender.getRemoteUrl());
		assertEquals(RemoteRequirementPerimeterStatus.IN_CURRENT_PERIMETER, extender.getRemotePerimeterStatus());
		// Login page sits in two label lists of board 40, yet has one requirement (one extender) there
		assertEquals(RemoteRequirementPerimeterStatus.IN_CURRENT_PERIMETER, extender(31, "1000").getRemotePerimeterStatus());
	}

	@Test
	@Order(3)
	void synchronisationUpdatesChangedIssuesAndMovesThemWithTheirIterationOrMilestone() throws Exception {
		host.gitLabData(data -> {
			// updatedAt moves forward so the extender's remoteLastUpdated has a new value to check
			// at the end.
			issue(data, 1000).put("title", "Sign-in page").put("milestoneId", 12).put("iterationId", 21)
				.put("updatedAt", "2026-03-01T10:00:00Z");
			// an iteration without title, as automatically scheduled ones are, keeps Cart in the root folder
			((ArrayNode) data.path("groups").get(0).path("iterations")).addObject().put("id", 24)
				.put("startDate", "2000-01-01").put("dueDate", "2999-12-31");
			issue(data, 1003).put("iterationId", 24).put("updatedAt", "2026-03-01T10:00:00Z");
		});
		synchronise();

		Map<String, Requirement> requirements = requirementsByPath();
		// Each requirement is renamed and moved into its new milestone and iteration folders while
		// staying in the same project folder.
		assertTrue(requirements.keySet().containsAll(List.of("/Shop/GitLab/shop/v2/Sign-in page",
			"/Shop/GitLab/sprints/Sprint 2/Sign-in page", "/Shop/GitLab/bugs/acme/shop/Sign-in page",
			"/Shop/GitLab/sprints/Cart")), requirements.keySet().toString());
		// Still twelve: moved requirements are the same rows, not copies.
		assertEquals(12, requirements.size());
		// Instant.toString prints UTC in ISO-8601, so the stored date must equal the issue's new
		// updatedAt exactly.
		assertEquals("2026-03-01T10:00:00Z", extender(30, "1000").getRemoteLastUpdated().toInstant().toString());
	}

	@Test
	@Order(4)
	void synchronisationSetsPerimeterStatuses() throws Exception {
		host.gitLabData(data -> {
			// Closing Cart (1003) takes it out of synchronisation 30's perimeter without deleting
			// it from GitLab.
			issue(data, 1003).put("state", "closed").put("updatedAt", "2026-03-01T10:00:00Z");
			ArrayNode issues = (ArrayNode) data.path("projects").get(0).path("issues");
			// Removes by position the issue that the NOT_FOUND check below expects to be 1004;
			// this depends on the order of the seed's issue array.
			issues.remove(4);
		});
		synchronise();

		assertEquals(RemoteRequirementPerimeterStatus.IN_CURRENT_PERIMETER, extender(30, "1000").getRemotePerimeterStatus());
		assertEquals(RemoteRequirementPerimeterStatus.OUT_OF_CURRENT_PERIMETER, extender(30, "1003").getRemotePerimeterStatus());
		assertEquals(RemoteRequirementPerimeterStatus.NOT_FOUND, extender(30, "1004").getRemotePerimeterStatus());
		// A missing issue does not make the run fail.
		assertEquals(List.of(SynchronisationStatus.SUCCESS), statuses());
	}

	@Test
	@Order(5)
	void aFailedSynchronisationRecordsFailureAndMarksEveryKeyUnknown() {
		// A revoked token makes server 10's GitLab calls fail, which this test expects to record
		// as FAILURE.
		host.sql("UPDATE STORED_CREDENTIALS SET TOKEN = 'revoked' WHERE SERVER_ID = 10");
		synchronise();
		// The token is restored before any assertion, so a failed assertion here still leaves a
		// working server for the next test.
		host.sql("UPDATE STORED_CREDENTIALS SET TOKEN = 'test-token' WHERE SERVER_ID = 10");

		assertEquals(List.of(SynchronisationStatus.FAILURE), statuses());
		host.inTransaction(em -> {
			RemoteSynchronisation synchronisation = em.find(RemoteSynchronisation.class, 30L);
			assertEquals(SynchronisationStatus.FAILURE, synchronisation.getLastSynchronisationStatus());
			// The last successful date kept from the previous test is earlier than the date of
			// this failed attempt.
			assertTrue(synchronisation.getLastSuccessfulSyncDate().before(synchronisation.getLastSyncDate()));
			// Distinct over all extenders, so one UNKNOWN entry means every extender of every
			// synchronisation was reset.
			assertEquals(List.of(RemoteRequirementPerimeterStatus.UNKNOWN), em.createQuery(
				"select distinct e.remotePerimeterStatus from RequirementSyncExtender e", RemoteRequirementPerimeterStatus.class).getResultList());
		});
	}

	@Test
	@Order(6)
	void requirementOfAnIssueLeavingAStartedMilestoneOrCurrentIterationPerimeterFollowsIt() throws Exception {
		// Ids 34 and 35 stay below 1000, where the stubs' HOST_SEQUENCE starts, so they cannot
		// clash with generated ids; ?1 receives the OPTIONS JSON.
		host.sql("INSERT INTO REMOTE_SYNCHRONISATION (ID, NAME, KIND, OPTIONS, SELECT_TYPE, SYNC_ENABLE, SERVER_ID, PROJECT_ID) "
			+ "VALUES (34, 'Started', 'squash.tm.plugin.xsquash4gitlab', ?1, 'FILTER', TRUE, 10, 1)",
			"{\"synchronisationPath\":\"GitLab/started\",\"perimeter\":\"acme/shop\",\"hierarchy\":\"MILESTONE\","
				+ "\"filterValues\":[{\"id\":\"MILESTONE\",\"stringValues\":[\"STARTED\"],\"operation\":\"EQUALS\"}]}");
		host.sql("INSERT INTO REMOTE_SYNCHRONISATION (ID, NAME, KIND, OPTIONS, SELECT_TYPE, SYNC_ENABLE, SERVER_ID, PROJECT_ID) "
			+ "VALUES (35, 'Current', 'squash.tm.plugin.xsquash4gitlab', ?1, 'FILTER', TRUE, 10, 1)",
			"{\"synchronisationPath\":\"GitLab/current\",\"perimeter\":\"acme/shop\",\"hierarchy\":\"ITERATION\","
				+ "\"filterValues\":[{\"id\":\"ITERATION\",\"stringValues\":[\"CURRENT\"],\"operation\":\"AT_LEAST_ONE\"}]}");
		// Cart moves to iteration 20, the iteration the check below expects in the Sprint 1
		// folder.
		host.gitLabData(data -> issue(data, 1003).put("iterationId", 20));
		synchronise();
		assertTrue(requirementsByPath().keySet().containsAll(List.of("/Shop/GitLab/started/v1/Cart", "/Shop/GitLab/current/Sprint 1/Cart")));

		// Moving Cart to milestone 12 and iteration 21 takes it out of both filters; the later
		// updatedAt marks the issue as changed.
		host.gitLabData(data -> issue(data, 1003).put("milestoneId", 12).put("iterationId", 21).put("updatedAt", "2026-04-01T10:00:00Z"));
		synchronise();
		// Although Cart no longer matches, its requirements still follow it into the v2 and Sprint
		// 2 folders, and their extenders are marked out of perimeter.
		assertTrue(requirementsByPath().keySet().containsAll(List.of("/Shop/GitLab/started/v2/Cart", "/Shop/GitLab/current/Sprint 2/Cart")),
			requirementsByPath().keySet().toString());
		assertEquals(RemoteRequirementPerimeterStatus.OUT_OF_CURRENT_PERIMETER, extender(34, "1003").getRemotePerimeterStatus());
		assertEquals(RemoteRequirementPerimeterStatus.OUT_OF_CURRENT_PERIMETER, extender(35, "1003").getRemotePerimeterStatus());
	}

	private static void synchronise() {
		host.bean(SynchronisationService.class).performSynchronisation();
	}

	private static List<String> simulate(String perimeter, String selectType, String boardId, SynchronisationFilterValue... filters) {
		CreateSynchronisationModel model = new CreateSynchronisationModel();
		model.setName("simulated");
		// Server 10 and project 1 are the seed's; name and path are only required values, since a
		// simulation persists nothing.
		model.setServerId(10L);
		model.setPerimeter(perimeter);
		model.setSelectType(selectType);
		model.setSelectValue(boardId);
		model.setSynchronisationPath("simulated");
		model.setHierarchy("FLAT");
		model.setFilterValues(Arrays.asList(filters));
		return host.bean(SynchronisationService.class).simulateNewSynchronisation(1L, model).stream()
			.map(GitLabIssue::getTitle).collect(Collectors.toList());
	}

	private static SynchronisationFilterValue filter(String id, String value) {
		// A single-value string filter with EQUALS; the third argument is left null.
		return new SynchronisationFilterValue(id, "string", null, List.of(value), SynchronisationFilterValue.Operation.EQUALS);
	}

	/** The distinct statuses of all synchronisations. */
	private static List<SynchronisationStatus> statuses() {
		// The lambda cannot assign a local, so results are copied into this list and stay usable
		// after the transaction ends.
		List<SynchronisationStatus> statuses = new ArrayList<>();
		host.inTransaction(em -> statuses.addAll(em.createQuery("select distinct s.synchronisationStatus from RemoteSynchronisation s",
			SynchronisationStatus.class).getResultList()));
		return statuses;
	}

	private static Map<String, Requirement> requirementsByPath() {
		Map<String, Requirement> requirements = new LinkedHashMap<>();
		// join fetch loads each folder with its requirement, so getPath, which reads the folder's
		// path, works after the transaction; two requirements with the same path would keep only
		// the last, so size checks count distinct paths.
		host.inTransaction(em -> em.createQuery("select r from Requirement r join fetch r.folder", Requirement.class).getResultList()
			.forEach(requirement -> requirements.put(requirement.getPath(), requirement)));
		return requirements;
	}

	private static RequirementSyncExtender extender(long synchronisationId, String remoteKey) {
		List<RequirementSyncExtender> extender = new ArrayList<>();
		// getSingleResult throws when no extender or more than one matches, so every extender call
		// also asserts there is exactly one.
		host.inTransaction(em -> extender.add(em.createQuery("select e from RequirementSyncExtender e join fetch e.requirement "
				+ "where e.remoteSynchronisation.id = :id and e.remoteReqId = :key", RequirementSyncExtender.class)
			.setParameter("id", synchronisationId).setParameter("key", remoteKey).getSingleResult()));
		return extender.get(0);
	}
}
